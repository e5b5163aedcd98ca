/*
 * Controller for the main window: it checks the pasted upload key, runs the version check in the
 * background, lets the user pick a file and runs the upload as a background Task. Fields hold what
 * an upload needs: the accepted key and its cleaned text, the chosen file, the version answer and
 * the current task. lastOppFil starts only when all of these are present, and laas keeps the
 * controls disabled while the task runs. Task handlers run on the JavaFX thread, so they update
 * controls directly.
 */
package no.lormevo.main.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import no.lormevo.main.Brukerprofil;
import no.lormevo.main.Innstillinger;
import no.lormevo.main.Opplaster;
import no.lormevo.main.Vaken;
import no.lormevo.main.Versjonskontroll;
import no.lormevo.opplasting.felles.AvvistException;
import no.lormevo.opplasting.felles.Opplastingsnokkel;

public class RootLayoutController {
    private static final Logger LOGG = Logger.getLogger(RootLayoutController.class.getName());

    private static final Color GRONN = Color.web("#2e7d32");
    private static final Color ORANSJE = Color.web("#f07b07");
    private static final Color GRA = Color.web("#555555");

    @FXML TextField nokkelFelt;
    @FXML Text nokkelStatus;

    @FXML ProgressBar progressBar;
    @FXML Text textBar;
    @FXML Text textBarFeil;

    @FXML Hyperlink nedlasting;
    @FXML Label versjonsetikett;
    @FXML Button velgKnapp;
    @FXML Button lastOppKnapp;

    private IKAUploader app;
    private Innstillinger inn;
    private Brukerprofil profil;

    private Path fil;
    /**
     * nokkel and nokkeltekst are set together only for a key that Opplastingsnokkel.les accepted,
     * and are cleared together otherwise.
     */
    private Opplastingsnokkel nokkel;
    private String nokkeltekst;
    /**
     * Null until the version check finishes; lastOppFil refuses to start while it is null.
     */
    private Versjonskontroll.Svar versjon;
    /**
     * The latest upload task; its isRunning state guards file choice, new uploads and exit.
     */
    private Task<String> oppgave;

    void init(IKAUploader app, Innstillinger inn, Brukerprofil profil) {
        this.app = app;
        this.inn = inn;
        this.profil = profil;

        versjonsetikett.setText("v" + inn.versjon());

        // The listener is added before the saved key is put into the field, so setText runs
        // kontrollerNokkel. With no saved key, it is called with empty text to show the prompt.
        nokkelFelt.textProperty().addListener((obs, gammel, ny) -> kontrollerNokkel(ny));

        profil.opplastingsnokkel().ifPresentOrElse(
            nokkelFelt::setText,
            () -> kontrollerNokkel(""));

        textBar.setText("Sjekker versjon…");
        sjekkVersjon();
    }


    private void sjekkVersjon() {
        // A daemon thread does not keep the JVM alive if the request hangs after the window
        // closes.
        final Task<Versjonskontroll.Svar> versjonsoppgave = new Task<>() {
            @Override protected Versjonskontroll.Svar call() {
                return new Versjonskontroll(inn, profil).sjekk();
            }
        };
        versjonsoppgave.setOnSucceeded(hendelse -> visVersjon(versjonsoppgave.getValue()));
        // If the task throws, the answer becomes FEIL, so uploads stay blocked.
        versjonsoppgave.setOnFailed(hendelse -> visVersjon(new Versjonskontroll.Svar(
            Versjonskontroll.Status.FEIL,
            "Versjonen kunne ikke sjekkes. Start programmet på nytt.")));

        final var trad = new Thread(versjonsoppgave, "versjonskontroll");
        trad.setDaemon(true);
        trad.start();
    }

    private void visVersjon(Versjonskontroll.Svar svar) {
        versjon = svar;
        LOGG.info("Versjonskontroll: " + svar.status());
        // Replaces the placeholder only while it is still shown; a file picked during the check
        // has already replaced it.
        if (textBar.getText().startsWith("Sjekker versjon")) {
            textBar.setText(fil == null ? "Velg filen som skal leveres." : textBar.getText());
        }
        // NY_VERSJON shows the download link but leaves uploading open. FOR_GAMMEL and FEIL
        // disable the upload button.
        switch (svar.status()) {
            case OK -> nedlasting.setVisible(false);
            case NY_VERSJON -> {
                textBarFeil.setText(svar.melding());
                nedlasting.setVisible(true);
            }
            case FOR_GAMMEL -> {
                textBarFeil.setText(svar.melding());
                nedlasting.setVisible(true);
                lastOppKnapp.setDisable(true);
            }
            case FEIL -> {
                textBarFeil.setText(svar.melding());
                lastOppKnapp.setDisable(true);
            }
        }
    }


