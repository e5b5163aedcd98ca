/*
 * Stores the user's upload key and the timestamp of the last accepted version file as text entries
 * in one Preferences node, and flushes after every write. Reads turn a missing entry into an empty
 * Optional, so callers never handle null.
 */
package no.lormevo.main;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Det brukeren selv har skrevet inn eller godtatt, lagret med {@link
 * Preferences}.
 */
public final class Brukerprofil {

    private static final String NOKKEL = "opplastingsnokkel";
    private static final String VERSJONSFIL = "versjonsfil.laget";

    private final Preferences p;

    public Brukerprofil(Preferences preferanser) {
        this.p = preferanser;
    }

    /** Brukerprofilen på denne maskinen. */
    public static Brukerprofil standard() {
        return new Brukerprofil(
                Preferences.userRoot().node("no/lormevo/uploader"));
    }

    public Optional<String> opplastingsnokkel() {
        return Optional.ofNullable(p.get(NOKKEL, null));
    }

    public void lagreOpplastingsnokkel(String nokkel) {
        p.put(NOKKEL, nokkel);
        lagre();
    }

    public void glemOpplastingsnokkel() {
        p.remove(NOKKEL);
        lagre();
    }

    /** Tidspunktet for den versjonsfilen brukeren sist godtok. */
    public Optional<Instant> sistGodtattVersjonsfil() {
        String s = p.get(VERSJONSFIL, null);
        try {
            // Instant.parse reads the ISO-8601 text that Instant.toString writes in
            // lagreGodtattVersjonsfil, so a stored instant reads back unchanged.
            return s == null ? Optional.empty() : Optional.of(Instant.parse(s));
        } catch (DateTimeParseException e) {
            return Optional.empty(); // ødelagt verdi regnes som manglende
        }
    }

    public void lagreGodtattVersjonsfil(Instant laget) {
        p.put(VERSJONSFIL, laget.toString());
        lagre();
    }

    private void lagre() {
        try {
            // A failed flush does not undo the put, but the value may never reach the backing
            // store.
            p.flush();
        } catch (BackingStoreException e) {
            // Feil ved lagring ignoreres.
        }
    }
}
