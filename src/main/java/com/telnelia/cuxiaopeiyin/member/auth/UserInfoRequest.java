package com.telnelia.cuxiaopeiyin.member.auth;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

import org.json.JSONObject;

/**
 * Books a coin spend on the server (gateway command "consumeCoins") and hands back the balance
 * the server holds afterwards, so PayManager can show the latest count.
 */
public class UserInfoRequest {
    private final Context context;

    public interface FetchCallback {
        /**
         * @param response the coin balance after the spend, as a decimal string
         */
        void onSuccess(String response);

        void onFailed(String msg);
    }

    public UserInfoRequest(Context context) {
        this.context = context;
    }

    public void requestUserInfo(final FetchCallback callback, String consumecoins, String descinfo, String consumetype) {
        JsonObject param = new JsonObject();
        param.addProperty("consumecoins", consumecoins);
        param.addProperty("descinfo", descinfo);
        param.addProperty("consumetype", consumetype);
        AuthHelper.request(context, "consumeCoins", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String coins = "";
                try {
                    coins = new JSONObject(result).optString("coins");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A reply without a numeric balance counts as a failure, so the caller falls back
                // to its local bookkeeping.
                if (TextUtils.isEmpty(coins) || !TextUtils.isDigitsOnly(coins)) {
                    callback.onFailed("余额信息异常");
                    return;
                }
                callback.onSuccess(coins);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
