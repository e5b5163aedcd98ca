/*
 * Tests Versjonskontroll against signed version files from a local IkaTjener. The profile sits in
 * a fresh Preferences node per test instance, so a stored acceptance time never carries over
 * between tests. The tests check the status for each version relation, the failure without a
 * server, and that tampered or older files leave the profile as it was.
 */
package no.lormevo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import no.lormevo.main.Versjonskontroll.Status;
import no.lormevo.opplasting.tjener.IkaTjener;

class VersjonskontrollTest {

    @TempDir
    Path mappe;

    private final Brukerprofil profil = new Brukerprofil(
            Preferences.userRoot().node("ika-test/" + UUID.randomUUID()));

    /** Programmet har versjon 1.0.0 (klient.properties). */
    @ParameterizedTest
    @CsvSource({ "1.0.0, 1.0.0, OK", "1.1.0, 1.0.0, NY_VERSJON", "2.0.0, 1.0.1, FOR_GAMMEL" })
    void sjekkerVersjonenMotVersjonsfilen(String nyeste, String minste, Status ventet) throws Exception {
        // With the program at 1.0.0: an equal nyeste gives OK, a higher nyeste with minste at most
        // 1.0.0 gives NY_VERSJON, and minste 1.0.1 gives FOR_GAMMEL, the only row that blocks
        // upload.
        IkaTjener tjener = TestTjener.start(mappe, nyeste, minste);
        try {
            Versjonskontroll.Svar svar = new Versjonskontroll(Innstillinger.les(), profil).sjekk();
            assertEquals(ventet, svar.status(), svar.melding());
            assertEquals(ventet != Status.FOR_GAMMEL, svar.tillaterOpplasting());
            // Every accepted file is recorded in the profile, the FOR_GAMMEL case included.
            assertTrue(profil.sistGodtattVersjonsfil().isPresent());
        } finally {
            tjener.stopp();
        }
    }

    @Test
    void ingenKontaktSperrerOpplasting() throws Exception {
        // Starting and then stopping leaves a config that points at a closed port, so the version
        // file cannot be fetched.
        TestTjener.start(mappe, "1.0.0", "1.0.0").stopp();
        Versjonskontroll.Svar svar = new Versjonskontroll(Innstillinger.les(), profil).sjekk();
        assertEquals(Status.FEIL, svar.status());
        assertFalse(svar.tillaterOpplasting());
    }

    @Test
    void endretEllerEldreVersjonsfilAvvisesUtenAtProfilenEndres() throws Exception {
        IkaTjener tjener = TestTjener.start(mappe, "1.0.0", "1.0.0");
        tjener.stopp();
        Versjonskontroll kontroll = new Versjonskontroll(Innstillinger.les(), profil);
        Instant forst = Instant.parse("2026-01-01T00:00:00Z");
        Instant sist = Instant.parse("2026-06-01T00:00:00Z");

        // Editing the minste line after signing breaks the signature, and the rejected file must
        // not touch the profile.
        String endret = tjener.versjonsfil(sist).replace("minste=1.0.0", "minste=0.1.0");
        assertEquals(Status.FEIL, kontroll.vurder(endret).status());
        assertEquals(Optional.empty(), profil.sistGodtattVersjonsfil());

        assertEquals(Status.OK, kontroll.vurder(tjener.versjonsfil(sist)).status());
        // A validly signed file made before the last accepted one is rejected as older, and the
        // stored time stays at sist.
        assertEquals(Status.FEIL, kontroll.vurder(tjener.versjonsfil(forst)).status());
        assertEquals(Optional.of(sist), profil.sistGodtattVersjonsfil());
    }
}
