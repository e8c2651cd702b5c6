/*
 * Turns lyric text into LRC files by giving each punctuation-delimited segment a start time
 * estimated from its place in the text and the available playback time. All three writers first
 * turn line breaks into commas so they act as separators. Each reads pause markers whose first
 * group is a number of seconds, steps through the text with LrcUtils.firstSegmentLength, and
 * writes one "[mm:ss.SSS]text" line per segment. writeTimedLrc spreads the segments over one pass,
 * while writeSpacedLrc and writeLrcFile repeat the text for several staves with gaps between them.
 * Write errors are swallowed, so callers get no signal of failure.
 */
package app.lrc.writer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import app.lrc.core.LyricPatterns;
import app.lrc.core.util.LrcUtils;

public class LrcWriter {

    // mm:ss.SSS, negative times are clamped to zero
    private static String formatTimestamp(double millisec) {
        long ms = Math.max(0L, (long) millisec);
        // Minutes are not wrapped at 60, so 3725000 ms gives "62:05.000".
        return String.format(Locale.ROOT, "%02d:%02d.%03d", ms / 60000L, (ms / 1000L) % 60L, ms % 1000L);
    }

    /**
     * Times are proportional to character offset: a segment at offset 30 in 100 characters, with
     * 10000 ms in total and no pauses, gets 3000 ms. Pause time is taken out of totalDuration
     * first and added back through currentTime where each pause appears, and currentTime carries
     * into all later segments.
     */
    public static void writeTimedLrc(String filename, String content, double totalDuration) {
        String comma = ",";
        int currentTime = 0;

        // Line breaks become commas, so each lyric line ends a segment.
        content = content.replace("\r\n", comma).replace("\n", comma);

        List<String> syncLrc = new ArrayList<>();
        Matcher matcher = LyricPatterns.bracketPauseMatcher(content);

        while (matcher.find()) {
            totalDuration -= Double.parseDouble(matcher.group(1)) * 1000;
            // The matcher keeps scanning the unchanged original, so each find rewrites the next
            // bracket marker in the working copy into the star form that the per-segment pass
            // looks for.
            content = content.replaceFirst("\\[" + matcher.group(1) + "秒\\]", "*" + matcher.group(1) + "秒*");
        }

        int starIndex = 0;

        while (true) {
            int segmentLen = segmentLength(content, starIndex);
            int nextStarIndex = starIndex + segmentLen;
            String lineStr = content.substring(starIndex, nextStarIndex);
            int lineLen = 0;

            Matcher lineMatcher = LyricPatterns.starPauseMatcher(lineStr);
            while (lineMatcher.find()) {
                double delay = Double.parseDouble(lineMatcher.group(1)) * 1000;
                currentTime = (int) (currentTime + delay);
                // lineLen restarts for every segment, so only pauses found in this segment reduce
                // its offset.
                lineLen += 2;
                lineStr = lineStr.replaceFirst("\\*" + lineMatcher.group(1) + "秒\\*", "");
            }

            double per = (starIndex - lineLen) / Double.valueOf(content.length()) * totalDuration + currentTime;

            syncLrc.add(String.format("[%s]%s", LrcWriter.formatTimestamp(per), lineStr));
            // Stops once the segment reached the end of the content; that last segment has already
            // been added.
            if ((nextStarIndex + 1) <= content.length()) {
                starIndex = nextStarIndex;
                continue;
            }

            break;
        }

        try (FileWriter fw = new FileWriter(filename);
                BufferedWriter bw = new BufferedWriter(fw)) {
            // FileWriter uses the platform default charset, unlike writeLrcFile, which writes
            // UTF-8.

            for (int i = 0; i < syncLrc.size(); i++) {
                fw.write(syncLrc.get(i));
                fw.write("\n");
            }

            bw.close();
            fw.close();
        } catch (Exception e) {
        }
    }

    private static int segmentLength(final String content, final int index) {
        return LrcUtils.firstSegmentLength(content.substring(index, content.length()));
    }

