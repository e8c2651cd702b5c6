/*
 * Timing of lyrics repeated over background music: the music plays playMs, the speech of one
 * stave lasts speechMs, the first stave starts after leadMs, staves are gapMs apart and nothing
 * starts in the last tailMs.
 */
package app.lrc.writer;

public class StaveTiming {

    // time after which no stave line is written
    public static double cutoffTime(double playMs, double tailMs) {
        return Math.max(0.0, playMs - tailMs);
    }

    // staves that start before the cutoff, at least one
    public static int staveCount(double speechMs, double playMs, double leadMs, double gapMs, double tailMs) {
        double stave = speechMs + gapMs;
        if (stave <= 0)
            return 1;
        return Math.max(1, (int) Math.ceil((cutoffTime(playMs, tailMs) - leadMs) / stave));
    }
}
