/*
 * Turns a public key in PEM text into a PublicKey. It strips the BEGIN and END lines and all
 * whitespace, Base64-decodes what is left as an X.509 key, and has the named KeyFactory build the
 * key.
 */
package no.lormevo.opplasting.felles;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Offentlige nøkler i PEM-form ("-----BEGIN PUBLIC KEY-----"). */
public final class Pem {

    private Pem() {
    }

    /**
     * @param algoritme "Ed25519" eller "RSA"
     */
    public static PublicKey lesOffentlig(String pem, String algoritme)
            throws GeneralSecurityException {
        // Only the public-key markers are removed, so a PEM with any other label keeps its dashes
        // and fails the Base64 decode below.
        String innhold = pem.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance(algoritme).generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(innhold)));
        } catch (IllegalArgumentException e) {
            // Bad Base64 is rethrown as a GeneralSecurityException subtype, so a caller handles
            // bad text and a bad key with one catch.
            throw new InvalidKeySpecException("Nøkkelen er ikke gyldig PEM", e);
        }
    }
}
