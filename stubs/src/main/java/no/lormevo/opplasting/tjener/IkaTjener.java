/*
 * Stand-in for IKA Kongsbergs tjenester: filmottaket (tus), nøkkelmottaket,
 * den signerte versjonsfilen, nedlastingssiden og utstedelsen av
 * opplastingsnøkler. Ikke IKAs egen kode; den finnes så IKA Uploader kan
 * kjøres og testes her, mot 127.0.0.1.
 */
package no.lormevo.opplasting.tjener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import me.desair.tus.server.TusFileUploadService;
import me.desair.tus.server.exception.TusException;
import me.desair.tus.server.upload.UploadId;
import me.desair.tus.server.upload.UploadIdFactory;
import me.desair.tus.server.upload.UploadInfo;

import no.lormevo.opplasting.felles.AvvistException;
import no.lormevo.opplasting.felles.GammelSjekksum;
import no.lormevo.opplasting.felles.NokkelLas;
import no.lormevo.opplasting.felles.Opplastingsnokkel;
import no.lormevo.opplasting.felles.Pem;
import no.lormevo.opplasting.felles.Versjon;

/**
 * Stand-in for IKAs tjenester. Mappa holder nøkkelparene, innstillingsfila
 * for {@code -Dika.uploader.konfig}, opplastingene og de leverte filene
 * (dekryptert, i {@code mottatt/}), og beholdes mellom oppstarter.
 */
public final class IkaTjener {

    private final Path mappe;
    private final Versjon nyeste;
    private final Versjon minste;
    private final KeyPair signering;
    private final KeyPair laasing;
    private final String laasingId;
    private final TusFileUploadService tus;
    private final org.eclipse.jetty.server.Server server;

