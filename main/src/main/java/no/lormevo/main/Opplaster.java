/*
 * Encrypts one file into a temporary copy with a fresh AES key and uploads the copy over the tus
 * resumable protocol. It then posts the key, locked with NokkelLas and the configured locking key,
 * to a separate endpoint, along with the upload id. lastOpp runs these steps in order, and its
 * finally block zeroes the raw key bytes and deletes the copy. Network failures in both phases go
 * to Gjentaker, which pauses for longer and longer and gives up only after a set time without
 * progress; other HTTP errors become an OpplastingFeil carrying text from feilmelding. Progress
 * and status go to the Lytter from the calling thread, and interruption is checked between blocks
 * and attempts.
 */
package no.lormevo.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.tus.java.client.ProtocolException;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusURLMemoryStore;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import no.lormevo.opplasting.felles.GammelSjekksum;
import no.lormevo.opplasting.felles.NokkelLas;

/**
 * Krypterer, laster opp og sender nøkkel for én fil.
 *
 * <p>Filen låses med en ny tilfeldig AES-nøkkel, den krypterte filen lastes
 * opp til filmottaket, og nøkkelen sendes separat til nøkkelmottaket.
 *
 * <p>Lytteren får beskjeder om fremdrift og hva som skjer.
 *
 * <p>Feil som ventes å klare seg selv, for eksempel at forbindelsen faller
 * ut, gjør at opplastingen prøves på nytt av seg selv, helt til det har vært
 * for lenge uten fremgang (seks timer som standard). Andre feil stopper
 * opplastingen med en oppgitt grunn.
 */
public final class Opplaster {

    private static final Logger LOGG = Logger.getLogger(Opplaster.class.getName());

    /** Headeren med klientversjonen. */
    public static final String VERSJONSHEADER = "IKA-Klientversjon";

    /** Blokkstørrelse for kryptering og tus-opplasting. */
    static final int BLOKK = 4 * 1024 * 1024;

    /** Største mengde data per forespørsel til filmottaket. */
    static final int FORESPORSEL = 32 * 1024 * 1024;

    /** Pausene mellom forsøk; den siste gjentas. */
    private static final int[] PAUSER_SEK = { 5, 10, 20, 30, 60, 120, 300 };

    /** Får beskjed om fremdrift og status. */
    public interface Lytter {
        /**
         * The share runs from 0 to 1 separately for encryption and for upload, so it falls back to
         * 0 when the upload starts.
         */
        void fremdrift(double andel);

        /** Det opplastingen holder på med akkurat nå. */
        void status(String status);
    }

    /**
     * En feil som stopper opplastingen. Meldingen er det brukeren skal se.
     */
    public static final class OpplastingFeil extends Exception {
        private static final long serialVersionUID = 1L;

        public OpplastingFeil(String melding) {
            super(melding);
        }

        public OpplastingFeil(String melding, Throwable arsak) {
            super(melding, arsak);
        }
    }

    private final Innstillinger inn;
    private final String opplastingsnokkel;
    private final Lytter lytter;
    /**
     * Longest time without a higher upload offset before Gjentaker gives up.
     */
    private final Duration maksUtenFremgang;
    /** Varighet per sekund i {@link #PAUSER_SEK}. */
    private final Duration pauseSkala;

    public Opplaster(Innstillinger inn, String opplastingsnokkel, Lytter lytter) {
        this(inn, opplastingsnokkel, lytter, Duration.ofHours(6), Duration.ofSeconds(1));
    }

    /** Med egne grenser for tid uten fremgang og pauselengde. */
    Opplaster(Innstillinger inn, String opplastingsnokkel, Lytter lytter,
            Duration maksUtenFremgang, Duration pauseSkala) {
        this.inn = inn;
        this.opplastingsnokkel = opplastingsnokkel;
        this.lytter = lytter;
        this.maksUtenFremgang = maksUtenFremgang;
        this.pauseSkala = pauseSkala;
    }

