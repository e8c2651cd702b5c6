package com.telnelia.cuxiaopeiyin.data.charge;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;

/**
 * Pays for exporting a work with coins. A free export, or one that costs nothing, goes on at
 * once; otherwise the coins are spent first (online, or booked for later when offline) and the
 * export goes on when that is done. Too few coins stop it.
 */
public class CoinManager {
    public static final String PAY_TYPE_COIN = "coin";
    public static final String PAY_TYPE_FREE = "free";

    private static CoinManager instance;
    private final Context context;

    private CoinManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CoinManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoinManager(context);
        }
        return instance;
    }

    public int getCoins() {
        return CoinAccount.getInstance(context).getCoinCount();
    }

    /**
     * count is the price in coins, description the title of the spending.
     */
    public void export(WorkRecord record, int count, String description, String payType, final ConfirmDialog.Listener listener) {
        if (PAY_TYPE_FREE.equals(payType) || count <= 0) {
            listener.onConfirm();
            return;
        }
        if (getCoins() < count) {
            ToastUtils.show(context, "金币不足，请先充值");
            listener.onCancel();
            return;
        }
        PayManager.getInstance(context).refreshCoinAccount(new PayManager.RefreshListener() {
            @Override
            public void onSuccess() {
                record.charged = true;
                record.paidCoins = count;
                listener.onConfirm();
            }

            @Override
            public void onFailed() {
                listener.onCancel();
            }
        }, String.valueOf(count), description, payType);
    }
}
