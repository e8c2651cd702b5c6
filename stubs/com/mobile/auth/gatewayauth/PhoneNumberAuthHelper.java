/*
 * Stand-in for the Aliyun number-auth SDK's com.mobile.auth.gatewayauth.PhoneNumberAuthHelper:
 * one-key sign-in needs a SIM and a carrier, which are not available here, so getLoginToken answers
 * onTokenFailed with code 600007 (no SIM card) on the main thread.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {

    private static PhoneNumberAuthHelper sInstance;

    private final PnsReporter reporter = new PnsReporter();

    private TokenResultListener listener;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper();
        }
        sInstance.listener = listener;
        return sInstance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    /**
     * Ignores the key, though the SDK needs it set before asking for a token.
     */
    public void setAuthSDKInfo(String secretInfo) {
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
    }

    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    /**
     * The timeout is ignored here, while the SDK uses it to bound its token request.
     */
    public void getLoginToken(Context context, int timeout) {
        String json;
        try {
            json = new JSONObject().put("code", "600007").put("msg", "No SIM card detected").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            TokenResultListener listener = this.listener;
            if (listener != null) {
                listener.onTokenFailed(json);
            }
        });
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }
}
