/*
 * Uploads a file over the tus resumable-upload protocol on a background thread and reports the
 * outcome on the FX thread. The task's TusExecutor builds a client aimed at the address from
 * ShiftedString and resumes or creates an upload for c.c(). It sends the upload in chunks,
 * publishing offset/size as progress, and leaves the client, upload and URL in IKAUploader's
 * static fields. succeeded passes that URL, c.c and c.d to uploader.a and deletes c.b. failed
 * shows the exception message in uploader.o.
 */
package no.lormevo.main.app;

import java.io.IOException;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusExecutor;
import io.tus.java.client.TusURLMemoryStore;
import io.tus.java.client.TusUpload;

import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.effect.ColorAdjust;

import no.lormevo.main.c;

class UploadService extends Service<Void> {
    final IKAUploader uploader;
    UploadService(IKAUploader uploader){
        this.uploader = uploader;
    }
    String status;
    String message;

    @Override
    protected void succeeded() {
        // A bound property rejects direct setting, so both bindings are dropped before the bar and
        // text are changed.
        uploader.m.progressProperty().unbind();
        uploader.m.setProgress(99);
        uploader.n.textProperty().unbind();
        try{
            ColorAdjust adjust = new ColorAdjust();
            adjust.setHue(-0.4);
            uploader.m.setEffect(adjust);
            uploader.m.setProgress(100);
            uploader.a(IKAUploader.d.toString(), c.c, c.d);
            // c.b is deleted on both outcomes; delete just returns false if the file is already
            // gone.
            if(c.b.delete()){
                System.out.println(c.b.getName() + " er slettet!");
            }
            IKAUploader.k.info("Uploading...success");
        }catch(IOException IOex){
            IKAUploader.k.info("Manual mail..." + IOex.toString());
            // Here the transfer itself has finished, so only the follow-up from uploader.a failed;
            // the uploader.v text and uploader.H are shown instead.
            uploader.o.setText(uploader.v);
            uploader.H.setVisible(true);
            if(c.b.delete()){
                System.out.println(c.b.getName() + " er slettet!");
            }
        }    
    }

    @Override
    protected void failed() {
        IKAUploader.k.info("Uploading...Failed: " + getException());
        uploader.m.progressProperty().unbind();
        uploader.n.textProperty().unbind();
        uploader.o.setText("Opplastingen feilet: " + getException().getMessage());
    }

    @Override
    protected void cancelled() {
        IKAUploader.k.info("Uploading...cancelled");
    }

    @Override
    protected Task<Void> createTask() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                updateMessage(uploader.t);
                updateProgress(0, 100);
/////////////////////////// Opplastning ////////////////////////////////////////
                new TusExecutor() {
                    // The store belongs to this executor instance. A retry inside makeAttempts can
                    // therefore resume from the URL an earlier attempt saved, but each new service
                    // run starts with an empty store.
                    TusURLMemoryStore store = new TusURLMemoryStore();
                    TusUpload upload;
                    @Override
                    protected void makeAttempt() {
                        try{
                            /* Create a new TusClient instance */
                            IKAUploader.b = new TusClient();
                            ShiftedString builder = new ShiftedString(this);
                            String text = builder.build();
                            IKAUploader.b.setUploadCreationURL(new URL(text));
                            IKAUploader.b.enableResuming(store);

                            /* Create a new upload from file and resume if excist*/
                            upload = new TusUpload(c.c());
                            IKAUploader.c_2 = IKAUploader.b.resumeOrCreateUpload(upload);
                            IKAUploader.c_2.setChunkSize(1024); /* Chunk: Dataen deles opp i mindre biter på 1024 byte for lasting*/
                            IKAUploader.d = IKAUploader.c_2.getUploadURL();
                            double prosent;

                            // Progress is taken before each chunk. A 4096-byte file gives 0, 0.25,
                            // 0.5, 0.75 and then 1.0 before uploadChunk returns -1.
                            do{
                              long current = upload.getSize();
                              prosent = ((double)IKAUploader.c_2.getOffset() / current);
                              updateProgress(prosent, 1);
                            }while (IKAUploader.c_2.uploadChunk() > -1);
                                if(upload.getSize() == IKAUploader.c_2.getOffset()){
                                   ColorAdjust adjust = new ColorAdjust();
                                   adjust.setHue(-0.4);
                                   // Done through runLater because call runs off the FX thread.
                                   Platform.runLater(() -> uploader.m.setEffect(adjust));
                                   updateProgress(100, 100);
                                   updateMessage(uploader.u);
                                }
                            // Allow the HTTP connection to be reused by the client.
                            upload.getInputStream().close();
                            IKAUploader.c_2.finish();
                            IKAUploader.k.info("Upload available at server");
                        } catch (Throwable th) {
                            // upload is still null if the failure came before TusUpload was
                            // created. A close error is kept as suppressed so it does not hide the
                            // original.
                            if (upload != null) {
                                try { upload.getInputStream().close(); } catch (IOException e) { th.addSuppressed(e); }
                            }
                            throw rethrow(th);
                        }    
                    }
                }.makeAttempts();
                return true;
            }
        };
    }

/**
 * The generic cast lets any Throwable, checked or not, leave makeAttempt unchanged without being
 * declared, so TusExecutor sees the original exception type when deciding whether to retry.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t)
        throws T {
        throw (T)t;
    }
}
