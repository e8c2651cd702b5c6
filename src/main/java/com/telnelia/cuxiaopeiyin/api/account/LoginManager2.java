/*
 * Runs a single shared guest login and fans its result out to every caller waiting on it. doLogin
 * queues each callback and sends at most one request at a time. The response is written into
 * UserInfo, then notifyFailure drains the queue with an empty string for success or a message for
 * failure. The Activity entry points check a config flag and the user's state, then go through
 * showLoginPage, which records each Activity in pendingActivities so it is queued once until
 * handleLoginResult runs. Nothing here synchronizes the three instance fields.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import android.app.Activity;
import android.content.Context;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.usercenter.OtherLoginActivity;
import com.google.gson.JsonObject;
import com.hwangjr.rxbus.RxBus;
import com.mingyang.jni.curl.utils.CryptographicUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Login state manager with callback queue.
 * Tracks in-flight login requests and notifies all pending callbacks on completion.
 */
public final class LoginManager2 {

    /**
     * Receives the final message for one queued caller: empty means the login succeeded or the
     * user was already logged in, anything else is text to show.
     */
    private interface LoginCallback {
        void onFailure(String errorMessage);
    }

    /**
     * True from sending the request until notifyFailure runs; while it is set, new callers only
     * join the queue.
     */
    private boolean inFlight;
    private final List<LoginCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Activities whose result is still pending, so repeated requests from one Activity queue only
     * one callback.
     */
    private final Set<Activity> pendingActivities = new HashSet<>();
    private static final LoginManager2 INSTANCE = new LoginManager2();

    private LoginManager2() {
    }

    /**
     * Notify all pending callbacks with the result message (empty on success)
     * and reset the in-flight state.
     */
    private void notifyFailure(String errorMessage) {
        inFlight = false;
        // Snapshot and clear before calling out. inFlight is already false, so a callback that
        // calls doLogin again starts a new queue and request instead of changing the list being
        // iterated.
        List<LoginCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (LoginCallback callback : callbacks) {
            callback.onFailure(errorMessage);
        }
    }

    public static LoginManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * Execute login against API 10008 (guest login).
     * If the user is already logged in, the callback is invoked at once with an empty message.
     */
    private void doLogin(LoginCallback callback) {
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo.isLoggedIn()) {
            // The callback is not queued here, so no request is sent and inFlight is left
            // unchanged.
            if (callback != null) callback.onFailure("");
            return;
        }

        if (callback != null) {
            pendingCallbacks.add(callback);
        }

        // Example: two Activities call showLoginPage back to back. The first sets inFlight and
        // sends; the second only adds its callback, and one response notifies both.
        if (inFlight) return;
        inFlight = true;

        Context context = MyApplication.getAppContext();
        // Snapshot of the request signature, compared after the response to detect a login state
        // change made elsewhere while the request ran.
        String signatureBeforeLogin = RequestSigner.buildSignature(context);

