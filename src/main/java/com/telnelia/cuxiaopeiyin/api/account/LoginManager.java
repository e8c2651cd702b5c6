/*
 * Runs logins through LoginApi and, on success, updates shared state before telling the caller.
 * login and loginBySms differ only in the arguments they pass to doLogin and in the preference key
 * that holds the success count. Success stores the count, calls getUserInfo, posts a "refresh"
 * event and then calls LoginCallback.onSuccess; failure only forwards the message.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.auth.LoginApi;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ParamInfo;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.personal.LoginSource;
import com.hwangjr.rxbus.RxBus;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

public final class LoginManager {
    private final Context context;

    private LoginManager(Context context) {
        this.context = context;
    }

    public static LoginManager create(Context context) {
        return new LoginManager(context);
    }

    private void doLogin(String mobile, String smsCode, String userName, String nickName,
                         String sex, String avatar, String mobile1, String guestId, LoginCallback callback) {
        LoginApi weishouquan = new LoginApi(context);
        // The arguments after the callback are positional, so their order must match the
        // parameters of LoginApi.login.
        weishouquan.login(new LoginApi.LoginCallback() {
            @Override
            public void onSuccess(String response) {
                // Count the logins stored under this key.
                int count = (int) SharedPrefs.get(context, guestId, 0);
                SharedPrefs.put(context, guestId, count + 1);
                PayManager.getInstance(context).payWithReporter("", null);
                // The count and the refresh event come before callback.onSuccess, so the caller
                // sees them already applied.
                RxBus.get().post("refresh", new BusEvent("login"));
                callback.onSuccess();
            }

            @Override
            public void onFailed(String msg) {
                // Failure skips the count, the getUserInfo call and the refresh event.
                callback.onFailed(msg);
            }
        }, mobile, smsCode, userName, nickName, sex, avatar, mobile1);
    }

    public void login(ParamInfo paramInfo, LoginCallback callback) {
        doLogin(paramInfo.authtype, paramInfo.authname, paramInfo.authpassword,
                paramInfo.name, paramInfo.sex, paramInfo.photo, paramInfo.authunionid,
                LoginSource.DEFAULT_GUEST_ID, callback);
    }

    public void loginBySms(String mobile, LoginCallback callback) {
        // "SMS" goes first and the mobile fills the second, fourth and seventh slots; the other
        // slots get empty strings.
        doLogin("SMS", mobile, "", mobile, "", "", mobile,
                LoginSource.SMS_GUEST_ID, callback);
    }

    public interface LoginCallback {
        void onSuccess();

        void onFailed(String errorMessage);
    }
}
