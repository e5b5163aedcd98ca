/*
 * Handles the FXML window's buttons and menu items, forwarding most actions to the IKAUploader
 * given through setUploader, which must be set before the send, minimize, upload or exit handlers
 * run. velgFil keeps the chosen file in selectedFile and passes it to c.a. lastOppFil reads that
 * same field and checks there is room for an encrypted copy. Only then does it hand the file, the
 * progress bar, both text fields and both send buttons to uploader.a. avslutt stops the uploader
 * and ends the process.
 */
package no.lormevo.main.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import no.lormevo.main.c;

public class Controller {
    private IKAUploader uploader;
    private File selectedFile;
    /**
     * Logs under IKAUploader's class name, so these lines share that logger rather than one named
     * after Controller.
     */
    private static final Logger logger = Logger.getLogger(IKAUploader.class.getName());
   
    @FXML 
    ProgressBar progressBar;
    
    @FXML
    Text textBar;
    
    @FXML
    Text textBarFeil;
    
    @FXML
    Button sendMail;
    
    @FXML
    Button sendUtklippstavle;
    
    @FXML
    private MenuItem close;
    
    public void setUploader(IKAUploader upl){
        this.uploader = upl;
    }

/*--------ASSOCIATED WITH SEND MAIL BUTTON--------------------------------------------------*/
/**
 * SendInfoViaMail
 * Button event for sending the upload info by mail.
 */
    @FXML
    private void SendInfoViaMail() {
        uploader.b();
    }
    @FXML
    void minimize(){
        uploader.a().setIconified(true);
    }

/*--------ASSOCIATED WITH SEND KOPIER TIL UTKLIPPSTAVLE--------------------*/
/**
* KopierTilUtklippstavle
* Button event, copies the upload info to the clipboard.
*/
    @FXML
    private void KopierTilUtklippstavle(){
        uploader.c();
    }

         
/*--------ASSOCIATED WITH MENUBUTTONS ABOUT AND CLOSE APP--------------------*/

    /** Om-tittel*/
    @FXML
    private void handleAbout() {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle("IKAUpload App");
        alert.setHeaderText("Om");
        alert.setContentText("Opphav: ExampleArkiv\nWebsite: http://ekstranett.example");
        alert.showAndWait();
    }

    @FXML
    private void avslutt(){
        // The toolkit is shut down first, and an exception from uploader.stop is only logged, so
        // System.exit(0) is always reached.
        Platform.exit();
        try {
            uploader.stop();
        } catch (Exception ex) {
            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

/*--------Logical associated with FILECHOOSER--------------------------------*/
 /*--------ASSOCIATED WITH SELECT FILE BUTTON--------------------------------*/

    /**
     * velgFil is main event chooser button for the application
     * Open FileChooser.
     */
    @FXML
    private void velgFil(){
        FileChooser fileChooser = new FileChooser();
        // showOpenDialog returns null when the user cancels, and that null replaces any earlier
        // choice, so lastOppFil will then refuse to start.
        selectedFile = fileChooser.showOpenDialog(null);
        if(selectedFile != null) {
            logger.info("FILE: " + selectedFile.getName());
            textBar.setText("Filen: " + selectedFile.getName() + " er valgt for opplastning");
            progressBar.setProgress(0);
            progressBar.setVisible(false);
        }else {textBar.setText("a");progressBar.setVisible(false);}
        // Reached in both branches, so c.a also receives null after a cancelled dialog.
        c.a(selectedFile);
    }

/*--------ASSOCIATED WITH UPLOAD BUTTON--------------------------------------------------*/
    /**
     * Begin to upload
     * Button clicked, start.
     */
    @FXML    
    private void lastOppFil(){
        if(selectedFile == null){
            textBarFeil.setText("Velg en fil først.");
            return;
        }
        try {
            long filesize = selectedFile.length(); /*Filesize of Selected File*/
            // getFreeSpace counts unallocated bytes on the partition holding the file. The
            // comparison is strict, so a file exactly as large as the free space goes to the
            // fallback.
            long spaces = selectedFile.getFreeSpace(); /*Ledige plass i mappen i Filesize av selected file*/
            if(filesize < spaces){
                progressBar.setVisible(true);
                uploader.a(selectedFile, progressBar, textBar, textBarFeil, sendMail, sendUtklippstavle);
            }else{
                long spaces_free = 0;
                // SystemDrive is a Windows variable such as C:, matched as a prefix of roots such
                // as C:\. Where it is unset, spaces_free stays 0 and the upload is refused.
                // Example: a 500 MB file on a disk with 200 MB free still proceeds if the system
                // drive has 10 GB usable.
                String sysdir = System.getenv("SystemDrive");
                   for (Path root : FileSystems.getDefault().getRootDirectories()) {
                     if(sysdir != null && root.getRoot().toString().startsWith(sysdir)){
                       spaces_free = Files.getFileStore(root).getUsableSpace();
                       break;
                       }
                   }
                if(filesize < spaces_free){
                    progressBar.setVisible(true);
                    uploader.a(selectedFile, progressBar, textBar, textBarFeil, sendMail, sendUtklippstavle);
                }else{
                    // Integer division truncates, so 5,500,000 bytes is reported as 5 mB.
                    textBar.setText("Kan ikke laste opp, mangler ledig plass til kryptering på maskinen eller ekstern disk. \n Trenger " + (filesize/1024/1024) + " mB ledig plass");
                    progressBar.setVisible(false);
            }
            }
                 
        } catch (IOException ex) {
            System.out.println("feil med ledig plass: " + ex.toString());
            textBar.setText("Kan ikke laste opp, feil ved kontroll av ledig plass: " + ex.getMessage());
        }
    }
    public boolean enable(){
        return true;
    }
}
