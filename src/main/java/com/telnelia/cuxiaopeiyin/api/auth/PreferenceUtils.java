package com.telnelia.cuxiaopeiyin.api.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;

/**
 * Loads the bill list of the signed-in user (1030, GetBills); the reply's "history" becomes Bills.
 */
public class PreferenceUtils {
    private final Context context;

    public interface Callback {
        void onSuccess3(Bills bills);

        void onFailed3(String reason);
    }

    public PreferenceUtils(Context context) {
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
                    callback.onFailed3("账单数据异常");
                } else {
                    callback.onSuccess3(bills);
                }
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed3(msg);
            }
        });
    }
}
