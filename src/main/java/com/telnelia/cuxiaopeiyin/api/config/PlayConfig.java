package com.telnelia.cuxiaopeiyin.api.config;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.data.account.AccountManager;

/**
 * How played-back downloads are kept: as plain MP3 for members, else in the app's own format.
 */
public class PlayConfig {
    private static PlayConfig instance;
    private final Context context;

    private PlayConfig(Context context) {
        this.context = context;
    }

    public static synchronized PlayConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PlayConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * True when the download is kept as MP3.
     */
    public boolean isPlaying() {
        return AccountManager.get(context).canExportMp3();
    }
}
