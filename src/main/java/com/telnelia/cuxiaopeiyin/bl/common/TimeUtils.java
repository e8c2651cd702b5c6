package com.telnelia.cuxiaopeiyin.bl.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times and dates: play lengths as "mm:ss", Unix seconds as dates, names stamped with the time.
 */
public class TimeUtils {

    /**
     * A length in milliseconds as "mm:ss", e.g. 83500 gives "01:23".
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Unix seconds (a number or its text) in the pattern; "" when it is not a number.
     */
    public static String format(Object seconds, String pattern) {
        try {
            long value = seconds instanceof Number ? ((Number) seconds).longValue() : Long.parseLong(String.valueOf(seconds).trim());
            return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(value * 1000L));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The current time in Unix seconds.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * A time stamp for names, "yyyyMMddHHmmss".
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    /**
     * A new id for a work's files: the time in milliseconds.
     */
    public static String newFileId() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Unix seconds (as text) that lie in the past; an unreadable value counts as expired.
     */
    public static boolean isExpired(String endSeconds) {
        try {
            return Long.parseLong(endSeconds.trim()) <= now();
        } catch (RuntimeException e) {
            return true;
        }
    }
}
