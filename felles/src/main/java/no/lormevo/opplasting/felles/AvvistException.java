package no.lormevo.opplasting.felles;

/**
 * En versjonsfil eller opplastingsnøkkel som ikke godtas. Meldingen er det
 * brukeren skal se.
 */
public final class AvvistException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Hvorfor den ble avvist. */
    public enum Arsak {
        /** Feil form, eller et felt mangler. */
        UGYLDIG,
        /** Ingen av nøklene passer til signaturen. */
        SIGNATUR,
        /** Opplastingsnøkkelen har gått ut. */
        UTLOPT,
        /** Versjonsfilen er eldre enn den som sist ble godtatt. */
        ELDRE
    }

    private final Arsak arsak;

    public AvvistException(Arsak arsak, String melding) {
        super(melding);
        this.arsak = arsak;
    }

    public Arsak arsak() {
        return arsak;
    }
}
