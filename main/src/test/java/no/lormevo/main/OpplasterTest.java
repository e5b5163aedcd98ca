/*
 * Drives the Opplaster upload client end to end against a local IkaTjener, started fresh in a temp
 * folder before each test and stopped after it. Each test writes a file with seeded random bytes
 * and uploads it with a key the server issues. It then compares the decrypted file the server
 * stores with the original, or checks the message on rejection. A listener copies every status
 * into a thread-safe list, which the tests read afterwards.
 */
package no.lormevo.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.lormevo.opplasting.felles.Opplastingsnokkel;
import no.lormevo.opplasting.felles.Versjon;
import no.lormevo.opplasting.tjener.IkaTjener;

class OpplasterTest {

    @TempDir
    Path mappe;

    /**
     * A reference lets the reconnect test replace the server from inside the listener, and the
     * after-each hook then stops whichever instance is current.
     */
    private final AtomicReference<IkaTjener> tjener = new AtomicReference<>();
    private final List<String> statuser = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // TestTjener also sets the settings property to this server's config file, so
        // Innstillinger.les() in opplaster() picks up its addresses and keys.
        tjener.set(TestTjener.start(mappe.resolve("ika"), "1.0.0", "1.0.0"));
    }

    @AfterEach
    void stopp() throws Exception {
        tjener.get().stopp();
    }

    private Opplaster opplaster(String nokkel, Opplaster.Lytter lytter) throws Exception {
        return new Opplaster(Innstillinger.les(), nokkel, lytter,
                Duration.ofSeconds(30), Duration.ofMillis(20));
    }

    private Opplaster.Lytter lytter() {
        return new Opplaster.Lytter() {
            @Override public void fremdrift(double andel) { }
            @Override public void status(String status) { statuser.add(status); }
        };
    }

    private Path fil(String navn, int storrelse) throws Exception {
        byte[] innhold = new byte[storrelse];
        // Seeding with the size makes the content the same on every run for a given size.
        new Random(storrelse).nextBytes(innhold);
        return Files.write(Files.createDirectories(mappe.resolve("fra")).resolve(navn), innhold);
    }

    private String gyldigNokkel(Long maksByte) throws Exception {
        // The key is valid through today in the server's time zone; a null limit gives a
        // per-delivery key with no size cap.
        return tjener.get().utstedNokkel(Opplastingsnokkel.idag(), maksByte);
    }

    @Test
    void filenKommerFremDekryptertHosIka() throws Exception {
        Path fil = fil("arkiv.zip", 1_000_003);

        String id = opplaster(gyldigNokkel(null), lytter()).lastOpp(fil);

        // 32 lowercase hex digits is the only id form the server's upload id factory creates and
        // accepts.
        assertTrue(id.matches("[0-9a-f]{32}"));
        // The server decrypts the upload into mottatt/ under the original name, so equal bytes
        // show that the file made the whole encrypt, upload and key-delivery trip intact.
        assertArrayEquals(Files.readAllBytes(fil),
                Files.readAllBytes(tjener.get().mottatt().resolve("arkiv.zip")));
        assertEquals("Filen er avlevert. Du kan avslutte.", statuser.get(statuser.size() - 1));
    }

    @Test
    void avvistNokkelOgForStorFilStopperMedMeldingTilBrukeren() throws Exception {
        Path fil = fil("stor.bin", 5000);

        // A text with no dot fails with the UGYLDIG message from Opplastingsnokkel, which the
        // expected text shows behind the client's own prefix.
        Opplaster.OpplastingFeil avvist = assertThrows(Opplaster.OpplastingFeil.class,
                () -> opplaster("ikke-en-nokkel", lytter()).lastOpp(fil));
        assertEquals("Opplastingsnøkkelen ble avvist: Dette er ikke en gyldig opplastingsnøkkel. "
                + "Kontroller at hele nøkkelen er limt inn.", avvist.getMessage());

        // 5000 bytes is over a 1000-byte limit; the expected text is the one the server sends with
        // status 413 for an oversized upload.
        Opplaster.OpplastingFeil forStor = assertThrows(Opplaster.OpplastingFeil.class,
                () -> opplaster(gyldigNokkel(1000L), lytter()).lastOpp(fil));
        assertEquals("Filen er større enn grensen for opplastingsnøkkelen.", forStor.getMessage());
    }

    @Test
    void opplastingSomMisterTjenerenFortsetterNarDenErTilbake() throws Exception {
        Path ika = mappe.resolve("ika");
        int port = tjener.get().port();
        // 20,000,000 bytes keeps the transfer running long enough for the listener to restart the
        // server partway through.
        Path fil = fil("stor.bin", 20_000_000);
        AtomicBoolean omstartet = new AtomicBoolean();
        Opplaster.Lytter lytter = new Opplaster.Lytter() {
            // Tjeneren startes på nytt når en del av filen er overført.
            @Override public void fremdrift(double andel) {
                // The restart happens once, guarded by compareAndSet, and only after the transfer
                // status has appeared and more than 10% has been reported.
                if (statuser.contains("Overfører til IKA Kongsberg…") && andel > 0.1
                        && omstartet.compareAndSet(false, true)) {
                    try {
                        tjener.get().stopp();
                        // Same folder and port, so the new server loads the same key pairs and tus
                        // storage and the client can resume at the same address.
                        tjener.set(new IkaTjener(ika, port, Versjon.av("1.0.0"), Versjon.av("1.0.0")));
                        tjener.get().start();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            @Override public void status(String status) { statuser.add(status); }
        };

        opplaster(gyldigNokkel(null), lytter).lastOpp(fil);

        assertTrue(statuser.stream().anyMatch(s -> s.startsWith("Mistet forbindelsen")), statuser::toString);
        assertArrayEquals(Files.readAllBytes(fil), Files.readAllBytes(ika.resolve("mottatt/stor.bin")));
        // Exactly one entry under filmottak/uploads shows that the client resumed the existing
        // upload rather than creating a second one.
        try (var opplastinger = Files.list(ika.resolve("filmottak/uploads"))) {
            assertEquals(1, opplastinger.count(), "opplastingen ble gjenopptatt, ikke startet på nytt");
        }
    }
}
