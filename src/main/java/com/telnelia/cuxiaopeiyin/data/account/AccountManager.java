package com.telnelia.cuxiaopeiyin.data.account;

import android.content.Context;

import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.member.pay.VipInfo;

/**
 * The signed-in account's side of the saved works: each saved work is synced to the server
 * (command "syncRecord"); a work whose sync fails is remembered as pending until the next sign-out.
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

    public void syncRecord(final WorkRecord record) {
        final String recordId = record.fileId;
        AuthHelper.request(context, "syncRecord", new Gson().toJson(record), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailed(String msg) {
                String pending = (String) SharedPrefs.get(context, "pending_sync", "");
                SharedPrefs.put(context, "pending_sync", pending.isEmpty() ? recordId : pending + "|" + recordId);
            }
        });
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
