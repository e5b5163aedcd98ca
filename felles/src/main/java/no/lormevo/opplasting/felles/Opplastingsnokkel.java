package no.lormevo.opplasting.felles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

/**
 * Opplastingsnøkkelen fra IKA Kongsberg: {@code base64url(JSON)} og
 * {@code base64url(signatur)} skilt med punktum, der signaturen er Ed25519
 * over JSON-bytene. JSON-feltene er {@code sesjon}, {@code utloper} (siste
 * gyldige dag) og {@code maks_byte}, som mangler for en nøkkel per leveranse.
 */
public final class Opplastingsnokkel {

    private static final ZoneId SONE = ZoneId.of("Europe/Oslo");
    private static final DateTimeFormatter DATO = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final String sesjon;
    private final LocalDate utloper;
    private final Long maksByte;

    private Opplastingsnokkel(String sesjon, LocalDate utloper, Long maksByte) {
        this.sesjon = sesjon;
        this.utloper = utloper;
        this.maksByte = maksByte;
    }

    /** Fjerner alle mellomrom og linjeskift fra innlimt tekst. */
    public static String rens(String tekst) {
        return tekst.replaceAll("(?U)\\s+", "");
    }

    /** Dagens dato hos IKA Kongsberg. */
    public static LocalDate idag() {
        return LocalDate.now(SONE);
    }

    /**
     * @throws AvvistException hvis nøkkelen har feil form eller signatur, eller
     *         har gått ut ({@link AvvistException.Arsak#UTLOPT})
     */
    public static Opplastingsnokkel les(String tekst, List<PublicKey> nokler, LocalDate idag)
            throws AvvistException {
        String[] deler = tekst.split("\\.", -1);
        if (deler.length != 2) {
            throw ugyldig();
        }
        byte[] json;
        byte[] signatur;
        try {
            json = Base64.getUrlDecoder().decode(deler[0]);
            signatur = Base64.getUrlDecoder().decode(deler[1]);
        } catch (IllegalArgumentException e) {
            throw ugyldig();
        }
        if (!Signatur.gyldig(json, signatur, nokler)) {
            throw new AvvistException(AvvistException.Arsak.SIGNATUR,
                    "Opplastingsnøkkelen er ikke utstedt av IKA Kongsberg. "
                    + "Kontroller at hele nøkkelen er limt inn.");
        }
        Opplastingsnokkel nokkel;
        try {
            JsonObject o = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement maks = o.get("maks_byte");
            nokkel = new Opplastingsnokkel(o.get("sesjon").getAsString(),
                    LocalDate.parse(o.get("utloper").getAsString()),
                    maks == null || maks.isJsonNull() ? null : maks.getAsLong());
        } catch (RuntimeException e) {
            throw ugyldig();
        }
        if (idag.isAfter(nokkel.utloper)) {
            throw new AvvistException(AvvistException.Arsak.UTLOPT,
                    "Opplastingsnøkkelen gikk ut " + DATO.format(nokkel.utloper)
                    + ". Be IKA Kongsberg om en ny.");
        }
        return nokkel;
    }

    private static AvvistException ugyldig() {
        return new AvvistException(AvvistException.Arsak.UGYLDIG,
                "Dette er ikke en gyldig opplastingsnøkkel. "
                + "Kontroller at hele nøkkelen er limt inn.");
    }

    public String sesjon() {
        return sesjon;
    }

    /** En nøkkel uten størrelsesgrense gjelder én leveranse. */
    public boolean erPerLeveranse() {
        return maksByte == null;
    }

    public long maksByte() {
        return maksByte;
    }

    /** Grensen i GB (10^9 byte), nøyaktig: 1500000000 gir 1.5. */
    public String maksGb() {
        return BigDecimal.valueOf(maksByte, 9).stripTrailingZeros().toPlainString();
    }

    /** Det brukeren ser når nøkkelen er godtatt. */
    public String visning() {
        return "Opplastingsnøkkelen er gyldig til og med " + DATO.format(utloper)
                + (erPerLeveranse() ? ", for én leveranse."
                        : ", for filer på opptil " + maksGb() + " GB.");
    }
}
