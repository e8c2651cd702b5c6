/*
 * Sends a command request and turns its JSON status into either success or a failure reported
 * through a ResultCallback, showing dialogs along the way. A command that ApiCommand knows is run
 * locally; otherwise an HTTP request is sent, and transport failures retry by calling the same
 * method again with a higher count. Certain non-zero statuses raise login, charge, upgrade or
 * points dialogs before the failure is passed to the callback. synthesize applies the same kind
 * of mapping to TtsSynthesizer failures, turning known error messages into the status codes used
 * here. request is the entry point and always starts the retry count at zero.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.api.points.ApiCommand;
import com.telnelia.cuxiaopeiyin.api.points.TtsSynthesizer;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.member.pay.PointsErrorCheck;
import com.telnelia.cuxiaopeiyin.member.pay.ResultCodeChecker;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.dialog.PointsInsufficientDialog;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.PreLoginActivity;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthHelper {

    // 在当前的 FragmentActivity 上弹出提示对话框
    public static void showPromptDialog(final Context context) {
        // The given context is used only if it is an Activity and AppUtils accepts it as valid;
        // otherwise the app's current activity is used, which may be null.
        final Activity activity;
        if (context instanceof Activity && CommonUtils.isValidContext(context)) {
            activity = (Activity) context;
        } else {
            activity = MyApplication.getInstance().getCurrentActivity();
        }
        // A null or non-Fragment activity fails this check, so the call does nothing.
        // runOnUiThread lets this be called from any thread, including the network callbacks
        // below.
        if (activity instanceof FragmentActivity) {
            activity.runOnUiThread(() -> PointsInsufficientDialog.showPointsDialog((FragmentActivity) activity));
        }
    }


    //最多重试5次
    private static int maxRetryCount = 5;

    /**
     * Retries are counted by the retryCount argument rather than by shared state, so concurrent
     * requests never affect each other's count. Starting from 0, a failure at counts 0 to 4
     * triggers another attempt, and the attempt at count 5 reports its failure: up to six attempts
     * in all.
     */
    public static void requestWithRetry(final Context appContext, final String commandId,
                                        final String params, final int retryCount, final ResultCallback callback) {
        // A command resolved by ApiCommand is executed directly. It skips the network check, the
        // status parsing below and the retry logic, and it owns calling the callback.
        ApiCommand command = ApiCommand.fromId(commandId);
        if (command != null) {
            command.execute(appContext, params, callback);
        } else if (CommonUtils.isNetworkAvailable(appContext)) {
            // The request takes its host from HttpClient.INSTANCE for this context and uses an
            // empty path. The command id and params identify the call, with params passed through
            // setVersion.
            HttpClient.Request drain = new HttpClient.Request();
            drain.setHost(HttpClient.INSTANCE.getHost(appContext));
            drain.setPath("");
            drain.setCommandId(commandId);
            drain.setVersion(params);
            drain.send(1, new HttpClient.Listener() {

                @Override
                public void progress(float p1) {

                }

                @Override
                public void success(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // A missing status, an empty status and "0" all count as success, and the
                        // raw response string is passed on rather than the parsed object.
                        String status = (String) result.opt("status");
                        if (status == null) {
                            callback.onSuccess(response);
                        } else {
                            if (TextUtils.isEmpty(status)) {
                                callback.onSuccess(response);
                            } else if ("0".equals(status)) {
                                callback.onSuccess(response);
                            } else {

                                // For these command ids, status 100027 shows a toast instead of
                                // the upgrade dialog, and statuses 100047 and 100048 show no login
                                // dialog. All other handling is the same.
                                boolean isMainApi = "1076".equals(commandId)
                                        || "1101".equals(commandId)
                                        || "1102".equals(commandId)
                                        || "1024".equals(commandId)
                                        || "1025".equals(commandId)
                                        || "1026".equals(commandId)
                                        || "1027".equals(commandId)
                                        || "1083".equals(commandId)
                                        || "1084".equals(commandId);

                                if (status.equals("100027")) {

                                    if (isMainApi) {
                                        ToastUtils.show(appContext, "请检查权限或升级版本");
                                    } else {
                                        CommonUtils.showUpgradeDialog(appContext);
                                    }
                                    // The callback fails right after the dialog call, in the same
                                    // step. It does not wait for the user's choice, which is
                                    // handled separately by each dialog's listener.
                                    callback.onFailed(status);
                                } else if (status.equals("100046")) {

                                    ToastUtils.show(appContext, "认证信息出错，请升级版本");
                                    callback.onFailed(status);

                                } else if (status.equals("100047")) {

                                    // Only p1 == 1 starts login; any other value does nothing. If
                                    // appContext is not an Activity, the current activity is used
                                    // instead.
                                    if (!isMainApi) {
                                        CommonUtils.showConfirmDialog(appContext, "长时间未登录，请重新登录", "取消", "登录", new OnItemClickListener() {

                                            @Override
                                            public void onItemClick(int p1) {
                                                if (p1 == 1) {
                                                    if (appContext instanceof Activity) {
                                                        CommonUtils.startLogin((Activity) appContext);
                                                    } else {
                                                        CommonUtils.startLogin(MyApplication.getInstance().getCurrentActivity());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    callback.onFailed(status);

                                } else if (status.equals("100048")) {
                                    if (!isMainApi) {
                                        CommonUtils.showConfirmDialog(appContext, "试听次数已用完，请登录", "取消", "登录", new OnItemClickListener() {

                                            @Override
                                            public void onItemClick(int p1) {
                                                if (p1 == 1) {
                                                    if (appContext instanceof Activity) {
                                                        CommonUtils.startLogin((Activity) appContext);
                                                    } else {
                                                        CommonUtils.startLogin(MyApplication.getInstance().getCurrentActivity());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    callback.onFailed(status);

                                } else if (status.equals("100049")) {

                                    CommonUtils.showConfirmDialog(appContext, "试听次数已用完，请开通会员", "取消", "去开通", new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int p1) {
                                            if (p1 == 1) {
                                                Intent intent = new Intent();
                                                intent.setClass(appContext, ChargeActivity.class);
                                                // Starting an activity from an Application context
                                                // requires FLAG_ACTIVITY_NEW_TASK. Other
                                                // non-Activity contexts get no flag here.
                                                if (appContext instanceof Application) {
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }
                                                appContext.startActivity(intent);
                                            }
                                        }
                                    });
                                    callback.onFailed(status);
                                }else if ("100050".equals(status)) {

                                    CommonUtils.showConfirmDialog(appContext, "会员时间已到期，请开通会员", "取消", "去开通", new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int p1) {
                                            if (p1 == 1) {
                                                Intent intent = new Intent();
                                                intent.setClass(appContext, ChargeActivity.class);
                                                if (appContext instanceof Application) {
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }
                                                appContext.startActivity(intent);
                                            }
                                        }
                                    });
                                    callback.onFailed(status);

                                } else if ("100051".equals(status) || "100052".equals(status)) {

                                    showPromptDialog(appContext);
                                    callback.onFailed(status);
                                } else {
                                    // For any other status, the server's descinfo text becomes the
                                    // failure message. If that field is absent, getString throws,
                                    // and the catch below reports the generic retry text instead.
                                    String sd = result.getString("descinfo");
                                    callback.onFailed(sd);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable JSON is not retried; it is reported once as a failure.
                        callback.onFailed("请稍后重试");
                    }

                }

                @Override
                public void fail(int errorCode) {
                    // Each transport failure is logged with its error code before the retry
                    // decision is made. Retries start immediately, with no delay between attempts.
                    EventTracker.logEvent(appContext, "httpRequest", "errcode = " + errorCode);
                    
                    if (retryCount < maxRetryCount) {
                        AuthHelper.requestWithRetry(appContext, commandId, params, retryCount + 1, callback);
                    } else {
                        // The numeric error code is turned into a string for the callback, so
                        // callers receive it in the same slot as a status or a message.
                        callback.onFailed(errorCode+"");
                    }
                }
            });
        } else {
            // With no network, the request fails at once and is never retried, whatever the retry
            // count.
            callback.onFailed("没有网络,请联网");
        }
    }

    /**
     * Wraps TtsSynthesizer.synthesize and returns its key on success. Failures are checked in
     * order and the first match wins: exact messages first, then the quota and points checkers,
     * then substring matches. Each match is rewritten into one of the status codes that
     * requestWithRetry uses.
     */
    public static void synthesize(final Context appContext, String code, String paramsJson, final ResultCallback callback) {
        TtsSynthesizer.synthesize(appContext, code, paramsJson, new ResultCallback() {

            @Override
            public void onSuccess(String key) {
                callback.onSuccess(key);
            }

            @Override
            public void onFailed(String errCode, String error) {
                // These exact messages are matched in full, so any change in wording falls through
                // to the later checks or to passing the failure through unchanged.
                if ("认证信息出错，请重试".equals(error)) {

                    ToastUtils.show(appContext, "认证信息出错，请升级版本");
                    callback.onFailed("100046", error);

                } else if ("身份信息失效，请重新登录".equals(error)) {

                    CommonUtils.showConfirmDialog(appContext, "长时间未登录，请重新登录", "取消", "登录", new OnItemClickListener() {
                        @Override
                        public void onItemClick(int p1) {
                            Activity activity;
                            if (appContext instanceof Activity) {
                                activity = (Activity) appContext;
                            } else {
                                activity = MyApplication.getInstance().getCurrentActivity();
                            }
                            // Login opens only for choice 1 when an activity can be found; a null
                            // current activity makes the click a no-op.
                            if (p1 == 1 && activity != null) {
                                PreLoginActivity.start(activity);
                            }
                        }
                    });
                    callback.onFailed("100047", "");

                } else if (ResultCodeChecker.isQuotaExhausted(errCode, error)) {

                    // The quota check runs before the points check, so an error that satisfies
                    // both is reported as 100051.
                    callback.onFailed("100051", error);
                } else if (PointsErrorCheck.isPointsInsufficient(errCode, error)) {

                    // 100056 is produced only on this path; requestWithRetry never maps to it.
                    callback.onFailed(100056 + "", error);
                } else if (error.equals("试听额度已用尽，请开通会员")) {
                    // When HttpCallback reports available for this context, the points dialog is
                    // shown. Otherwise a charge dialog offers ChargeActivity.start2 with 0.
                    if (UserInfo.getInstance(appContext).isVip()) {
                        showPromptDialog(appContext);
                    } else {
                        CommonUtils.showConfirmDialog(appContext, "试听次数已用完，请开通会员", "取消", "去开通", new OnItemClickListener() {
                            @Override
                            public void onItemClick(int p1) {
                                if (p1 == 1) {
                                    ChargeActivity.start2(appContext, 0);
                                }
                            }
                        });
                    }
                    callback.onFailed("100049", error);
                } else if (error.contains("会员时间已到期") || error.contains("本月试听额度已用尽")) {
                    // The server's own message becomes the dialog text, since these errors are
                    // matched only by substring.
                    CommonUtils.showConfirmDialog(appContext, error, "取消", "去开通", new OnItemClickListener() {
                        @Override
                        public void onItemClick(int p1) {
                            if (p1 == 1) {
                                ChargeActivity.start2(appContext, 0);
                            }
                        }
                    });
                    callback.onFailed("100050", error);
                } else {
                    // Unmatched failures keep the original errCode and message.
                    callback.onFailed(errCode, error);
                }
            }

            @Override
            public void onFailed(String p1) {
                // The single-argument failure goes to ErrorDialogs along with this wrapper
                // callback, not the caller's callback, so it is never forwarded to callback.
                ResultCallback.super.onFailed(p1);
            }
        });
    }

    public static void request(final Context appContext, final String commandId, final String params, final ResultCallback callback) {
        // Passing 0 gives callers the full retry budget of five extra attempts.
        requestWithRetry(appContext, commandId, params, 0, callback);
    }
}
