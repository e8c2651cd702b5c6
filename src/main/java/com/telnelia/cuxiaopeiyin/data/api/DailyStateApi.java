package com.telnelia.cuxiaopeiyin.data.api;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Reports the first start of the day (gateway command "dailyState"); the callback hears whether
 * the server took it.
 */
public class DailyStateApi {
    private final Context context;

    public interface StateCallback {
        void onSuccess(String s);

        void onFailed(String s);
    }

    public DailyStateApi(Context context) {
        this.context = context;
    }

    public void query(final StateCallback callback) {
        AuthHelper.request(context, "dailyState", "", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
