/*
 * Starts an IkaTjener on a free port (port 0) and sets the ika.uploader.konfig system property to
 * its config file, so settings read later in the same JVM point at that server, even after it
 * stops.
 */
package no.lormevo.main;

import java.nio.file.Path;

import no.lormevo.opplasting.felles.Versjon;
import no.lormevo.opplasting.tjener.IkaTjener;

/** Starter stand-in for IKAs tjenester og peker programmets innstillinger på den. */
public final class TestTjener {

    private TestTjener() {
    }

    public static IkaTjener start(Path mappe, String nyeste, String minste) throws Exception {
        IkaTjener tjener = new IkaTjener(mappe, 0, Versjon.av(nyeste), Versjon.av(minste));
        tjener.start();
        System.setProperty("ika.uploader.konfig", tjener.konfig().toString());
        return tjener;
    }
}
