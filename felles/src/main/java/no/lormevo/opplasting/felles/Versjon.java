package no.lormevo.opplasting.felles;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Et versjonsnummer som 1.0.0, sammenlignet tall for tall. */
public final class Versjon implements Comparable<Versjon> {

    private final int[] deler;

    private Versjon(int[] deler) {
        this.deler = deler;
    }

    /**
     * @throws IllegalArgumentException hvis teksten ikke er tall skilt med
     *         punktum
     */
    public static Versjon av(String tekst) {
        if (tekst == null || !tekst.strip().matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Ugyldig versjon: " + tekst);
        }
        return new Versjon(Arrays.stream(tekst.strip().split("\\."))
                .mapToInt(Integer::parseInt).toArray());
    }

    /** Tall som mangler regnes som 0, så 1.0 er det samme som 1.0.0. */
    @Override
    public int compareTo(Versjon annen) {
        for (int i = 0; i < Math.max(deler.length, annen.deler.length); i++) {
            int a = i < deler.length ? deler[i] : 0;
            int b = i < annen.deler.length ? annen.deler[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return Arrays.stream(deler).mapToObj(Integer::toString)
                .collect(Collectors.joining("."));
    }
}
