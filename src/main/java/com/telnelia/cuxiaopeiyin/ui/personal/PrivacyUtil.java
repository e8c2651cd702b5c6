package com.telnelia.cuxiaopeiyin.ui.personal;

/**
 * Whether the user has agreed to the privacy statement in this process; SplashActivity sets it
 * once consent is given or found stored.
 */
public class PrivacyUtil {
    public static boolean isAgreePrivacy = false;
}
