/*
 * Stand-in for Umeng common's com.umeng.commonsdk.UMConfigure: records that the SDK was set up and
 * sends nothing out. No OAID is available here (no MSA library), so getOaid answers an empty one.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile boolean sInitialized;

    private static volatile boolean sPolicyGranted;

    public static void preInit(Context context, String appkey, String channel) {
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        sPolicyGranted = granted;
    }

    /**
     * Takes effect only after the user granted the privacy policy, as with the SDK.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        if (sPolicyGranted) {
            sInitialized = true;
        }
    }

    public static boolean getInitStatus() {
        return sInitialized;
    }

    public static void getOaid(Context context, OnGetOaidListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onGetOaid(""));
        }
    }
}
