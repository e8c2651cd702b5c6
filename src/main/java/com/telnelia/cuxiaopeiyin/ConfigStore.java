package com.telnelia.cuxiaopeiyin;

import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;

/**
 * The app id and distribution channel handed to the native library and to analytics.
 */
public class ConfigStore {
    private static ConfigStore instance;

    public String appId = "YOUR_APP_ID";
    public String channel = "baidu";

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /**
     * Takes the channel the app was built for; an empty one keeps the default.
     */
    public void init() {
        String buildChannel = CommonUtils.getChannel();
        if (buildChannel != null && !buildChannel.isEmpty()) {
            channel = buildChannel;
        }
    }
}
