package no.lormevo.opplasting.felles;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;

/** Låser filnøkkelen med IKAs RSA-nøkkel. */
public final class NokkelLas {

    /** Slik låses nøkkelen, og slik låses den opp igjen hos IKA. */
    public static final String TRANSFORMASJON = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private NokkelLas() {
    }

    public static byte[] las(byte[] data, PublicKey nokkel) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(TRANSFORMASJON);
        c.init(Cipher.ENCRYPT_MODE, nokkel);
        return c.doFinal(data);
    }

    /** SHA-256 av den kodede nøkkelen, som heksadesimal tekst. */
    public static String nokkelId(PublicKey nokkel) throws GeneralSecurityException {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(nokkel.getEncoded()));
    }
}
