/*
 * Asks the server to send a login code to a phone (10001 SendAuthCode). The server answers with
 * the code, which the login screen then checks against what the user types.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.account.ResponseUtils;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;

public class SmsCodeSender extends BaseRequest {

    public SmsCodeSender(Context context) {
        mContext = context;
    }

    /**
     * onSuccess gets the code; a reply without one is a failure.
     */
    public void sendCode(final ResultCallback callback, String phone) {
        JsonObject param = new JsonObject();
        param.addProperty("phone", phone);
        ApiClient.sendAppRequest(mContext, ApiPath.BASE_API.getPath(), "10001", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String code;
                try {
                    code = ResponseUtils.parseAuthCode(result);
                } catch (IllegalArgumentException e) {
                    callback.onFailed(e.getMessage());
                    return;
                }
                callback.onSuccess(code);
            }

            @Override
            public void onFailed(String code, String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