    public IkaTjener(Path mappe, int port, Versjon nyeste, Versjon minste)
            throws IOException, GeneralSecurityException {
        this.mappe = mappe;
        this.nyeste = nyeste;
        this.minste = minste;
        Files.createDirectories(mottatt());
        signering = nokkelpar("signering", "Ed25519");
        laasing = nokkelpar("laasing", "RSA");
        laasingId = NokkelLas.nokkelId(laasing.getPublic());
        tus = new TusFileUploadService()
                .withUploadUri("/filmottak")
                .withStoragePath(mappe.resolve("filmottak").toString())
                .withUploadIdFactory(new UploadIdFactory() {
                    // Opplastings-id-er på 32 heksadesimale sifre.
                    @Override
                    public UploadId createId() {
                        return new UploadId(UUID.randomUUID().toString().replace("-", ""));
                    }

                    @Override
                    protected Serializable getIdValueIfValid(String id) {
                        return id != null && id.matches("[0-9a-f]{32}") ? id : null;
                    }
                });
        server = new org.eclipse.jetty.server.Server(new InetSocketAddress("127.0.0.1", port));
        var kontekst = new org.eclipse.jetty.ee10.servlet.ServletContextHandler();
        kontekst.addServlet(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse svar)
                    throws IOException {
                behandle(req, svar);
            }
        }, "/*");
        server.setHandler(kontekst);
    }

    /**
     * Valg: --mappe (ika-tjener), --port (8470), --nyeste og --minste (1.0.0),
     * --utloper (siste gyldige dag for nøkkelen, om 30 dager) og --maks-byte
     * (uten: en nøkkel per leveranse).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> valg = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            valg.put(args[i], args[i + 1]);
        }
        IkaTjener tjener = new IkaTjener(Path.of(valg.getOrDefault("--mappe", "ika-tjener")),
                Integer.parseInt(valg.getOrDefault("--port", "8470")),
                Versjon.av(valg.getOrDefault("--nyeste", "1.0.0")),
                Versjon.av(valg.getOrDefault("--minste", "1.0.0")));
        tjener.start();
        String maks = valg.get("--maks-byte");
        System.out.println("Stand-in for IKAs tjenester på http://127.0.0.1:" + tjener.port()
                + "\nInnstillinger: -Dika.uploader.konfig=" + tjener.konfig().toAbsolutePath()
                + "\nOpplastingsnøkkel:\n" + tjener.utstedNokkel(
                        valg.containsKey("--utloper") ? LocalDate.parse(valg.get("--utloper"))
                                : Opplastingsnokkel.idag().plusDays(30),
                        maks == null ? null : Long.valueOf(maks)));
        tjener.server.join();
    }

    /** Starter, og skriver innstillingsfila med adressene og nøkkelfilene. */
    public void start() throws Exception {
        server.start();
        String adresse = "http://127.0.0.1:" + port();
        Properties p = new Properties();
        p.setProperty("filmottak.url", adresse + "/filmottak");
        p.setProperty("nokkelmottak.url", adresse + "/nokkelmottak");
        p.setProperty("versjon.url", adresse + "/versjon");
        p.setProperty("nedlasting.url", adresse + "/nedlasting");
        p.setProperty("nokkelmappe", mappe.toAbsolutePath().toString());
        p.setProperty("signering.nokler", "signering.pem");
        p.setProperty("laasing.nokkel", "laasing.pem");
        try (Writer ut = Files.newBufferedWriter(konfig(), StandardCharsets.UTF_8)) {
            p.store(ut, "IKA Uploader mot stand-in for IKAs tjenester");
        }
    }

    public void stopp() throws Exception {
        server.stop();
    }

    public int port() {
        return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Innstillingsfila for {@code -Dika.uploader.konfig}. */
    public Path konfig() {
        return mappe.resolve("klient.properties");
    }

    /** Her legges leverte filer, dekryptert, under det opprinnelige navnet. */
    public Path mottatt() {
        return mappe.resolve("mottatt");
    }

    /**
     * En opplastingsnøkkel som gjelder til og med {@code utloper}.
     *
     * @param maksByte største filstørrelse, eller null for en nøkkel per
     *        leveranse
     */
    public String utstedNokkel(LocalDate utloper, Long maksByte) throws GeneralSecurityException {
        JsonObject o = new JsonObject();
        o.addProperty("sesjon", UUID.randomUUID().toString());
        o.addProperty("utloper", utloper.toString());
        if (maksByte != null) {
            o.addProperty("maks_byte", maksByte);
        }
        byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(json) + '.' + b64.encodeToString(signer(json));
    }

    /** Versjonsfila, signert. */
    public String versjonsfil(Instant laget) throws GeneralSecurityException {
        String innhold = "laget=" + laget + "\nnyeste=" + nyeste + "\nminste=" + minste + "\n";
        return innhold + "signatur=" + Base64.getEncoder().encodeToString(
                signer(innhold.getBytes(StandardCharsets.US_ASCII))) + "\n";
    }

    private byte[] signer(byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(signering.getPrivate());
        s.update(data);
        return s.sign();
    }

    /** Leser nøkkelparet fra mappa, eller lager det. */
    private KeyPair nokkelpar(String navn, String algoritme)
            throws IOException, GeneralSecurityException {
        Path privat = mappe.resolve(navn + ".key");
        Path offentlig = mappe.resolve(navn + ".pem");
        if (!Files.exists(privat)) {
            KeyPair par = KeyPairGenerator.getInstance(algoritme).generateKeyPair();
            Files.writeString(offentlig, "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, new byte[] { '\n' })
                            .encodeToString(par.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n", StandardCharsets.US_ASCII);
            Files.write(privat, par.getPrivate().getEncoded());
        }
        return new KeyPair(
                Pem.lesOffentlig(Files.readString(offentlig, StandardCharsets.US_ASCII), algoritme),
                KeyFactory.getInstance(algoritme).generatePrivate(
                        new PKCS8EncodedKeySpec(Files.readAllBytes(privat))));
    }

    private void behandle(HttpServletRequest req, HttpServletResponse svar) throws IOException {
        String sti = req.getRequestURI();
        try {
            if (sti.equals("/versjon")) {
                svar.setContentType("text/plain; charset=us-ascii");
                svar.getWriter().write(versjonsfil(Instant.now()));
            } else if (sti.equals("/nedlasting")) {
                svar.setContentType("text/html; charset=utf-8");
                svar.getWriter().write("<!DOCTYPE html><title>IKA Uploader</title><h1>IKA Uploader "
                        + nyeste + "</h1><p>Stand-in for nedlastingssiden til IKA Kongsberg.</p>");
            } else if (sti.startsWith("/filmottak")) {
                Opplastingsnokkel nokkel = godkjenn(req);
                String lengde = req.getHeader("Upload-Length");
                if (req.getMethod().equals("POST") && lengde != null
                        && !nokkel.erPerLeveranse() && Long.parseLong(lengde) > nokkel.maksByte()) {
                    throw new Avvist(413, "Filen er større enn grensen for opplastingsnøkkelen.");
                }
                tus.process(req, svar);
            } else if (sti.equals("/nokkelmottak") && req.getMethod().equals("POST")) {
                godkjenn(req);
                svar.setStatus(taImotNokkel(JsonParser.parseReader(req.getReader()).getAsJsonObject()));
            } else {
                svar.sendError(404);
            }
        } catch (Avvist e) {
            JsonObject o = new JsonObject();
            o.addProperty("feil", e.getMessage());
            svar.setStatus(e.kode);
            svar.setContentType("application/json; charset=utf-8");
            svar.getWriter().write(o.toString());
        } catch (GeneralSecurityException | TusException e) {
            throw new IOException(e);
        }
    }

    /** Sjekker Bearer-nøkkelen og klientversjonen. */
    private Opplastingsnokkel godkjenn(HttpServletRequest req) throws Avvist {
        String auth = req.getHeader("Authorization");
        Opplastingsnokkel nokkel;
        try {
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw new AvvistException(AvvistException.Arsak.UGYLDIG, "Opplastingsnøkkelen mangler.");
            }
            nokkel = Opplastingsnokkel.les(auth.substring("Bearer ".length()),
                    List.of(signering.getPublic()), Opplastingsnokkel.idag());
        } catch (AvvistException e) {
            throw new Avvist(401, e.getMessage());
        }
        try {
            if (Versjon.av(req.getHeader("IKA-Klientversjon")).compareTo(minste) >= 0) {
                return nokkel;
            }
        } catch (IllegalArgumentException e) {
            // Ingen eller ugyldig versjon regnes som for gammel.
        }
        throw new Avvist(426, "Denne versjonen av IKA Uploader er for gammel. Last ned versjon "
                + nyeste + ".");
    }

    /**
     * Låser opp filnøkkelen og dekrypterer opplastingen til {@link #mottatt()}.
     *
     * @return 201, eller 409 når opplastingen alt har fått nøkkel
     */
    private int taImotNokkel(JsonObject o)
            throws Avvist, IOException, TusException, GeneralSecurityException {
        String id = o.get("upload_id").getAsString();
        String uri = "/filmottak/" + id;
        UploadInfo info = id.matches("[0-9a-f]{32}") ? tus.getUploadInfo(uri) : null;
        if (info == null || info.isUploadInProgress()) {
            throw new Avvist(404, "Fant ingen fullført opplasting " + id + ".");
        }
        if (!laasingId.equals(o.get("nokkel_id").getAsString())) {
            throw new Avvist(400, "Filnøkkelen er låst med en ukjent nøkkel.");
        }
        if (!GammelSjekksum.forLengde(info.getLength()).equals(o.get("sjekksum").getAsString())) {
            throw new Avvist(400, "Sjekksummen stemmer ikke med opplastingen.");
        }
        Path levert = mappe.resolve("nokler").resolve(id);
        if (Files.exists(levert)) {
            return 409;
        }
        byte[] laast = Base64.getDecoder().decode(o.get("laast_nokkel").getAsString());
        Cipher rsa = Cipher.getInstance(NokkelLas.TRANSFORMASJON);
        rsa.init(Cipher.DECRYPT_MODE, laasing.getPrivate());
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(laast), "AES"));
        Path fil = mottatt().resolve(Path.of(info.getFileName()).getFileName());
        try (InputStream inn = new CipherInputStream(tus.getUploadedBytes(uri), aes)) {
            Files.copy(inn, fil, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(levert.getParent());
        Files.write(levert, laast);
        System.out.println("Mottatt: " + fil.toAbsolutePath());
        return 201;
    }

    /** Et avslag med statuskode og en melding til brukeren. */
    private static final class Avvist extends Exception {
        private static final long serialVersionUID = 1L;
        private final int kode;

        Avvist(int kode, String melding) {
            super(melding);
            this.kode = kode;
        }
    }
}
