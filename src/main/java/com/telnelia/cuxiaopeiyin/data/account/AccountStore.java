package com.telnelia.cuxiaopeiyin.data.account;


import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

import java.util.ArrayList;

/**
 * The ids of the items the account owns, kept on this device as one "|"-joined preference. The
 * profile falls back to them when its own list of music ids is empty.
 */
public class AccountStore {
    private static AccountStore instance;
    private final Context context;

    private AccountStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context);
        }
        return instance;
    }

    public ArrayList<AccountItem> getAccountList() {
        ArrayList<AccountItem> items = new ArrayList<>();
        String saved = (String) SharedPrefs.get(context, "account_ids", "");
        for (String id : saved.split("\\|")) {
            if (!id.isEmpty()) {
                items.add(new AccountItem(id));
            }
        }
        return items;
    }
}
