/*
 * Stand-in for the QQ Open SDK's com.tencent.tauth.Tencent. QQ is not installed here; the app only
 * tells the SDK that the user agreed to the privacy policy.
 */
package com.tencent.tauth;

public class Tencent {

    private static boolean sPermissionGranted;

    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }
}
