/*
 * Packs the login type, name and password into one JSON object and sends it as the "register"
 * command. The raw reply or failure message is passed straight to RegisterCallback without being
 * parsed.
 */
package com.telnelia.cuxiaopeiyin.data.MusicApi;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Registers an account with a login type, name and password (gateway command "register").
 */
public class UserRegistrar {
    private final Context context;

    public interface RegisterCallback {
        void onFailed(String msg);

        void onSuccess(String msg);
    }

    public UserRegistrar(Context context) {
        this.context = context;
    }

    public void register(final RegisterCallback callback, String authType, String authName, String password) {
        JsonObject param = new JsonObject();
        param.addProperty("authtype", authType);
        param.addProperty("authname", authName);
        param.addProperty("authpassword", password);
        AuthHelper.request(context, "register", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The unparsed server reply is what the caller receives as its success message.
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
