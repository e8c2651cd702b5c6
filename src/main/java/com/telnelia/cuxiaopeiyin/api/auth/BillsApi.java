package com.telnelia.cuxiaopeiyin.api.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;

/**
 * Loads the bill list of the signed-in user (1030, GetBills); the reply's "history" becomes Bills.
 */
public class BillsApi {
    private final Context context;

    public interface Callback {
        void onBillsLoaded(Bills bills);

        void onBillsFailed(String reason);
    }

    public BillsApi(Context context) {
        this.context = context;
    }

    public void loadBills(final Callback callback) {
        AuthHelper.request(context, "1030", "", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Bills bills;
                try {
                    bills = new Gson().fromJson(result, Bills.class);
                } catch (RuntimeException e) {
                    bills = null;
                }
                if (bills == null) {
                    callback.onBillsFailed("账单数据异常");
                } else {
                    callback.onBillsLoaded(bills);
                }
            }

            @Override
            public void onFailed(String msg) {
                callback.onBillsFailed(msg);
            }
        });
    }
}