    /**
     * Laster opp og sender nøkkel for filen. Kan kjøres i
     * bakgrunnstråden.
     *
     * @return id-en filen fikk på filmottaket
     * @throws OpplastingFeil hvis opplastingen stoppet med en oppgitt grunn
     * @throws InterruptedException hvis tråden ble avbrutt, og opplastingen
     *         dermed ikke er fullført
     */
    public String lastOpp(Path fil) throws OpplastingFeil, InterruptedException {
        long storrelse;
        try {
            storrelse = Files.size(fil);
        } catch (IOException e) {
            throw new OpplastingFeil("Kan ikke lese " + fil.getFileName() + ".", e);
        }
        // Den krypterte kopien legges ved siden av originalen eller i
        // systemets tmp-mappe, og slettes til slutt.
        Path kryptert = midlertidigFil(fil, storrelse);
        byte[] aes = null;
        try {
            lytter.status("Klargjør overføring…");
            // A new key for every call, so no two uploads share a key.
            SecretKey nokkel = KeyGenerator.getInstance("AES").generateKey();
            // Held in aes so the finally block can overwrite these bytes with zeros; it stays null
            // if key generation throws.
            aes = nokkel.getEncoded();
            krypter(fil, kryptert, nokkel, storrelse);
            // PKCS5 padding makes the copy 1 to 16 bytes larger (100 bytes become 112, 32 become
            // 48), so the upload size is read from the copy itself.
            long kryptertStorrelse = Files.size(kryptert);

            String uploadId = lastOppFil(kryptert, fil.getFileName().toString(), kryptertStorrelse);
            LOGG.info("Filen er overført, upload=" + uploadId);

            lytter.status("Sender krypteringsnøkkelen…");
            sendNokkel(uploadId, NokkelLas.las(aes, inn.laasing()),
                    GammelSjekksum.forLengde(kryptertStorrelse));
            LOGG.info("Krypteringsnøkkelen er levert, upload=" + uploadId);
            lytter.fremdrift(1.0);
            lytter.status("Filen er avlevert. Du kan avslutte.");
            return uploadId;
        } catch (GeneralSecurityException e) {
            throw new OpplastingFeil("Krypteringen feilet: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new OpplastingFeil(
                    "Kan ikke lese eller skrive filen: " + e.getMessage(), e);
        } finally {
            if (aes != null) {
                Arrays.fill(aes, (byte) 0);
            }
            try {
                // deleteOnExit in midlertidigFil is the fallback if this delete fails or the
                // process stops before reaching it.
                Files.deleteIfExists(kryptert);
            } catch (IOException e) {
                LOGG.warning("Kunne ikke slette den krypterte kopien " + kryptert);
            }
        }
    }

    /**
     * Midlertidig fil for den krypterte kopien, ved siden av filen eller i
     * systemets tmp-mappe, der det er nok ledig plass.
     */
    static Path midlertidigFil(Path fil, long storrelse) throws OpplastingFeil {
        // A 64 MiB margin on top of the file size: a 100 MiB file needs 164 MiB free, and the
        // error message reports that figure in MB.
        long behov = storrelse + 64L * 1024 * 1024;
        Path forelder = fil.toAbsolutePath().getParent();
        // The file's own directory is tried first and the system temp directory second; each step
        // that fails moves on to the next.
        for (Path mappe : new Path[] { forelder, Path.of(System.getProperty("java.io.tmpdir")) }) {
            try {
                if (mappe == null || !Files.isWritable(mappe)) continue;
                if (Files.getFileStore(mappe).getUsableSpace() < behov) continue;
                // createTempFile creates the empty file now, which krypter relies on because it
                // opens the path without CREATE.
                Path p = Files.createTempFile(mappe, fil.getFileName() + ".", ".tmp");
                p.toFile().deleteOnExit();
                return p;
            } catch (IOException e) {
                // Neste alternativ.
            }
        }
        throw new OpplastingFeil("Det er ikke nok ledig plass til å kryptere filen. "
                + "Det trengs " + (behov / (1024 * 1024)) + " MB ledig, "
                + "ved siden av filen eller på systemdisken.");
    }

