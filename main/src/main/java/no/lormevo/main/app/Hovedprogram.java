/*
 * Entry point that sets up a size-limited log file in the user's home directory, then takes an
 * exclusive lock on a lock file there before handing over to JavaFX. The lock is kept in static
 * fields, so IKAUploader can ask kjorerAllerede at start and call slippLaas at stop.
 */
package no.lormevo.main.app;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;

public final class Hovedprogram {
    private static final Logger ROT = Logger.getLogger("");
    /**
     * Static so the channel and the lock stay held for the whole process, until slippLaas releases
     * them.
     */
    private static FileChannel kanal;
    private static FileLock laas;

    private Hovedprogram() {
    }

    public static void main(String[] args) {
        final Path hjem = Path.of(System.getProperty("user.home"));
        settOppLogg(hjem.resolve("IKAUploader.log"));
        // Taken before launch so that IKAUploader.start can already tell whether another instance
        // holds the lock.
        taLaas(hjem.resolve(".IKAUploader.lock"));

        Logger.getLogger(Hovedprogram.class.getName())
            .info("IKA Uploader starter. Java " + System.getProperty("java.version")
                + ", " + System.getProperty("os.name") + ' ' + System.getProperty("os.arch"));

        Application.launch(IKAUploader.class, args);
    }

    private static void settOppLogg(Path fil) {
        // Fields are date, time, level, logger name, message and any stack trace. The property is
        // set before the SimpleFormatter is created, so the formatter picks up this format.
        System.setProperty("java.util.logging.SimpleFormatter.format",
            "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n");
        try {
            // One file capped at about 5,000,000 bytes and appended to across runs. It is attached
            // to the root logger, so every named logger's records reach it. If it cannot be
            // opened, startup continues.
            final FileHandler logghandler = new FileHandler(fil.toString(), 5_000_000, 1, true);
            logghandler.setFormatter(new SimpleFormatter());
            ROT.addHandler(logghandler);
        } catch (IOException | SecurityException e) {
            System.err.println("Kunne ikke åpne loggfilen " + fil + ": " + e);
        }
    }

    private static void taLaas(Path fil) {
        try {
            kanal = FileChannel.open(fil, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock. An exception is treated
            // the same way, so kjorerAllerede also reports true when the lock file cannot be
            // opened.
            laas = kanal.tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            laas = null;
        }
    }

    static boolean kjorerAllerede() {
        return laas == null;
    }

    /**
     * Releases the lock before closing its channel; IO errors here are ignored.
     */
    static void slippLaas() {
        try {
            if (laas != null) {
                laas.release();
            }
            if (kanal != null) {
                kanal.close();
            }
        } catch (IOException ignored) {
        }
    }
}
