/*
 * Stand-in for the vendor JNI library's com.mingyang.jni.curl.utils.CryptographicUtils: the native
 * side keeps the app info, device id and user id for signing requests; here they are held in
 * memory, shared by every instance as the native state is.
 */
package com.mingyang.jni.curl.utils;

import android.content.Context;

public class CryptographicUtils {

    private static volatile String[] sAppInfo = new String[4];

    private static volatile String sDeviceId = "";

    private static volatile String sUserId = "";

    public void initAppinfo(String appInfo1, String appInfo2, String appInfo3, String appInfo4, Context context) {
        sAppInfo = new String[]{appInfo1, appInfo2, appInfo3, appInfo4};
    }

    public void setDeviceId(String deviceId) {
        sDeviceId = deviceId == null ? "" : deviceId;
    }

    public void setUserId(String userId) {
        sUserId = userId == null ? "" : userId;
    }
}
