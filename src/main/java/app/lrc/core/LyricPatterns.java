/*
 * The pause markers of a lyric text. Typed text marks a pause as "[N秒]"; the LRC writers rewrite
 * it as "*N秒*" before they cut the text into segments. Group 1 of both pause matchers is the
 * number of seconds. A single character wrapped in bars, as in the "|&|" joiner of dialogue
 * lines, is matched with the character as group 1.
 */
package app.lrc.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricPatterns {
    private static final Pattern BRACKET_PAUSE = Pattern.compile("\\[(\\d+(?:\\.\\d+)?)秒\\]");
    private static final Pattern STAR_PAUSE = Pattern.compile("\\*(\\d+(?:\\.\\d+)?)秒\\*");
    private static final Pattern ENCLOSED_CHAR = Pattern.compile("\\|(.)\\|");

    public static Matcher bracketPauseMatcher(String text) {
        return BRACKET_PAUSE.matcher(text);
    }

    public static Matcher starPauseMatcher(String text) {
        return STAR_PAUSE.matcher(text);
    }

    public static Matcher enclosedCharMatcher(String text) {
        return ENCLOSED_CHAR.matcher(text);
    }
}
