package com.telnelia.cuxiaopeiyin.core.payhelper;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;

/**
 * Binds the user to the inviter they picked (1052, BindUser) and then refreshes the account's
 * rights, which the binding may change.
 */
public class Sender {
    private static Sender instance;
    private final Context context;

    private Sender(Context context) {
        this.context = context;
    }

    public static synchronized Sender getInstance(Context context) {
        if (instance == null) {
            instance = new Sender(context);
        }
        return instance;
    }

    /**
     * Sends the binding to the inviter with that user id.
     */
    public static Sender getInstance(Context context, String inviterId) {
        Sender sender = getInstance(context);
        JsonObject param = new JsonObject();
        param.addProperty("bindUserid", inviterId == null ? "" : inviterId);
        AuthHelper.request(context, "1052", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
            }
        });
        return sender;
    }

    public void post(String section, PayManager.ResultReporter reporter) {
        PayManager.getInstance(context).payWithReporter(section, reporter);
    }
}
