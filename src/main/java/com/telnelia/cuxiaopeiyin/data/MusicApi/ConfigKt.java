package com.telnelia.cuxiaopeiyin.data.MusicApi;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

/**
 * Start-up configuration: loads the server settings kept from the last run, so they are known
 * before the first refresh.
 */
public final class ConfigKt {
    public static final ConfigKt INSTANCE = new ConfigKt();

    private ConfigKt() {
    }

    public void init(Context context) {
        RemoteConfig.getInstance(context);
    }
}
