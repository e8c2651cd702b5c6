package com.telnelia.cuxiaopeiyin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;

import java.security.MessageDigest;

/**
 * Collects what the requests tell the server about this device: a user-agent style description,
 * the SHA-1 of the signing certificate, the version name and the device id.
 */
public class DeviceInfoCollector {
    private static DeviceInfoCollector instance;

    public String deviceInfo = "";
    public String signature = "";
    public String versionName = "";
    public String deviceId = "";

    public static synchronized DeviceInfoCollector getInstance() {
        if (instance == null) {
            instance = new DeviceInfoCollector();
        }
        return instance;
    }

    public void collectDeviceInfo() {
        Context context = MyApplication.getContext();
        deviceInfo = "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL
                + "; SDK " + Build.VERSION.SDK_INT;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            versionName = info.versionName == null ? "" : info.versionName;
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                signature = hex.toString();
            }
        } catch (Exception e) {
            // Left empty: the requests fall back to their defaults.
        }
        deviceId = CommonUtils.getDeviceId(context);
    }
}
