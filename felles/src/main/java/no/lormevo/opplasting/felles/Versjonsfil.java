package no.lormevo.opplasting.felles;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Den signerte versjonsfilen: linjer {@code navn=verdi} med {@code laget},
 * {@code nyeste} og {@code minste}, og til slutt {@code signatur=} med en
 * Ed25519-signatur over alt som står foran den linjen.
 */
public final class Versjonsfil {

    private static final String SIGNATUR = "signatur=";

    private final Instant laget;
    private final Versjon nyeste;
    private final Versjon minste;

    private Versjonsfil(Instant laget, Versjon nyeste, Versjon minste) {
        this.laget = laget;
        this.nyeste = nyeste;
        this.minste = minste;
    }

    /**
     * @param sistGodtatt da den sist godtatte versjonsfilen ble laget, eller
     *        null
     * @throws AvvistException hvis ingen nøkkel passer til signaturen, et felt
     *         mangler, eller filen er eldre enn {@code sistGodtatt}
     */
    public static Versjonsfil les(String tekst, List<PublicKey> nokler, Instant sistGodtatt)
            throws AvvistException {
        int linje = tekst.indexOf('\n' + SIGNATUR) + 1;
        if (linje == 0) {
            throw ugyldig("mangler signatur");
        }
        String innhold = tekst.substring(0, linje);
        byte[] signatur;
        try {
            signatur = Base64.getDecoder().decode(
                    tekst.substring(linje + SIGNATUR.length()).strip());
        } catch (IllegalArgumentException e) {
            throw ugyldig("har en ødelagt signatur");
        }
        if (!Signatur.gyldig(innhold.getBytes(StandardCharsets.US_ASCII), signatur, nokler)) {
            throw new AvvistException(AvvistException.Arsak.SIGNATUR,
                    "Versjonsfilen er ikke signert av IKA Kongsberg.");
        }
        Map<String, String> felt = new HashMap<>();
        for (String l : innhold.split("\n")) {
            int er = l.indexOf('=');
            if (er > 0) {
                felt.put(l.substring(0, er).strip(), l.substring(er + 1).strip());
            }
        }
        Versjonsfil fil;
        try {
            fil = new Versjonsfil(Instant.parse(felt(felt, "laget")),
                    Versjon.av(felt(felt, "nyeste")), Versjon.av(felt(felt, "minste")));
        } catch (RuntimeException e) {
            throw ugyldig("har et ugyldig felt: " + e.getMessage());
        }
        if (sistGodtatt != null && fil.laget.isBefore(sistGodtatt)) {
            throw new AvvistException(AvvistException.Arsak.ELDRE,
                    "Versjonsfilen er eldre enn den som sist ble godtatt.");
        }
        return fil;
    }

    private static String felt(Map<String, String> felt, String navn) throws AvvistException {
        String verdi = felt.get(navn);
        if (verdi == null) {
            throw ugyldig("mangler feltet " + navn);
        }
        return verdi;
    }

    private static AvvistException ugyldig(String hva) {
        return new AvvistException(AvvistException.Arsak.UGYLDIG, "Versjonsfilen " + hva + ".");
    }

    public Instant laget() {
        return laget;
    }

    public Versjon nyeste() {
        return nyeste;
    }

    /** Om versjonen får laste opp, det vil si ikke er eldre enn {@code minste}. */
    public boolean tillater(Versjon versjon) {
        return versjon.compareTo(minste) >= 0;
    }

    public boolean harNyereEnn(Versjon versjon) {
        return nyeste.compareTo(versjon) > 0;
    }
}
