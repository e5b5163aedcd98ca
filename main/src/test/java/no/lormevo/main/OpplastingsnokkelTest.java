/*
 * Checks Opplastingsnokkel.les against keys issued by a local IkaTjener. It covers validity
 * through the last day, limited versus per-delivery keys, rejection of tampered or malformed keys,
 * and whitespace cleaning of pasted text.
 */
package no.lormevo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.lormevo.opplasting.felles.AvvistException;
import no.lormevo.opplasting.felles.Opplastingsnokkel;
import no.lormevo.opplasting.tjener.IkaTjener;

/** Reglene for opplastingsnøkkelen, med nøkler utstedt av stand-in for IKA. */
class OpplastingsnokkelTest {

    private static final LocalDate DAG = LocalDate.parse("2026-12-17");

    @TempDir
    Path mappe;

    private IkaTjener ika;
    private List<PublicKey> nokler;

    @BeforeEach
    void utsteder() throws Exception {
        // Started only so that TestTjener writes the config and sets the property; utstedNokkel
        // signs without the HTTP server, so it can be stopped at once.
        ika = TestTjener.start(mappe, "1.0.0", "1.0.0");
        ika.stopp();
        // The public signing keys come from the config just written, so they match the server's
        // signing key pair.
        nokler = Innstillinger.les().signering();
    }

    @Test
    void gyldigTilOgMedSisteDag() throws Exception {
        // 5,000,000,000 is beyond int range, so this shows that maks_byte is read as a long.
        Opplastingsnokkel medGrense = Opplastingsnokkel.les(ika.utstedNokkel(DAG, 5_000_000_000L), nokler, DAG);
        assertFalse(medGrense.erPerLeveranse());
        assertEquals(5_000_000_000L, medGrense.maksByte());
        assertTrue(Opplastingsnokkel.les(ika.utstedNokkel(DAG, null), nokler, DAG).erPerLeveranse());

        AvvistException utlopt = assertThrows(AvvistException.class,
                () -> Opplastingsnokkel.les(ika.utstedNokkel(DAG, null), nokler, DAG.plusDays(1)));
        assertEquals(AvvistException.Arsak.UTLOPT, utlopt.arsak());
    }

    @Test
    void endretEllerOdelagtNokkelAvvises() throws Exception {
        String nokkel = ika.utstedNokkel(DAG, 1000L);
        String json = new String(Base64.getUrlDecoder().decode(nokkel.split("\\.")[0]), StandardCharsets.UTF_8);
        // The limit is changed in the JSON and re-encoded without padding, but the original
        // signature is kept, so the bytes no longer match it.
        String endret = Base64.getUrlEncoder().withoutPadding().encodeToString(
                json.replace("1000", "9000000").getBytes(StandardCharsets.UTF_8))
                + nokkel.substring(nokkel.indexOf('.'));

        assertEquals(AvvistException.Arsak.SIGNATUR, assertThrows(AvvistException.class,
                () -> Opplastingsnokkel.les(endret, nokler, DAG)).arsak());
        // The JSON part alone has no dot, so split gives one part and the key fails as UGYLDIG
        // before any signature check.
        assertEquals(AvvistException.Arsak.UGYLDIG, assertThrows(AvvistException.class,
                () -> Opplastingsnokkel.les(nokkel.substring(0, nokkel.indexOf('.')), nokler, DAG)).arsak());
    }

    @Test
    void rensFjernerAlleMellomrom() {
        // With (?U), \s also matches the no-break space, so CR, LF, tab, ordinary spaces and
        // U+00A0 are all removed.
        assertEquals("abc.def", Opplastingsnokkel.rens(" ab\r\n\tc.\u00a0de f \n"));
    }
}
