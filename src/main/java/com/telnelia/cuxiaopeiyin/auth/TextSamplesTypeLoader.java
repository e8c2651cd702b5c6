/*
 * Fetches the text template categories (1026) on a new background thread and hands them back as a
 * TextSamplesType. AuthHelper.request is called with an empty payload. A status of 0 maps the
 * full body with Gson, and other statuses turn into onFailed text. Typed failures go to
 * ErrorDialogs, not to the caller.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamplesType;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSamplesTypeLoader extends BaseRequest {

    public TextSamplesTypeLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(TextSamplesType textSamplesType);

        void onFailed(String info);
    }

    /**
     * A fresh thread is started on every call; nothing here switches the callback back to the
     * calling thread.
     */
    public void load(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = "1026";
                    AuthHelper.request(mContext, type, "", new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // A missing status makes getString throw JSONException, which the
                                // catch below only prints.
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    Gson gson = new Gson();
                                    // Gson maps the top-level response object, so
                                    // TextSamplesType fields must match the keys at the root of
                                    // the body.
                                    TextSamplesType recordSamples = gson.fromJson(data, TextSamplesType.class);
                                    callback.onSuccess(recordSamples);
                                } else if (status.equals("100027")) {
                                    // Status 100027 is replaced by a fixed permission/upgrade
                                    // message.
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    // Reading descinfo with getString means a failure body lacking
                                    // it throws into the catch below.
                                    callback.onFailed(jsonObject.getString("descinfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String info) {

                        }

                        @Override
                        public void onFailed(String type, String info) {
                            // this refers to the anonymous ResultCallback, which is what
                            // ErrorDialogs.showError receives.
                            ResultCallback.super.onFailed(type, info);
                        }
                    });
                } catch (Exception e) {
                    // Reached only by exceptions raised synchronously in run, reported with the
                    // network_error string resource.
                    callback.onFailed(mContext.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
