/*
 * Keeps a Windows machine awake during an upload by calling SetThreadExecutionState through JNA on
 * a daemon timer thread every minute until close. On other systems, or when the native library
 * cannot be loaded, start returns an instance with no timer whose close does nothing, so callers
 * can use it in try-with-resources anywhere.
 */
package no.lormevo.main;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Hindrer at maskinen går i dvale mens en opplasting pågår. Virker bare på
 * Windows.
 */
public final class Vaken implements AutoCloseable {

    private static final Logger LOGG = Logger.getLogger(Vaken.class.getName());
    private static final int ES_SYSTEM_REQUIRED = 0x00000001;

    private final ScheduledExecutorService tidtaker;

    private Vaken(ScheduledExecutorService tidtaker) {
        this.tidtaker = tidtaker;
    }

    public static Vaken start() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                .startsWith("windows")) {
            return new Vaken(null);
        }
        try {
            Kernel32 k = Native.load("kernel32", Kernel32.class);
            ScheduledExecutorService t = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread th = new Thread(r, "hold-vaken");
                // A daemon thread, so the timer never keeps the process alive on its own.
                th.setDaemon(true);
                return th;
            });
            // Fornyer kravet om at systemet holdes aktivt hvert minutt.
            t.scheduleAtFixedRate(() -> k.SetThreadExecutionState(ES_SYSTEM_REQUIRED),
                    0L, 60L, TimeUnit.SECONDS);
            return new Vaken(t);
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            LOGG.warning("Kunne ikke hindre dvale: " + e);
            return new Vaken(null);
        }
    }

    @Override
    public void close() {
        if (tidtaker != null) {
            // shutdownNow stops the repeating call, after which the machine follows its normal
            // sleep settings again.
            tidtaker.shutdownNow();
        }
    }

    interface Kernel32 extends Library {
        int SetThreadExecutionState(int tilstand);
    }
}
