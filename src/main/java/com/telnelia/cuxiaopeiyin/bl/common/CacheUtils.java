package com.telnelia.cuxiaopeiyin.bl.common;

import android.content.Context;

/**
 * The encrypted form of a JSON cache file; CommonUtils.readCacheFile(path, key) reads it back.
 */
public class CacheUtils {

    public static String wrap(String json, String key) {
        return CipherUtils.encrypt(json, key);
    }

    /**
     * Empties the helper cache folder; the coin spending cache stays for its replay.
     */
    public static void clear(Context context) {
        FileUtils.clearDir(AppPaths.getCacheDir());
    }
}
