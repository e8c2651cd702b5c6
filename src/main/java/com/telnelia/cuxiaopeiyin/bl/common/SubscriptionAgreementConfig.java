package com.telnelia.cuxiaopeiyin.bl.common;

/**
 * The auto-renew subscription agreement page, and whether storage access was granted at start.
 */
public class SubscriptionAgreementConfig {
    /** Address of the subscription service agreement. */
    public static String secretUrl = "http://www.app.example/newapp/default/#/pages/agreement/subscribe?app=texttospeech";
    /** False when the splash screen found no all-files access. */
    public static boolean permissionsOk = true;
}
