package com.telnelia.cuxiaopeiyin.bl.common;

import android.util.Log;

/**
 * The app's logger over android.util.Log. init sets the default tag and whether debug lines are
 * written; errors are always written.
 */
public class Logger {
    private static String defaultTag = "KLog";
    private static boolean debug = true;

    public static void init(boolean isDebug, String tag) {
        debug = isDebug;
        if (tag != null && !tag.isEmpty()) {
            defaultTag = tag;
        }
    }

    public static void d(String msg) {
        d(defaultTag, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(defaultTag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        Log.e(defaultTag, String.valueOf(throwable), throwable);
    }
}
