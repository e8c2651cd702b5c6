/*
 * Sends an account unregister request and reports the outcome through the two-method Callback.
 * unregister packs the four credentials into a JSON object and hands it to
 * AuthHelper.requestWithRetry. The response status then becomes either onSuccess with the server's
 * descinfo or onFailed with a message.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUnregister extends BaseRequest {

    public AccountUnregister(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(String info);

        void onFailed(String info);
    }

    /**
     * Any of type, account, password or openId may be null; Gson leaves null map values out by
     * default, so that key is then absent from the request JSON.
     */
    public void unregister(final Callback callback, String type, String account, String password, String openId) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("authtype", type);
            params.put("authname", account);
            params.put("authpassword", password);
            params.put("authunionid", openId);
            String requestParam = new Gson().toJson(params);
            String functionName = "1037";
            AuthHelper.requestWithRetry(mContext, functionName, requestParam, Integer.MAX_VALUE, new ResultCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // optString with a default turns a missing status into an empty string,
                        // which falls to the generic failure branch instead of throwing.
                        String status = jsonObject.optString("status", "");
                        if (status.equals("0")) {
                            callback.onSuccess(jsonObject.optString("descinfo", ""));
                        } else if (status.equals("100027")) {
                            // Status 100027 gets a fixed permission/upgrade message instead of the
                            // server text.
                            callback.onFailed("请检查权限或升级版本");
                        } else {
                            // Other non-zero statuses pass on descinfo, or a default retry message
                            // when descinfo is absent.
                            callback.onFailed(jsonObject.optString("descinfo", "注销请求失败，请重试"));
                        }
                    } catch (JSONException e) {
                        // Only a body that is not a JSON object can land here, since every field
                        // read uses optString.
                        callback.onFailed("注销响应异常，请重试");
                    }
                }

                @Override
                public void onFailed(String info) {
                    callback.onFailed(info);
                }

                @Override
                public void onFailed(String type, String info) {
                    this.onFailed(info);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or dispatching the request reach the caller as the
            // bare text "Exception".
            callback.onFailed("Exception");
        }
    }
}
