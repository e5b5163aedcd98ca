/*
 * Produces, on a background thread, an encrypted temporary copy of the file in c.a together with
 * its checksum. The task stores a fresh AES-128 key in c.d and chooses the output file c.b by free
 * space. It then encrypts c.a into c.b in 1024-byte reads and reads c.b back to put its CRC32, as
 * hex, in c.c. Status text comes from uploader.r, s and t. On the errors that abort, a message is
 * posted to uploader.o on the FX thread and the task returns false.
 */
package no.lormevo.main.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import no.lormevo.main.c;

class EncryptService extends Service<Void> {
    final IKAUploader uploader;
    EncryptService(IKAUploader uploader){
    this.uploader = uploader;
} 
    @Override
    protected Task<Void> createTask() {
        // Each start or restart of the service builds a new task, so every run generates a new
        // key. The raw Task lets call return Booleans. Returning false still ends the task
        // normally, so a failed run shows only through the uploader.o text.
        return new Task() {
/************************Generate a new Key Here***************************/
    private SecretKey createKey() {
        // Returns null if the JVM offers no AES KeyGenerator; the error is only logged.
        SecretKey key = null;
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = generator.generateKey();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
       }
        return key;
  }          
/************************Starting***************************\start...*/
                @Override
                protected Object call() {
                    updateMessage(uploader.r);
/***********************************************************************\
 * TASK 1 Generate Key and Encrypt
\***********************************************************************/
/// Obtain the secret key for encryption
        try {
                c.d = createKey();
            
            long filesize = c.a.length(); /*Filesize of Selected File*/
            long spaces = c.a.getFreeSpace(); /*Ledige plass i mappen i Filesize av selected file*/
                // Uses the same free-space rule as the controller. The output goes beside the
                // source with .tmp appended when that partition has more free bytes than the file.
                // Otherwise it goes into java.io.tmpdir if the system drive has room; failing
                // both, the run stops.
                if(filesize < spaces){
                    c.b = new File(c.a.getPath() + ".tmp");
                }else{
                long spaces_free = 0;
                String sysdir = System.getenv("SystemDrive");
                   for (Path root : FileSystems.getDefault().getRootDirectories()) {
                     if(sysdir != null && root.getRoot().toString().startsWith(sysdir)){
                       spaces_free = Files.getFileStore(root).getUsableSpace();
                            break;
                       }
                   }
                if(filesize < spaces_free){
                    c.b = new File(System.getProperty("java.io.tmpdir"), c.a.getName() + ".tmp");
                }else{
                    Platform.runLater(() -> uploader.o.setText("mangler ledig plass til kryptering av " + c.a.getName() + ", må avbryte"));
                        return false;
                }
            }
            
      Cipher cipher = null;
      FileInputStream reader = null; FileOutputStream writer = null; CipherOutputStream cwriter = null;
              try {
                    // PKCS5 padding always adds 1 to 16 bytes to reach a multiple of the 16-byte
                    // AES block, so 1000 bytes encrypt to 1008 and 1024 bytes to 1040.
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); /*Must have save padding*/
                    cipher.init(Cipher.ENCRYPT_MODE, c.d);
                    reader = new FileInputStream(c.a);
                    writer = new FileOutputStream(c.b);
                    cwriter = new CipherOutputStream(writer, cipher);
                // Read in the input file, and convert it into the encrypted output file
                    int length = 0;
                    long current = 1;
                    long done = 1;
                    long full = c.a.length();
                    long cyclen = 1024; // Data per sycle
                    // prosent is the number of 1024-byte reads per percent. A 10 MiB file gives
                    // 10485760/1024/100 = 102, so progress rises by one about every 101 reads.
                    // Under 100 KiB it is 0, which current never equals because it starts at 1, so
                    // no intermediate progress appears.
                    long prosent = (full / cyclen / 100); // cycle till 100% progress bar
                    byte[] bytes = new byte[1024];
                    while ((length = reader.read(bytes)) != -1) {
                        // Har vi nådd verdien for endring på progress bar
                        if(current == prosent) {
                            updateProgress(done, 100);
                            current = 1;
                            done += 1;
                        }
                       cwriter.write(bytes, 0, length);
                       current += 1;
                    }
                    cwriter.flush();
                    // Closing the CipherOutputStream writes the final padded block into writer, so
                    // it must come before writer is closed.
                    cwriter.close();
                    reader.close();
                    writer.flush();
                    writer.close();
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchPaddingException ex) {
                    Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidKeyException ex) {
                    Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
                    Platform.runLater(() -> uploader.o.setText("kan ikke finne filen "+ c.a.getName() +", må avbryte"));
                        return false;    
                } catch (IOException ex) {
                    Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
                    Platform.runLater(() -> uploader.o.setText("kan ikke lese " + c.a.getName() + ", må avbryte (kan området være kryptert?)"));
                        return false;
                } finally {
                    // Runs after success or failure alike; an IOException from these closes lands
                    // in the outer catch.
                    if(reader != null) reader.close();
                    if(writer != null) writer.close();
                }
        /*Kalkulerer CRC32 til en Hex verdi for videre bruk */
        updateMessage(uploader.s);
        updateProgress(0, 100);
        InputStream input = new FileInputStream(c.b.getPath());
        CRC32 crcIt = new CRC32();
        try {
            int length;
            long current = 1;
            long done = 1;
            // Uses the same per-percent counting as the encryption loop, based on the encrypted
            // file's length.
            long prosent = (c.b.length() / 1024 / 100); // cycle till 100% progress bar
            byte[] bytes = new byte[1024];
                while ((length = input.read(bytes)) != -1) {
                    if(current == prosent) {
                        updateProgress(done, 100);
                        current = 1;
                        done += 1;
                }
                    crcIt.update(bytes, 0, length);
                    current += 1;
                }
        } finally {
            input.close();
        }
          // toHexString uses lower case and drops leading zeros, so a CRC of 0x0A1B2C3D is stored
          // as a1b2c3d, seven characters long.
          c.c = Long.toHexString(crcIt.getValue());
          updateProgress(100, 100);
          updateMessage(uploader.t);
          } catch (IOException ex) {
              Logger.getLogger(IKAUploader.class.getName()).log(Level.SEVERE, null, ex);
              Platform.runLater(() -> uploader.o.setText("feil ved kryptering av " + c.a.getName() + ", må avbryte"));
              return false;
          }
        return true;
    }
/*************************************************************************/
        };
        
    }

}