    /**
     * Repeats the lyrics staveCount times; delayMs, duration and postDelay are seconds and are
     * converted to ms. d is the time left for each stave after the lead-in, the gaps and the tail.
     * With playTime 60000, 2 staves, a 5 s gap, a 2 s lead-in and a 3 s tail, d = (60000 - 5000 -
     * 2000 - 3000) / 2 = 25000, and the second stave starts at 2000 + 5000 + 25000 = 32000 ms.
     */
    public static void writeSpacedLrc(String filename, int staveCount, float delayMs, float duration, float postDelay, String lrc, double playTime) {

        String comma = ",";
        int currentTime = 0;
        List<String> syncLrc = new ArrayList<>();

        lrc = lrc.replace("\r\n", comma).replace("\n", comma);
        Matcher matcher = LyricPatterns.bracketPauseMatcher(lrc);

        while (matcher.find()) {
            playTime -= Double.parseDouble(matcher.group(1)) * 1000 * staveCount;
            lrc = lrc.replaceFirst("\\[" + matcher.group(1) + "秒\\]", "*" + matcher.group(1) + "秒*");
        }

        Matcher matcherKeepStar = LyricPatterns.enclosedCharMatcher(lrc);
        while (matcherKeepStar.find()) {
            String group = matcherKeepStar.group();
            // Each enclosed match is replaced by its second character, which unwraps the single
            // character inside.
            lrc = lrc.replace(group, group.substring(1, 2));
        }

        delayMs = delayMs * 1000;
        double d = (playTime - (staveCount - 1) * duration * 1000 - delayMs - postDelay * 1000) / staveCount;

        int starIndex = 0;
        while (staveCount - 1 >= 0) {
            staveCount--;
            // Every stave restarts from the top of the text, but currentTime is not reset, so
            // pauses keep accumulating across staves.
            starIndex = 0;
            while (true) {
                int segmentLen = starIndex + segmentLength(lrc, starIndex);
                String lineStr = lrc.substring(starIndex, segmentLen);
                int lineLen = 0;

                Matcher lineMatcher = LyricPatterns.starPauseMatcher(lineStr);
                while (lineMatcher.find()) {
                    double delay = Double.parseDouble(lineMatcher.group(1)) * 1000;
                    currentTime = (int) (currentTime + delay);
                    lineLen += 2;
                    lineStr = lineStr.replaceFirst("\\*" + lineMatcher.group(1) + "秒\\*", "");
                }

                double per = (starIndex - lineLen) / Double.valueOf(lrc.length()) * d + delayMs + currentTime;

                // Segments ending in a comma are stamped at the rounded time, others 50 ms later.
                if (lineStr.endsWith(comma)) {
                    per = Math.round(per);
                } else {
                    per = Math.round(per + 50);
                }

                // A segment that is a single punctuation mark becomes null and is not written.
                lineStr = LrcUtils.stripTrailingPunctuation(lineStr);

                if (lineStr != null)
                    syncLrc.add(String.format("[%s]%s", LrcWriter.formatTimestamp(per), lineStr));

                if ((segmentLen + 1) <= lrc.length()) {
                    starIndex = segmentLen;
                    continue;
                }

                // Moving the lead-in forward by one gap plus one stave makes the next repetition
                // start after this one.
                if (staveCount > 0) {
                    delayMs = (float) (delayMs + (duration * 1000 + d));
                }

                break;
            }
        }

        try (FileWriter fw = new FileWriter(filename);
                BufferedWriter bw = new BufferedWriter(fw)) {

            for (int i = 0; i < syncLrc.size(); i++) {
                fw.write(syncLrc.get(i));
                fw.write("\n");
            }

            bw.close();
            fw.close();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the other writers, time here is assigned per character: d is ed minus total pause
     * time, divided by the count of non-pause characters. With ed 10000, 2000 ms of pauses and 80
     * characters, d = 100, so a 12-character segment moves the clock 1200 ms. Stave i starts at
     * the play delay plus i times (ed + stave interval), and offset is added only to the written
     * stamps.
     */
    public static void writeLrcFile(String filename, long offset, float playDelaySec, float staveIntervalSec, float postDelaySec, String lrc, double playTime, double ed) {
        if (filename == null || filename.isEmpty())
            return;

        final double disblePlayDelay = Math.max(0.0, playDelaySec * 1000.0);
        final double disableStaveInterval = Math.max(0.0, staveIntervalSec * 1000.0);
        final double disableStaveDelay = Math.max(0.0, postDelaySec * 1000.0);

        double staveStartTime = StaveTiming.cutoffTime(playTime, disableStaveDelay);
        int staveCount = StaveTiming.staveCount(ed, playTime, disblePlayDelay, disableStaveInterval, disableStaveDelay);

        String comma = ",";

        double sum = 0;

        lrc = lrc.replace("\r\n", comma).replace("\n", comma);
        // Enclosed characters are unwrapped first, so both the pause count and the text written
        // later see the unwrapped form.
        Matcher matcher = LyricPatterns.bracketPauseMatcher(LyricPatterns.enclosedCharMatcher(lrc).replaceAll("$1"));

        while (matcher.find()) {
            sum += Double.parseDouble(matcher.group(1)) * 1000;
        }

        // replaceAll resets the matcher, so the character count and the star rewrite each work on
        // the whole text.
        int oc = matcher.replaceAll("").length();
        lrc = matcher.replaceAll("*$1秒*");
        double d = Math.max(0, ed - sum) / Math.max(1, oc);
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));

            for (int i = 0; i < staveCount; i++) {
                double per = disblePlayDelay + (i * (ed + disableStaveInterval));
                int starIndex = 0;

                while (true) {
                    if (starIndex >= lrc.length())
                        break;

                    int segmentLen = starIndex + segmentLength(lrc, starIndex);
                    String lineStr = lrc.substring(starIndex, segmentLen);

                    Matcher lineMatcher = LyricPatterns.starPauseMatcher(lineStr);
                    while (lineMatcher.find()) {
                        // Pauses inside a segment delay that segment's own start and stay in per
                        // for the rest of the stave.
                        per += Double.parseDouble(lineMatcher.group(1)) * 1000;
                    }

                    String plainStr = lineMatcher.replaceAll("");
                    String text = LrcUtils.stripTrailingPunctuation(plainStr);
                    // The 50 ms nudge changes only this line's stamp, not the running per.
                    double lineTime = (lineStr.endsWith(comma) ? 0 : 50) + per;

                    // the rest of this stave falls after the cutoff
                    if (lineTime >= staveStartTime)
                        break;

                    // Segments that strip down to null or nothing are not written, but their
                    // characters still advance per.
                    if (text != null && !text.isEmpty()) {
                        long currentMs = Math.max(0L, offset + Math.round(lineTime));
                        bw.write(String.format(Locale.ROOT, "[%02d:%02d.%03d]%s\n", currentMs / 60000L, (currentMs / 1000L) % 60L, currentMs % 1000L, text));
                    }

                    per += (plainStr.length() * d);
                    starIndex = segmentLen;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                // bw is still null if opening the file failed; the exception this throws is
                // swallowed here.
                bw.close();
            } catch (Exception ignored) {
            }
        }
    }
}
