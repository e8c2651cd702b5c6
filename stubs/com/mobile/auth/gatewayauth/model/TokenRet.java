/*
 * Stand-in for the Aliyun number-auth SDK's com.mobile.auth.gatewayauth.model.TokenRet: the JSON a
 * TokenResultListener receives.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {

    private String code;

    private String msg;

    private String token;

    /**
     * Throws IllegalArgumentException (a RuntimeException) when the text is not JSON.
     */
    public static TokenRet fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            TokenRet ret = new TokenRet();
            ret.code = object.optString("code", null);
            ret.msg = object.optString("msg", null);
            ret.token = object.optString("token", null);
            return ret;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
