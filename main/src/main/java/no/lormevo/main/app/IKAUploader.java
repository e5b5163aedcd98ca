/*
 * JavaFX application that refuses a second instance and then loads the settings. It builds a
 * borderless, transparent window from RootLayout.fxml and hands it, with the settings and profile,
 * to RootLayoutController. Every failure path shows an error dialog and exits the platform. On
 * stop it cancels any running upload through the controller and releases the instance lock.
 */
package no.lormevo.main.app;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import no.lormevo.main.Brukerprofil;
import no.lormevo.main.Innstillinger;

public class IKAUploader extends Application {
    private static final Logger LOGG = Logger.getLogger(IKAUploader.class.getName());
    private Stage primaryStage;
    private RootLayoutController kontroller;
    private double xOffset;
    private double yOffset;

    public void start(Stage stage) {
        primaryStage = stage;
        stage.setTitle("IKA Uploader");
        stage.getIcons().add(new Image(IKAUploader.class.getResourceAsStream("IKA_toolbar_image.png")));

        if (Hovedprogram.kjorerAllerede()) {
            feil("IKA Uploader kjører allerede. Du kan bare ha ett vindu åpent om gangen.");
            return;
        }

        final Innstillinger inn;
        try {
            inn = Innstillinger.les();
        } catch (Exception e) {
            LOGG.log(Level.SEVERE, "Innstillingene kunne ikke leses", e);
            feil("IKA Uploader er ikke riktig installert: " + e.getMessage());
            return;
        }

        try {
            final FXMLLoader loader = new FXMLLoader(IKAUploader.class.getResource("RootLayout.fxml"));
            final AnchorPane rot = loader.load();
            rot.setBackground(Background.EMPTY);

            // Vinduet har ingen ramme, så det flyttes ved å dra i innholdet.
            rot.setOnMousePressed((MouseEvent event) -> {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            });
            rot.setOnMouseDragged((MouseEvent event) -> {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            });

            final Scene scene = new Scene(rot);
            scene.setFill(Color.TRANSPARENT);
            // JavaFX allows initStyle only before the stage is first shown, so it must come before
            // show.
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.setScene(scene);

            kontroller = loader.getController();
            // init reads the injected FXML fields and starts the version check, so it must follow
            // load.
            kontroller.init(this, inn, Brukerprofil.standard());

            stage.show();
        } catch (Exception e) {
            LOGG.log(Level.SEVERE, "Skjermbildet kunne ikke lastes", e);
            feil("Skjermbildet kunne ikke lastes: " + e);
        }
    }

    private void feil(String melding) {
        final Alert varsel = new Alert(Alert.AlertType.ERROR, melding);
        varsel.setHeaderText("IKA Uploader");
        varsel.showAndWait();
        // showAndWait blocks until the dialog is closed; only then does the application exit.
        Platform.exit();
    }

    public void stop() {
        // kontroller is still null when start returned early, for instance on a second instance or
        // unreadable settings.
        if (kontroller != null) {
            kontroller.avbryt();
        }
        Hovedprogram.slippLaas();
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }
}
