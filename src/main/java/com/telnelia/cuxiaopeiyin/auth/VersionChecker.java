/*
 * Asks the server for version status on a new background thread and turns the JSON reply into a
 * VersionCallback result. A status of 0 stores the version as checked and yields the descinfo text
 * as success, 100027 stores it as blocked and yields a fixed upgrade or permission message, and
 * any other status yields descinfo as a failure. Because the work starts on its own thread,
 * callbacks may arrive off the main thread.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检查器。
 * 通过AuthHelper发送请求，判断状态码并处理不同的业务逻辑。
 */
public class VersionChecker extends BaseRequest {
    public VersionChecker(Context context) {
        this.mContext = context;
    }

    /**
     * 检查应用版本更新情况。
     * @param callback 版本检查回调接口，用于后续状态处理。
     */
    public void checkVersion(
            final VersionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthHelper.request(mContext, "1048", "",
                            new ResultCallback() {
                                @Override
                                public void onFailed(String errorMsg, String url) {
                                    // 交由ErrorHandler处理错误
                                    ResultCallback.super.onFailed(errorMsg, url);
                                }

                                @Override
                                public void onSuccess(String jsonData) {
                                    try {
                                        JSONObject respJson = new JSONObject(jsonData);
                                        String status = respJson.getString("status");
                                        // For example, {"status":"0","descinfo":"ok"} calls
                                        // onSuccess("ok").
                                        if (status.equals("0")) {
                                            String descInfo = respJson.getString("descinfo");
                                            setState(2);
                                            callback.onSuccess(descInfo);
                                        } else if (status.equals("100027")) {
                                            // This status blocks the version, ignores descinfo
                                            // and always sends the fixed message.
                                            setState(1);
                                            callback.onFailed("请检查权限或升级版本");
                                        } else {
                                            String descInfo = respJson.getString("descinfo");
                                            callback.onFailed(descInfo);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        callback.onFailed(mContext.getString(R.string.network_error));
                                    }
                                }

                                // Single-argument failures are ignored, so the caller hears
                                // nothing in that case.
                                @Override
                                public void onFailed(String errorMsg) {
                                    // 不做处理
                                }
                            });
                } catch (Exception e) {
                    // 请求异常时回调网络错误提示
                    callback.onFailed(mContext.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * 版本检查回调接口，定义了成功和失败时的处理方法。
     */
    public interface VersionCallback {
        /**
         * 请求失败时调用，传入错误信息。
         * @param errorMsg 错误描述信息
         */
        void onFailed(String errorMsg);

        /**
         * 请求成功时调用，传入返回的描述信息。
         * @param versionInfo 返回的描述信息
         */
        void onSuccess(String versionInfo);
    }



    /**
     * The installed version may still be used: no check has marked it as blocked (state 1).
     */
    public boolean check() {
        return (Integer) SharedPrefs.get(mContext, "version_state", 0) != 1;
    }

    public boolean isValid() {
        return check();
    }

    /**
     * Stores the version state: 1 blocks the version, 2 means it was checked.
     */
    public void setState(int state) {
        SharedPrefs.put(mContext, "version_state", state);
    }
}
