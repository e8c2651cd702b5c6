/*
 * Holds two static string helpers for the TTS screen. One turns a stored path into a usable form
 * by stripping a prefix ending in ';' from non-absolute values. The other decides whether a dated
 * http(s) URL is more than 180 days old. Both return a plain value for null input instead of
 * throwing.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UrlUtils {
    private static final Pattern datePattern = Pattern.compile("/([0-9]{4}/[0-9]{2}/[0-9]{2})/");

    static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // The value is trimmed first, so "  abc;def " becomes "def". A value with no ';' is
        // returned whole, because indexOf gives -1 and substring(0) keeps everything.
        String value = path.trim();
        // Unix-style paths and Windows drive paths such as C:\x are returned untouched.
        if (value.startsWith("/") || value.matches("^[A-Za-z]:[\\\\/].*")) {
            return value;
        }
        // Non-absolute values may carry a prefix ending in ';'; keep only what follows it.
        return value.substring(value.indexOf(';') + 1).trim();
    }

    // An http(s) URL whose path holds a yyyy/MM/dd date more than 180 days before currentTimeMs counts as expired.
    static boolean isUrlExpired(String value, long currentTimeMs) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return false;
            }
            Matcher matcher = datePattern.matcher(uri.getPath());
            if (!matcher.find()) {
                return false;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT);
            // Non-lenient parsing makes an impossible date such as 2020/13/40 throw, and the catch
            // turns that into false.
            format.setLenient(false);
            Date urlDate = format.parse(matcher.group(1));
            // Integer division counts only whole days: a URL dated 2020/01/01 becomes expired once
            // 181 full days have passed. A future date gives a negative difference and stays
            // unexpired. The date is parsed in the default time zone.
            return urlDate != null && (currentTimeMs - urlDate.getTime()) / 86400000L > 180L;
        } catch (ParseException | URISyntaxException e) {
            return false;
        }
    }
}