    private void kontrollerNokkel(String tekst) {
        // A null value counts as empty. A key is checked against today's date, and only an
        // accepted key is saved to the profile.
        final String renset = Opplastingsnokkel.rens(tekst == null ? "" : tekst);
        if (renset.isEmpty()) {
            nokkel = null;
            nokkeltekst = null;
            visNokkelstatus("Lim inn opplastingsnøkkelen du har fått fra IKA Kongsberg.", GRA);
            return;
        }
        try {
            nokkel = Opplastingsnokkel.les(renset, inn.signering(), Opplastingsnokkel.idag());
            nokkeltekst = renset;
            profil.lagreOpplastingsnokkel(renset);
            visNokkelstatus(nokkel.visning(), GRONN);
            LOGG.info("Gyldig opplastingsnøkkel for sesjon " + nokkel.sesjon());
        } catch (AvvistException e) {
            nokkel = null;
            nokkeltekst = null;
            // An expired key that matches the saved one is forgotten, so it is not offered at the
            // next start. Other rejections leave the saved key alone.
            if (e.arsak() == AvvistException.Arsak.UTLOPT
                && renset.equals(profil.opplastingsnokkel().orElse(null))) {
                profil.glemOpplastingsnokkel();
            }
            visNokkelstatus(e.getMessage(), ORANSJE);
        }
    }

    private void visNokkelstatus(String tekst, Color farge) {
        nokkelStatus.setText(tekst);
        nokkelStatus.setFill(farge);
    }


    @FXML void minimize() {
        app.getPrimaryStage().setIconified(true);
    }

    @FXML private void apneNedlasting() {
        app.getHostServices().showDocument(inn.nedlasting().toString());
    }

    @FXML private void avslutt() {
        if (oppgave != null && oppgave.isRunning()) {
            final var bekreftelse = new Alert(Alert.AlertType.CONFIRMATION,
                "En opplasting pågår. Vil du avbryte den og avslutte?",
                ButtonType.YES, ButtonType.NO);
            bekreftelse.setHeaderText("Avbryte opplastingen?");
            // Closing the dialog without a choice counts as No.
            if (bekreftelse.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                return;
            }
        }
        Platform.exit();
    }

    void avbryt() {
        if (oppgave != null && oppgave.isRunning()) {
            // Called from IKAUploader.stop; true lets the upload thread be interrupted.
            oppgave.cancel(true);
        }
    }


    @FXML private void velgFil() {
        if (oppgave != null && oppgave.isRunning()) {
            return;
        }
        final var velger = new FileChooser();
        velger.setTitle("Velg filen som skal leveres");
        final File valgt = velger.showOpenDialog(app.getPrimaryStage());
        // Cancelling the dialog keeps any previously chosen file.
        if (valgt == null) {
            return;
        }
        fil = valgt.toPath();
        // A blocking version message stays visible; otherwise earlier errors are cleared.
        textBarFeil.setText(versjon == null || versjon.tillaterOpplasting()
            ? ""
            : versjon.melding());
        progressBar.setVisible(false);
        // Removes the green tint left by a finished upload.
        progressBar.setEffect(null);
        try {
            textBar.setText("Filen " + valgt.getName() + " (" + storrelse(Files.size(fil))
                + ") er valgt for opplasting.");
        } catch (IOException e) {
            textBar.setText("Filen " + valgt.getName() + " er valgt for opplasting.");
        }
    }

    @FXML private void lastOppFil() {
        if (oppgave != null && oppgave.isRunning()) {
            return;
        }
        // Checks run in order and stop at the first problem, each with its own message: version
        // pending, version blocking, no valid key, no file, unreadable size, file too large.
        if (versjon == null) {
            textBarFeil.setText("Versjonen sjekkes fortsatt. Vent litt og prøv igjen.");
            return;
        }
        if (!versjon.tillaterOpplasting()) {
            textBarFeil.setText(versjon.melding());
            return;
        }
        if (nokkel == null) {
            textBarFeil.setText("Lim inn en gyldig opplastingsnøkkel først.");
            return;
        }
        if (fil == null) {
            textBarFeil.setText("Velg en fil først.");
            return;
        }
        final long storrelse;
        try {
            storrelse = Files.size(fil);
        } catch (IOException e) {
            textBarFeil.setText("Kan ikke lese filen " + fil.getFileName() + '.');
            return;
        }
        // Per-delivery keys skip the size check. Otherwise 16 bytes are added before comparing, so
        // with maksByte 1000 a 985-byte file is rejected because 1001 > 1000.
        if (!nokkel.erPerLeveranse() && storrelse + 16 > nokkel.maksByte()) {
            textBarFeil.setText("Filen er større enn " + nokkel.maksGb()
                + " GB, som er grensen for opplastingsnøkkelen.");
            return;
        }
        start(fil, nokkeltekst);
    }

