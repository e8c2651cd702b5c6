package com.telnelia.cuxiaopeiyin.ui.personal;

/**
 * Preference keys under which successful logins are counted, one per way of logging in.
 */
public class LoginSource {
    /**
     * Third-party and account logins (LoginManager.login).
     */
    public static final String DEFAULT_GUEST_ID = "login_count_default";
    /**
     * Phone number + SMS code logins (LoginManager.loginBySms).
     */
    public static final String SMS_GUEST_ID = "login_count_sms";
}
