/*
 * Sends command 1051 with empty parameters and passes the raw reply, or the failure message, to
 * InviteCallback without changing it. The caller is left to parse the reply.
 */
package com.telnelia.cuxiaopeiyin.data.api;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Loads who invited the user (1051, GetInviterList); the reply holds them under "invitor".
 */
public class InviteApi {
    private final Context context;

    public interface InviteCallback {
        void onSuccess(String response);

        void onFailed(String message);
    }

    public InviteApi(Context context) {
        this.context = context;
    }

    public void load(final InviteCallback callback) {
        AuthHelper.request(context, "1051", "", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The reply is handed over as received; no field is checked here.
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
