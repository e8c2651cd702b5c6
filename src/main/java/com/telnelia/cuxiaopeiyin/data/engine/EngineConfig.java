package com.telnelia.cuxiaopeiyin.data.engine;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

/**
 * Which synthesis engine starts with the app: enabled means one is prepared at start; mode 1 is
 * the cloud engine.
 */
public class EngineConfig {
    private static EngineConfig instance;
    private final Context context;

    private EngineConfig(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized EngineConfig getInstance(Context context) {
        if (instance == null) {
            instance = new EngineConfig(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return (Boolean) SharedPrefs.get(context, "engine_enabled", true);
    }

    public int getMode() {
        return (Integer) SharedPrefs.get(context, "engine_mode", 1);
    }
}
