/*
 * Builds the client's settings from the bundled properties resource, optionally overlaid by a file
 * named in a system property. It then loads the Ed25519 signing keys and the RSA locking key from
 * PEM files and holds everything in fields that are set once. les() does all the reading. The
 * constructor derives the locking key's id once, so laasingId() always belongs to laasing(). Key
 * files come either from a directory named in the properties or from resources packed with the
 * program.
 */
package no.lormevo.main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import no.lormevo.opplasting.felles.NokkelLas;
import no.lormevo.opplasting.felles.Pem;
import no.lormevo.opplasting.felles.Versjon;

/**
 * Klientens innstillinger: adresser og nøkler, pakket sammen med programmet.
 * Se klient.properties i ressursmappen.
 */
public final class Innstillinger {

    /** Klientversjonen. */
    private final Versjon versjon;
    private final URI filmottak;
    private final URI nokkelmottak;
    private final URI versjonsfil;
    private final URI nedlasting;
    private final List<PublicKey> signering;
    private final PublicKey laasing;
    private final String laasingId;

    Innstillinger(Versjon versjon, URI filmottak, URI nokkelmottak,
            URI versjonsfil, URI nedlasting, List<PublicKey> signering,
            PublicKey laasing) throws GeneralSecurityException {
        this.versjon = versjon;
        this.filmottak = filmottak;
        this.nokkelmottak = nokkelmottak;
        this.versjonsfil = versjonsfil;
        this.nedlasting = nedlasting;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach this object, and signering() hands out a list that cannot be modified.
        this.signering = List.copyOf(signering);
        this.laasing = laasing;
        // Any GeneralSecurityException from deriving the id aborts construction, so an
        // Innstillinger never exists without a usable id.
        this.laasingId = NokkelLas.nokkelId(laasing);
    }

    /** De innebygde innstillingene. */
    private static final String RESSURS = "/no/lormevo/main/klient.properties";

    /** Ressursmappa med de innebygde offentlige nøklene. */
    private static final String NOKKELMAPPE = "/no/lormevo/main/offentlige-nokler/";

    /**
     * Leser innstillingene. Nøkkelfilene leses fra mappa "nokkelmappe" i
     * klient.properties; utelates den, brukes offentlige-nokler/ pakket inn i
     * programmet.
     *
     * @throws IOException hvis innstillingene eller nøkkelfilene mangler
     *         eller ikke kan leses
     */
    public static Innstillinger les() throws IOException, GeneralSecurityException {
        Properties p = new Properties();
        // getResourceAsStream returns null rather than throwing when the resource is absent, hence
        // the explicit check.
        try (InputStream inn = Innstillinger.class.getResourceAsStream(RESSURS)) {
            if (inn == null) {
                throw new IOException("Mangler " + RESSURS + " i programmet");
            }
            try (Reader r = new InputStreamReader(inn,
                    StandardCharsets.UTF_8)) {
                // Loading through a UTF-8 Reader avoids Properties.load(InputStream), which
                // decodes as ISO-8859-1.
                p.load(r);
            }
        }
        // Fila gitt med -Dika.uploader.konfig overstyrer de innebygde
        // innstillingene.
        Path overstyring = null;
        String fil = System.getProperty("ika.uploader.konfig");
        if (fil != null && !fil.isBlank()) {
            overstyring = Path.of(fil);
            try (Reader r = Files.newBufferedReader(overstyring,
                    StandardCharsets.UTF_8)) {
                // Loading into the same Properties replaces only the keys the override contains
                // and keeps the rest from the built-in file. A named override that is missing or
                // unreadable throws IOException instead of being skipped.
                p.load(r);
            }
        }

        // A relative directory resolves against the process's working directory when the key files
        // are read.
        Path nokkelmappe = p.getProperty("nokkelmappe") == null
                ? null : Path.of(p.getProperty("nokkelmappe"));
        List<PublicKey> signering = new ArrayList<>();
        // Names are comma-separated, stripped, and blank entries are skipped, so "a, b," yields
        // two keys. An unset property splits to a single empty string and yields none.
        for (String navn : p.getProperty("signering.nokler", "").split(",")) {
            if (!navn.isBlank()) {
                signering.add(Pem.lesOffentlig(
                        lesNokkel(nokkelmappe, navn.strip()), "Ed25519"));
            }
        }
        if (signering.isEmpty()) {
            throw new IOException("Ingen signeringsnøkkel er satt opp i programmet");
        }
        // An unset laasing.nokkel becomes "", which lesNokkel rejects as an invalid name, so a
        // locking key is always required.
        PublicKey laasing = Pem.lesOffentlig(
                lesNokkel(nokkelmappe, p.getProperty("laasing.nokkel", "").strip()),
                "RSA");

        // A missing URL property reaches URI.create as null, which throws NullPointerException,
        // and malformed text throws IllegalArgumentException; neither becomes an IOException.
        return new Innstillinger(
                Versjon.av(p.getProperty("versjon")),
                URI.create(p.getProperty("filmottak.url")),
                URI.create(p.getProperty("nokkelmottak.url")),
                URI.create(p.getProperty("versjon.url")),
                URI.create(p.getProperty("nedlasting.url")),
                signering, laasing);
    }

    /**
     * En nøkkelfil, enten fra nøkkelmappa eller fra ressursmappa i jaren.
     * Navnet må være et rent filnavn uten "/" eller "\\".
     */
    private static String lesNokkel(Path mappe, String navn)
            throws IOException {
        // Rejecting separators keeps the name from adding subdirectories to the key directory or
        // the resource path.
        if (navn.isEmpty() || navn.contains("/") || navn.contains("\\")) {
            throw new IOException("Ugyldig navn på nøkkelfil: " + navn);
        }
        if (mappe != null) {
            // Files.readString throws on any byte outside US-ASCII, while the resource branch
            // below replaces such bytes, so the two sources treat malformed files differently.
            return Files.readString(mappe.resolve(navn), StandardCharsets.US_ASCII);
        }
        try (InputStream inn = Innstillinger.class.getResourceAsStream(NOKKELMAPPE + navn)) {
            if (inn == null) {
                throw new IOException("Programmet mangler den offentlige nøkkelen "
                        + navn + ". Den legges i offentlige-nokler/ før bygging.");
            }
            return new String(inn.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    public Versjon versjon() { return versjon; }

    public URI filmottak() { return filmottak; }

    public URI nokkelmottak() { return nokkelmottak; }

    public URI versjonsfil() { return versjonsfil; }

    public URI nedlasting() { return nedlasting; }

    /** Nøklene oppdateringen kan være signert med. */
    public List<PublicKey> signering() { return signering; }

    /** Nøkkelen filnøkkelen skal låses med. */
    public PublicKey laasing() { return laasing; }

    /** Id-en til låsenøkkelen. */
    public String laasingId() { return laasingId; }
}
