/*
 * Gates a member payment on the account: before paying, a visitor that the login settings require
 * to sign in is sent to the login page; after a payment, a visitor that still needs binding is
 * asked to bind, so what was bought stays with a real account. Both go through LoginManager2.
 */
package com.telnelia.cuxiaopeiyin.member.security;

import android.app.Activity;

import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;

public final class PayGuard {

    private static final PayGuard instance = new PayGuard();

    private PayGuard() {
    }

    public static PayGuard getInstance() {
        return instance;
    }

    /**
     * @return true when the login page was opened, so the payment must not start
     */
    public boolean intercept(Activity activity) {
        return LoginManager2.getInstance().requireLogin(activity);
    }

    public void afterPayment(Activity activity) {
        LoginManager2.getInstance().promptLogin(activity);
    }
}
