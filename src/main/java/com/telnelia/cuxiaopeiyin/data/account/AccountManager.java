package com.telnelia.cuxiaopeiyin.data.account;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.member.pay.VipInfo;

/**
 * The signed-in account's side of the saved works: pending work syncs are dropped at sign-out.
 * Members export plain MP3; others get the app's own audio format.
 */
public class AccountManager {
    private static AccountManager instance;
    private final Context context;

    private AccountManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AccountManager get(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    public boolean canExportMp3() {
        VipInfo vipInfo = PayManager.getInstance(context).getCurrentUser();
        return vipInfo != null && vipInfo.isVip();
    }

    /**
     * Pending syncs belong to the account that signed out.
     */
    public void onSignOut() {
        SharedPrefs.remove(context, "pending_sync");
    }
}