    private void start(Path valgt, String opplastingsnokkel) {
        textBarFeil.setText("");
        progressBar.setEffect(null);
        progressBar.setVisible(true);

        final Task<String> opplastingsoppgave = new Task<>() {
            // Listener calls come from the upload thread. updateMessage and updateProgress pass
            // them on to the bound controls, with andel as the completed fraction from 0 to 1.
            @Override protected String call() throws Exception {
                final Opplaster.Lytter lytter = new Opplaster.Lytter() {
                    @Override public void status(String tekst) {
                        updateMessage(tekst);
                    }
                    @Override public void fremdrift(double andel) {
                        updateProgress(andel, 1.0);
                    }
                };
                // The Vaken resource is closed whether lastOpp returns or throws.
                try (var vaken = Vaken.start()) {
                    return new Opplaster(inn, opplastingsnokkel, lytter).lastOpp(valgt);
                }
            }
        };
        // A bound property cannot be set directly, so every handler calls ferdig to unbind before
        // writing to textBar or progressBar.
        progressBar.progressProperty().bind(opplastingsoppgave.progressProperty());
        textBar.textProperty().bind(opplastingsoppgave.messageProperty());
        laas(true);

        opplastingsoppgave.setOnSucceeded(hendelse -> {
            ferdig();
            final var gronn = new ColorAdjust();
            // Shifts the bar's hue to mark completion; velgFil removes this effect again.
            gronn.setHue(-0.4);
            progressBar.setEffect(gronn);
            progressBar.setProgress(1);
            textBar.setText("Filen " + valgt.getFileName() + " er avlevert. Du kan avslutte.");
        });
        opplastingsoppgave.setOnFailed(hendelse -> {
            ferdig();
            final Throwable f = opplastingsoppgave.getException();
            LOGG.log(Level.WARNING, "Opplastingen feilet", f);
            textBar.setText("Opplastingen ble ikke fullført.");
            // OpplastingFeil messages are shown as they are. Any other exception gets a generic
            // text that names its class and points to the log file.
            textBarFeil.setText(f instanceof Opplaster.OpplastingFeil
                ? f.getMessage()
                : "Uventet feil: " + f.getClass().getSimpleName()
                    + ". Se IKAUploader.log i hjemmemappen.");
        });
        opplastingsoppgave.setOnCancelled(hendelse -> {
            ferdig();
            textBar.setText("Opplastingen er avbrutt.");
        });

        // Stored before the thread starts so the isRunning guards see the task at once.
        oppgave = opplastingsoppgave;
        final var trad = new Thread(opplastingsoppgave, "opplasting");
        trad.setDaemon(true);
        trad.start();
    }

    private void ferdig() {
        progressBar.progressProperty().unbind();
        textBar.textProperty().unbind();
        laas(false);
    }

    private void laas(boolean pagar) {
        nokkelFelt.setDisable(pagar);
        velgKnapp.setDisable(pagar);
        // After an upload ends, the button stays disabled if the version answer blocks uploading.
        lastOppKnapp.setDisable(pagar || (versjon != null && !versjon.tillaterOpplasting()));
    }

    /**
     * Uses decimal units: 1,500,000,000 gives 1.5 GB and 2,500,000 gives 2.5 MB, with the decimal
     * mark from the default locale. Below a megabyte it shows whole kilobytes, never fewer than 1,
     * so 999 bytes gives 1 kB.
     */
    static String storrelse(long antallByte) {
        if (antallByte >= 1_000_000_000) {
            return String.format("%.1f GB", antallByte / 1e9);
        }
        if (antallByte >= 1_000_000) {
            return String.format("%.1f MB", antallByte / 1e6);
        }
        return String.format("%d kB", Math.max(1, antallByte / 1_000));
    }
}