        ApiClient.sendRequestWithVersion(
                context,
                ApiPath.BASE_API.getPath(),
                "10008",
                "{}",
                "10.0",
                new ResultCallback() {
                    @Override
                    public void onFailed(String code, String errorMessage) {
                        notifyFailure(errorMessage);
                    }

                    @Override
                    public void onSuccess(String content) {
                        // The login state changed while the request was running
                        String signatureAfterLogin = RequestSigner.buildSignature(context);
                        // If the state changed, the response is discarded. This reports success
                        // when someone else has already logged in, and a retry message otherwise.
                        if (!signatureBeforeLogin.equals(signatureAfterLogin)) {
                            String msg = UserInfo.getInstance().isLoggedIn()
                                    ? ""
                                    : "登录状态已变化，请重试";
                            notifyFailure(msg);
                            return;
                        }

                        try {
                            JsonObject data = LoginUtils.toUserProfile(content);
                            String guestId = LoginUtils.normalize(ResponseUtils.getStringField(data, "guestid"));
                            // This exception and any parse failure from the calls above are caught
                            // below and turned into one generic failure message, so nothing is
                            // saved.
                            if (guestId.isEmpty()) {
                                throw new IllegalArgumentException("Missing guest ID");
                            }
                            UserInfo info = UserInfo.getInstance();
                            info.guestId = guestId;
                            // userId and sessionId are static on UserInfo, while the other fields
                            // belong to the singleton instance.
                            UserInfo.userId = LoginUtils.getUserId(data);
                            UserInfo.sid = ResponseUtils.getStringField(data, "sid");
                            info.userApiLogin = true;
                            info.userCode = ResponseUtils.getStringField(data, "usercode");
                            info.name = "游客" + guestId;
                            info.photo = ResponseUtils.getStringField(data, "photo");
                            info.deviceId = CommonUtils.getDeviceId(context);
                            new CryptographicUtils().setUserId(UserInfo.userId);
                            // Saved only after every field is set, so a partial profile is never
                            // persisted.
                            info.save();
                        } catch (RuntimeException error) {
                            notifyFailure("游客登录失败，请稍后重试");
                            return;
                        }

                        // Runs only after a successful save: it syncs payment state, posts a
                        // refresh event for user info, then reports success to all waiters.
                        PayManager.getInstance(context).payWithReporter("", null);
                        RxBus.get().post("refresh", new BusEvent("userinfo"));
                        notifyFailure("");
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        ResultCallback.super.onFailed(errorMessage);
                    }
                });
    }

    /**
     * Handle the login result for an Activity: show the error message, or open
     * the bind page when a re-login is needed.
     */
    private void handleLoginResult(Activity activity, boolean bindVisitor, String errorMessage) {
        // Removed first, even when the Activity is finishing, so the same Activity can request
        // login again later.
        pendingActivities.remove(activity);
        if (activity.isFinishing() || activity.isDestroyed()) return;

        if (!errorMessage.isEmpty()) {
            ToastUtils.show(activity, errorMessage);
        } else if (UserInfo.getInstance().needsGuestBind()) {
            OtherLoginActivity.startVisitorBind(activity, bindVisitor);
        }
    }

    /**
     * Public entry point — execute guest login with no callback.
     */
    public void startLogin() {
        // With no callback nothing is notified; an already logged-in user returns at once and no
        // request is sent.
        doLogin(null);
    }

    /**
     * Open the login page when the bind-vivo setting is on and the user
     * is not logged in or needs to re-login.
     *
     * @return true if the login page was requested
     */
    public boolean requireLogin(Activity activity) {
        RemoteConfig settings = RemoteConfig.getInstance(activity);
        UserInfo userInfo = UserInfo.getInstance();

        // Example: with the setting on and a logged-in user who does not need re-login, this
        // returns false and nothing opens.
        if (settings.isBindVivo() && (!userInfo.isLoggedIn() || userInfo.needsGuestBind())) {
            showLoginPage(activity, true);
            return true;
        }
        return false;
    }

    /**
     * Open the login page when the Huawei bind-visitor setting is on and the user
     * is not logged in or needs to re-login.
     *
     * @return true if the login page was requested
     */
    public boolean requireLoginOrRedirect(Activity activity) {
        RemoteConfig settings = RemoteConfig.getInstance(activity);
        UserInfo userInfo = UserInfo.getInstance();

        if (settings.isHuaweiBindVisitor() && (!userInfo.isLoggedIn() || userInfo.needsGuestBind())) {
            showLoginPage(activity, true);
            return true;
        }
        return false;
    }

    /**
     * Start guest login for the Activity (once per pending Activity) and handle the result.
     */
    public void showLoginPage(Activity activity, boolean bindVisitor) {
        // add runs last and returns false for an Activity already pending, so it is recorded only
        // when every other check passes. OtherLoginActivity is excluded so the bind page never
        // starts a login for itself.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || activity instanceof OtherLoginActivity
                || !pendingActivities.add(activity)) {
            return;
        }
        doLogin(errorMessage -> handleLoginResult(activity, bindVisitor, errorMessage));
    }

    /**
     * Open the login page when the coupon setting is on and a re-login is needed.
     */
    public void promptLogin(Activity activity) {
        // Unlike the other entry points, this does not check isLoggedIn; it needs only the coupon
        // time flag and needsRelogin.
        if (RemoteConfig.getInstance(activity).getCouponTime()
                && UserInfo.getInstance().needsGuestBind()) {
            showLoginPage(activity, true);
        }
    }
}
