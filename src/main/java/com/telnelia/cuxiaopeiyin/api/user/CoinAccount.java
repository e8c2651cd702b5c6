package com.telnelia.cuxiaopeiyin.api.user;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

/**
 * The coin wallet of the signed-in account as last known on this device: the balance and the
 * coins spent offline that the server has not booked yet.
 */
public class CoinAccount {
    private static CoinAccount instance;
    private final Context context;

    private CoinAccount(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CoinAccount getInstance(Context context) {
        if (instance == null) {
            instance = new CoinAccount(context);
        }
        return instance;
    }

    public int getCoinCount() {
        return (Integer) SharedPrefs.get(context, "coin_count", 0);
    }

    public void setCoinCount(int count) {
        SharedPrefs.put(context, "coin_count", count);
    }

    public void setPendingCount(int count) {
        SharedPrefs.put(context, "coin_pending", count);
    }
}