    /** Krypterer filen med AES til {@code ut}. */
    private void krypter(Path fil, Path ut, SecretKey nokkel, long storrelse)
            throws IOException, GeneralSecurityException, InterruptedException {
        // update returns only whole 16-byte cipher blocks, and doFinal emits the rest plus
        // padding.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, nokkel);
        byte[] buf = new byte[BLOKK];
        long lest = 0L;
        try (var i = Files.newInputStream(fil); var o = Files.newOutputStream(ut,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            int n;
            while ((n = i.read(buf)) > 0) {
                // Checked once per block, so a cancellation takes effect within 4 MiB of reading.
                avbruttSjekk();
                byte[] d = c.update(buf, 0, n);
                // update returns null when the input so far does not yet fill a whole cipher
                // block.
                if (d != null) {
                    o.write(d);
                }
                lest += n;
                // An empty file reports 1.0 at once instead of dividing by zero.
                lytter.fremdrift(storrelse == 0 ? 1.0 : (double) lest / storrelse);
            }
            // doFinal always writes at least one padding block, so even an empty input gives a
            // 16-byte copy.
            o.write(c.doFinal());
        }
    }

    /**
     * Laster opp den krypterte filen med tus og gjenopptar ved feil.
     */
    private String lastOppFil(Path kryptert, String filnavn, long storrelse)
            throws OpplastingFeil, InterruptedException {
        // Each connection the client opens gets a 180-second read timeout on top of the library's
        // own setup.
        TusClient klient = new TusClient() {
            @Override
            public void prepareConnection(HttpURLConnection forbindelse) {
                super.prepareConnection(forbindelse);
                forbindelse.setReadTimeout(180_000);
            }
        };
        try {
            klient.setUploadCreationURL(inn.filmottak().toURL());
        } catch (MalformedURLException e) {
            throw new OpplastingFeil("Ugyldig adresse til filmottaket", e);
        }
        klient.setHeaders(headere());
        klient.setConnectTimeout(30_000);
        // The resume store lives only in memory, so resuming works across retries within this call
        // but not across runs.
        klient.enableResuming(new TusURLMemoryStore());

        TusUpload upload;
        try {
            upload = new TusUpload(kryptert.toFile());
        } catch (IOException e) {
            throw new OpplastingFeil("Kan ikke lese den krypterte filen", e);
        }
        // The server sees the original file name, not the temporary one.
        upload.setMetadata(Map.of("filename", filnavn));
        try {
            return lastOppFil(klient, upload, storrelse);
        } finally {
            try {
                // The upload's stream comes from the copy, and it must be closed before lastOpp
                // can delete that file.
                upload.getInputStream().close();
            } catch (IOException e) {
                LOGG.warning("Kunne ikke lukke den krypterte kopien: " + e.getMessage());
            }
        }
    }

    private String lastOppFil(TusClient klient, TusUpload upload, long storrelse)
            throws OpplastingFeil, InterruptedException {
        Gjentaker g = new Gjentaker("Overfører til IKA Kongsberg…");
        while (true) {
            try {
                // After a failure, the upload is resumed from the offset the server holds rather
                // than started over.
                TusUploader opplaster = klient.resumeOrCreateUpload(upload);
                opplaster.setChunkSize(BLOKK);
                opplaster.setRequestPayloadSize(FORESPORSEL);
                lytter.status(g.gjenopptatt);
                long forrige = opplaster.getOffset();
                // On the first pass, offset 0 beats the initial -1 and counts as progress, which
                // starts the no-progress clock.
                g.fremgang(forrige);
                do {
                    avbruttSjekk();
                    long offset = opplaster.getOffset();
                    // Only a higher offset counts as progress and resets the pause sequence, so a
                    // retry that sends nothing keeps lengthening the pauses.
                    if (offset > forrige) {
                        g.fremgang(offset);
                        forrige = offset;
                    }
                    // storrelse is at least 16 because of padding, so this division always has a
                    // nonzero divisor.
                    lytter.fremdrift((double) offset / storrelse);
                } while (opplaster.uploadChunk() > -1);
                opplaster.finish();

                String sti = opplaster.getUploadURL().getPath();
                // The id is the last segment of the upload URL and must be exactly 32 lowercase
                // hex digits; ".../files/abc" gives "abc", which is rejected.
                String id = sti.substring(sti.lastIndexOf('/') + 1);
                if (!id.matches("[0-9a-f]{32}")) {
                    // OpplastingFeil is not an IOException, so this leaves the retry loop at once.
                    throw new OpplastingFeil("Filmottaket svarte med en ukjent opplastingsadresse.");
                }
                return id;
            } catch (ProtocolException e) {
                // 0 means no connection or no readable status, and it is treated as a transient
                // failure.
                int kode = statuskode(e.getCausingConnection());
                if (e.shouldRetry() || kode == 0 || kode == 409
                        || kode == 408 || kode == 429) {
                    g.vent(e); // midlertidig feil; 409: offsetet stemmer ikke
                } else {
                    throw new OpplastingFeil(feilmelding(kode,
                            feiltekst(e.getCausingConnection())), e);
                }
            } catch (IOException e) {
                // Every I/O error, such as a timeout or a dropped connection, is retried until
                // Gjentaker gives up.
                g.vent(e);
            }
        }
    }

    /**
     * Sender den låste nøkkelen til nøkkelmottaket, og prøver igjen ved
     * midlertidige feil.
     */
    private void sendNokkel(String uploadId, byte[] laast, String sjekksum)
            throws OpplastingFeil, InterruptedException {
        JsonObject o = new JsonObject();
        o.addProperty("upload_id", uploadId);
        o.addProperty("laast_nokkel", Base64.getEncoder().encodeToString(laast));
        o.addProperty("nokkel_id", inn.laasingId());
        o.addProperty("sjekksum", sjekksum);
        // The body is built once and sent unchanged on every attempt.
        byte[] kropp = o.toString().getBytes(StandardCharsets.UTF_8);

        // This Gjentaker never sees fremgang, so its time limit counts from the start of the key
        // phase.
        Gjentaker g = new Gjentaker("Sender krypteringsnøkkelen…");
        while (true) {
            avbruttSjekk();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) inn.nokkelmottak().toURL().openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(30_000);
                c.setReadTimeout(60_000);
                // Redirects are not followed, so a 3xx status falls through to the retry path
                // below.
                c.setInstanceFollowRedirects(false);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                headere().forEach(c::setRequestProperty);
                // A fixed length sends Content-Length up front instead of buffering or chunking
                // the body.
                c.setFixedLengthStreamingMode(kropp.length);
                try (OutputStream ut = c.getOutputStream()) {
                    ut.write(kropp);
                }
                int kode = c.getResponseCode();
                if (kode == 201 || kode == 409) {
                    return; // levert, eller levert tidligere
                }
                // 4xx codes other than 408 and 429 are final; 5xx and any other code are retried.
                // For example, 403 stops with feilmelding's text, while 503 waits and retries.
                if (kode >= 400 && kode < 500 && kode != 408 && kode != 429) {
                    throw new OpplastingFeil(feilmelding(kode, feiltekst(c)));
                }
                g.vent(new IOException("Nøkkelmottaket svarte " + kode));
            } catch (IOException e) {
                g.vent(e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }

    private Map<String, String> headere() {
        return Map.of(
                "Authorization", "Bearer " + opplastingsnokkel,
                VERSJONSHEADER, inn.versjon().toString());
    }

    /**
     * Pauser etter en feil som ventes å klare seg. Holder rede på fremgang,
     * og gir opp når det har vært uten fremgang lenge nok.
     */
    private final class Gjentaker {
        private final String gjenopptatt;
        private int forsok;
        private long sistFremgang = System.nanoTime();
        /**
         * Starts at -1 so that the first fremgang, even at offset 0, counts as progress.
         */
        private long sistOffset = -1;

        Gjentaker(String gjenopptatt) {
            this.gjenopptatt = gjenopptatt;
        }

        void fremgang(long offset) {
            if (offset > sistOffset) {
                sistOffset = offset;
                forsok = 0;
                sistFremgang = System.nanoTime();
            }
        }

        void vent(Exception arsak) throws OpplastingFeil, InterruptedException {
            // nanoTime measures elapsed time without depending on changes to the wall clock.
            Duration uten = Duration.ofNanos(System.nanoTime() - sistFremgang);
            // The limit is checked before sleeping, so a failure at or past the limit throws at
            // once instead of pausing again.
            if (uten.compareTo(maksUtenFremgang) >= 0) {
                throw new OpplastingFeil("Fikk ikke kontakt med IKA Kongsberg på "
                        + maksUtenFremgang.toHours()
                        + " timer. Opplastingen er avbrutt. Prøv igjen senere.", arsak);
            }
            // The index stops at the last entry: on the tenth consecutive failure, forsok is 9,
            // the index is 6 and the pause is 300 s.
            int sek = PAUSER_SEK[Math.min(forsok, PAUSER_SEK.length - 1)];
            forsok++;
            LOGG.log(Level.INFO, "Nytt forsøk om " + sek + " s etter feil: " + arsak);
            lytter.status("Mistet forbindelsen. Prøver igjen om "
                    + (sek < 60 ? sek + " sekunder" : sek / 60 + " minutter") + "…");
            // An interrupt during the pause throws InterruptedException, which ends the upload
            // through the caller.
            Thread.sleep(pauseSkala.toMillis() * sek);
            lytter.status(gjenopptatt);
        }
    }

    /**
     * Meldingen brukeren skal se for en statuskode. {@code fraServer} er
     * teksten serveren sendte, om noen.
     */
    static String feilmelding(int kode, String fraServer) {
        // Blank server text counts as none; for example, (500, " ") gives the default text ending
        // in "(feil 500).".
        String tekst = fraServer == null || fraServer.isBlank() ? null : fraServer.strip();
        return switch (kode) {
            // For 401, the server text is added after a fixed prefix, while 403, 413 and 426 show
            // the server text alone when there is one.
            case 401 -> "Opplastingsnøkkelen ble avvist" + (tekst == null ? "." : ": " + tekst);
            case 403 -> tekst != null ? tekst : "Opplastingsnøkkelen er ikke lenger gyldig. Kontakt IKA Kongsberg.";
            case 413 -> tekst != null ? tekst : "Filen er for stor for opplastingsnøkkelen.";
            case 426 -> tekst != null ? tekst : "Denne versjonen av IKA Uploader er for gammel.";
            default -> "IKA Kongsberg avviste opplastingen (feil " + kode + ")"
                    + (tekst == null ? "." : ": " + tekst);
        };
    }

    private static int statuskode(HttpURLConnection c) {
        try {
            // 0 stands for a missing connection or a response whose status cannot be read.
            return c == null ? 0 : c.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Leser {@code feil}-feltet i en JSON-respons, ellers teksten. */
    static String feiltekst(HttpURLConnection c) {
        if (c == null) {
            return null;
        }
        try (var s = c.getErrorStream()) {
            if (s == null) {
                return null;
            }
            // At most 2048 bytes are read, and non-JSON text is cut to 300 characters.
            String t = new String(s.readNBytes(2048), StandardCharsets.UTF_8).strip();
            if (!t.startsWith("{")) {
                return t.length() > 300 ? t.substring(0, 300) : t;
            }
            try {
                JsonObject o = JsonParser.parseString(t).getAsJsonObject();
                // A body that is not a JSON object, or whose feil value is not a primitive, throws
                // a RuntimeException here and yields null.
                return o.has("feil") ? o.get("feil").getAsString() : null;
            } catch (RuntimeException ignorert) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void avbruttSjekk() throws InterruptedException {
        // isInterrupted leaves the flag set, so it is still visible to callers after the
        // exception.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Avbrutt av brukeren");
        }
    }
}
