package no.lormevo.opplasting.felles;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Sjekksumfeltet slik den gamle klienten skrev det (CRC32 som heksadesimal
 * tekst med små bokstaver), regnet over lengden, så nøkkelmottaket kan
 * knytte nøkkelen til opplastingens størrelse.
 */
public final class GammelSjekksum {

    private GammelSjekksum() {
    }

    /** CRC32 av lengden skrevet som 8 byte, største først. */
    public static String forLengde(long lengde) {
        CRC32 crc = new CRC32();
        crc.update(ByteBuffer.allocate(Long.BYTES).putLong(lengde).array());
        return Long.toHexString(crc.getValue());
    }
}
