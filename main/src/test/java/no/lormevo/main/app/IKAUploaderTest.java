/*
 * Starts the real main program on a daemon thread against a local IkaTjener and drives its JavaFX
 * window through node ids, as a user would. Every read or write of a node goes through fx(), which
 * runs it on the FX thread. vent() polls until the window exists and its startup check has
 * finished. The test pastes a key with stray whitespace and expects it cleaned, accepted and
 * stored in the profile. It then expects an error when uploading with no file chosen, and the
 * expiry message for an expired key.
 */
package no.lormevo.main.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.lormevo.main.Brukerprofil;
import no.lormevo.main.TestTjener;
import no.lormevo.opplasting.felles.Opplastingsnokkel;
import no.lormevo.opplasting.tjener.IkaTjener;

/** Starter programmet slik brukeren gjør, og bruker vinduet. */
class IKAUploaderTest {

    @TempDir
    Path mappe;

    @Test
    void nokkelLimesInnOgOpplastingKreverFil() throws Exception {
        IkaTjener tjener = TestTjener.start(mappe, "1.0.0", "1.0.0");
        Files.createDirectories(Path.of(System.getProperty("user.home")));
        // Clears any stored key first, so the one pasted below is the one the profile must hold
        // afterwards.
        Brukerprofil.standard().glemOpplastingsnokkel();
        Thread program = new Thread(() -> Hovedprogram.main(new String[0]));
        // As a daemon, the program thread cannot keep the JVM alive once the test ends.
        program.setDaemon(true);
        program.start();
        try {
            // Scans all JavaFX windows for the stage with the main title, skipping it while its
            // scene is still null.
            Scene vindu = vent(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "IKA Uploader".equals(s.getTitle()))
                    .map(Window::getScene).filter(s -> s != null).findFirst().orElse(null));
            Text tekst = (Text) vindu.lookup("#textBar");
            // Returns null, and so keeps waiting, while the status text still starts with
            // "Sjekker", that is, until the startup version check has finished.
            vent(() -> tekst.getText().startsWith("Sjekker") ? null : tekst.getText());

            String nokkel = tjener.utstedNokkel(Opplastingsnokkel.idag(), null);
            Text status = (Text) vindu.lookup("#nokkelStatus");
            TextField felt = (TextField) vindu.lookup("#nokkelFelt");
            // The key is split by a line break and padded with spaces and newlines as if pasted,
            // so a valid status shows that the window cleans the text before checking it.
            fx(() -> { felt.setText("\n  " + nokkel.substring(0, 20) + "\n" + nokkel.substring(20) + " "); return null; });
            assertTrue(fx(status::getText).startsWith("Opplastingsnøkkelen er gyldig"), fx(status::getText));
            assertEquals(Optional.of(nokkel), Brukerprofil.standard().opplastingsnokkel());

            fx(() -> { ((Button) vindu.lookup("#lastOppKnapp")).fire(); return null; });
            assertEquals("Velg en fil først.", fx(((Text) vindu.lookup("#textBarFeil"))::getText));

            // The key is correctly signed but its last valid day is long past, so the only
            // rejection is UTLOPT, with the date shown as dd.MM.yyyy.
            String utlopt = tjener.utstedNokkel(LocalDate.parse("2020-01-31"), null);
            fx(() -> { felt.setText(utlopt); return null; });
            assertEquals("Opplastingsnøkkelen gikk ut 31.01.2020. Be IKA Kongsberg om en ny.", fx(status::getText));
        } finally {
            // Shuts down the FX toolkit so the daemon program thread and the window do not outlive
            // the test.
            Platform.exit();
            tjener.stopp();
        }
    }

    private static <T> T fx(Callable<T> hva) throws Exception {
        FutureTask<T> oppgave = new FutureTask<>(hva);
        Platform.runLater(oppgave);
        // Waits at most 10 seconds; an exception inside the task comes back wrapped in
        // ExecutionException.
        return oppgave.get(10, TimeUnit.SECONDS);
    }

    /** Venter til {@code hva}, kjørt på JavaFX-tråden, gir noe annet enn null. */
    private static <T> T vent(Callable<T> hva) throws Exception {
        // 300 tries at 100 ms each gives about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            try {
                T svar = fx(hva);
                if (svar != null) {
                    return svar;
                }
            } catch (IllegalStateException e) {
                // JavaFX har ikke startet ennå.
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Vinduet svarte ikke");
    }
}
