package no.lormevo.opplasting.felles;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.List;

/** Kontroll av Ed25519-signaturer. */
final class Signatur {

    private Signatur() {
    }

    /** Sann hvis en av nøklene passer til signaturen over data. */
    static boolean gyldig(byte[] data, byte[] signatur, List<PublicKey> nokler) {
        for (PublicKey nokkel : nokler) {
            try {
                Signature s = Signature.getInstance("Ed25519");
                s.initVerify(nokkel);
                s.update(data);
                if (s.verify(signatur)) {
                    return true;
                }
            } catch (GeneralSecurityException e) {
                // Passer ikke; prøv neste nøkkel.
            }
        }
        return false;
    }
}
