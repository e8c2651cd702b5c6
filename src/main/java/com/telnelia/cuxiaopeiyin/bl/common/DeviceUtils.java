/*
 * Caches the device's Android ID in a static field, reading it from system settings only once the
 * manage-external-storage permission is granted; until then getAndroidId returns null and tries
 * again on each call.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

import android.Manifest;
import android.provider.Settings;
import android.text.TextUtils;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.hjq.permissions.XXPermissions;

public class DeviceUtils {

    private static String androidId;

    public static String getAndroidId() {
        if (TextUtils.isEmpty(androidId) && XXPermissions.isGranted(MyApplication.getInstance(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            androidId = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static boolean permissionGranted;
    public static String deviceIdCache;
}
