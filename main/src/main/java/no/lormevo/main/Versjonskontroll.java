/*
 * Checks whether the installed version may still upload. It fetches a small version file over HTTP
 * and has Versjonsfil judge it against the signing setting and the profile's last accepted file.
 * sjekk fetches through hent and then calls vurder, so a network failure becomes FEIL before
 * vurder is reached. Every outcome is a Svar that pairs a Status with a message for the user, and
 * Svar alone decides whether uploading is allowed.
 */
package no.lormevo.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import no.lormevo.opplasting.felles.AvvistException;
import no.lormevo.opplasting.felles.Versjonsfil;

public final class Versjonskontroll {

    /**
     * Largest accepted body in bytes: a body of exactly 8192 bytes passes, and one of 8193 or more
     * is rejected.
     */
    private static final int MAKS_LENGDE = 8192;

    private final Innstillinger inn;
    private final Brukerprofil profil;

    public Versjonskontroll(Innstillinger inn, Brukerprofil profil) {
        this.inn = inn;
        this.profil = profil;
    }

    public Svar sjekk() {
        final String tekst;
        try {
            tekst = hent();
        } catch (IOException e) {
            return new Svar(Status.FEIL,
                "Fikk ikke kontakt med IKA Kongsberg for å sjekke versjonen. Kontroller nettforbindelsen "
                + "og start programmet på nytt.");
        }
        return vurder(tekst);
    }

    Svar vurder(String tekst) {
        final Versjonsfil fil;
        try {
            // The profile's last accepted file is passed as null when it has none. A rejection
            // returns FEIL before the profile is written, so only files that Versjonsfil accepts
            // are stored.
            fil = Versjonsfil.les(tekst, inn.signering(), profil.sistGodtattVersjonsfil().orElse(null));
        } catch (AvvistException e) {
            return new Svar(Status.FEIL,
                "Versjonsopplysningene fra IKA Kongsberg kunne ikke kontrolleres. "
                + "Opplasting er sperret. Kontakt IKA Kongsberg.");
        }
        profil.lagreGodtattVersjonsfil(fil.laget());

        // Too old is tested before a newer release, so a version outside the allowed range reports
        // FOR_GAMMEL even when a newer one exists. OK carries a null message.
        if (!fil.tillater(inn.versjon())) {
            return new Svar(Status.FOR_GAMMEL,
                "Denne versjonen av IKA Uploader (" + inn.versjon() + ") er for gammel og kan ikke brukes. "
                + "Last ned versjon " + fil.nyeste() + '.');
        }
        if (fil.harNyereEnn(inn.versjon())) {
            return new Svar(Status.NY_VERSJON,
                "Versjon " + fil.nyeste() + " av IKA Uploader er tilgjengelig.");
        }
        return new Svar(Status.OK, null);
    }

    private String hent() throws IOException {
        final HttpURLConnection forbindelse =
            (HttpURLConnection) inn.versjonsfil().toURL().openConnection();
        forbindelse.setConnectTimeout(15_000);
        forbindelse.setReadTimeout(15_000);
        // Redirects are not followed, so a 3xx reply fails the 200 check below and becomes an
        // IOException, which sjekk reports as FEIL.
        forbindelse.setInstanceFollowRedirects(false);
        forbindelse.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (forbindelse.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Svar " + forbindelse.getResponseCode());
            }
            try (InputStream strom = forbindelse.getInputStream()) {
                // Leser én byte mer enn grensen for å oppdage for store filer.
                final byte[] innhold = strom.readNBytes(MAKS_LENGDE + 1);
                if (innhold.length > MAKS_LENGDE) {
                    throw new IOException("Versjonsfilen er for stor");
                }
                return new String(innhold, StandardCharsets.US_ASCII);
            }
        } finally {
            forbindelse.disconnect();
        }
    }

    public enum Status {
        OK,
        NY_VERSJON,
        FOR_GAMMEL,
        FEIL
    }

    public record Svar(Status status, String melding) {

        /**
         * Only OK and NY_VERSJON permit uploading; FOR_GAMMEL and FEIL block it.
         */
        public boolean tillaterOpplasting() {
            return status == Status.OK || status == Status.NY_VERSJON;
        }
    }
}
