package com.telnelia.cuxiaopeiyin.api.charge;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.member.pay.PayManager;

/**
 * Whether paid synthesis can be used: the account's rights have been fetched from the server.
 */
public class ChargeManager {
    private final Context context;

    private ChargeManager(Context context) {
        this.context = context;
    }

    public static ChargeManager isChargeEnabled(Context context) {
        return new ChargeManager(context);
    }

    public boolean isChargeAllowed() {
        return PayManager.getInstance(context).getCurrentUser() != null;
    }
}
