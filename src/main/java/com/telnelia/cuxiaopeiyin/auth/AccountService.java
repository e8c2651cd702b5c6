/*
 * Wraps four account requests in one pattern. Each public method starts a new thread and calls
 * AuthHelper.request with a fixed code and a parameter string. It then turns the response's status
 * field into a PayCallback result. The Context given to the constructor is the only shared state:
 * it goes to every request and is used to look up the network-error text. Calls keep no per-call
 * state on the instance, so several may run at once.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户操作服务
 */
public class AccountService extends BaseRequest {

    private final Context context;

    /**
     * 请求结果回调接口
     */
    public interface PayCallback {
        /**
         * 成功回调
         * @param result 返回数据
         */
        void onSuccess(String result);

        /**
         * 失败回调
         * @param error 错误信息
         */
        void onFailed(String error);
    }

    /**
     * 构造方法
     * @param context 上下文
     */
    public AccountService(Context context) {
        // Used by every request and by the network_error string lookup in each catch block, so it
        // has to be set before any load or bind method runs.
        this.context = context;
    }

    /**
     * 加载邀请信息（1053）
     * @param callback 结果回调
     */
    public void loadInviteInfo(PayCallback callback) {
        // Runs the request on a fresh thread so loadInviteInfo returns at once; the result reaches the
        // caller only through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty parameter string means no parameters are sent, and the response
                    // arrives in the ResultCallback below rather than as a return value.
                    AuthHelper.request(context, "1053", "", new ResultCallback() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                // The body is parsed only to read status, and on success the
                                // caller gets the unparsed string and has to parse it again.
                                JSONObject jsonObject = new JSONObject(result);
                                String status = jsonObject.getString("status");
                                // Status "0" passes the body through unchanged. "100027" yields a
                                // fixed hint to check permissions or upgrade. Any other value
                                // forwards the server's descinfo text, so
                                // {"status":"5","descinfo":"x"} ends in onFailed("x").
                                if (status.equals("0")) {
                                    callback.onSuccess(result);
                                } else if (status.equals("100027")) {
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    callback.onFailed(jsonObject.getString("descinfo"));
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON, or that lacks status or, on the error
                                // branch, descinfo, lands here, is logged, and reaches the
                                // PayCallback as the network_error string.
                                e.printStackTrace();
                                callback.onFailed(context.getString(R.string.network_error));
                            }
                        }

                        @Override
                        public void onFailed(String error) {
                            callback.onFailed(error);
                        }

                        @Override
                        public void onFailed(String title, String errorMessage) {
                            // Failures that come with a title pass their message on to
                            // onFailed(String), which forwards it to the PayCallback.
                            ResultCallback.super.onFailed(title, errorMessage);
                        }

                    });
                } catch (Exception e) {
                    // Any exception thrown while issuing the request reaches the caller as the
                    // localized network_error string, whatever its real cause.
                    callback.onFailed(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * 加载邀请人列表（1051）
     * @param callback 结果回调
     */
    public void loadInviters(PayCallback callback) {
        // Same threading and status handling as loadInviteInfo; only the request code differs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No parameters here either; the code "1051" is all that tells this call apart
                    // from the others.
                    AuthHelper.request(context, "1051", "", new ResultCallback() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    callback.onSuccess(result);
                                } else if (status.equals("100027")) {
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    callback.onFailed(jsonObject.getString("descinfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailed(context.getString(R.string.network_error));
                            }
                        }

                        @Override
                        public void onFailed(String status) {
                            callback.onFailed(status);
                        }

                        @Override
                        public void onFailed(String title, String errorMessage) {
                            // As in loadInviteInfo, titled failures reach the PayCallback with their
                            // message.
                            ResultCallback.super.onFailed(title, errorMessage);
                        }

                    });
                } catch (Exception e) {
                    callback.onFailed(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * 加载邀请记录（1054）
     * @param callback 结果回调
     */
    public void loadInviteRecords(PayCallback callback) {
        // Identical flow to loadInviters, with request code "1054".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthHelper.request(context, "1054", "", new ResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    callback.onSuccess(result);
                                } else if (status.equals("100027")) {
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    callback.onFailed(jsonObject.getString("descinfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailed(context.getString(R.string.network_error));
                            }
                        }

                        @Override
                        public void onFailed(String status) {
                            callback.onFailed(status);
                        }

                        @Override
                        public void onFailed(String title, String errorMessage) {
                            ResultCallback.super.onFailed(title, errorMessage);
                        }

                    });
                } catch (Exception e) {
                    callback.onFailed(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * 绑定用户
     * @param callback 结果回调
     * @param bindUserId 要绑定的用户ID
     */
    public void bindUser(PayCallback callback, String bindUserId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gson turns this map into a one-key JSON object, so bindUserId "42" becomes
                    // {"bindUserid":"42"}, with the key spelled exactly as written here.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("bindUserid", bindUserId);
                    // Unlike the load methods, this request carries JSON parameters instead of an
                    // empty string; the response goes through the same status mapping.
                    AuthHelper.request(context, "1052", new Gson().toJson(params), new ResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    callback.onSuccess(result);
                                } else if (status.equals("100027")) {
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    callback.onFailed(jsonObject.getString("descinfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailed(context.getString(R.string.network_error));
                            }
                        }

                        @Override
                        public void onFailed(String status) {
                            callback.onFailed(status);
                        }

                        @Override
                        public void onFailed(String title, String errorMessage) {
                            ResultCallback.super.onFailed(title, errorMessage);
                        }
                    });

                } catch (Exception e) {
                    // Also covers failures while building the parameters, since that happens
                    // inside the same try block.
                    callback.onFailed(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
