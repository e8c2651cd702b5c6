/*
 * Helpers for the pieces that the lyric wrappers cut a text into.
 */
package app.text.util;

public class SegmentTools {

    // the piece without the spaces it was cut at
    public static String processSegment(String segment) {
        return segment == null ? null : segment.trim();
    }
}
