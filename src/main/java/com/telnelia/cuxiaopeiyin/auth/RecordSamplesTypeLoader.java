/*
 * Fetches the record sample categories on a new background thread and hands them back as a
 * RecordSamplesType. AuthHelper.request is called with an empty payload. A status of 0 maps the
 * full body with Gson, and other statuses turn into onFailed text, as do failed requests, typed
 * or not.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamplesType;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSamplesTypeLoader extends BaseRequest {

    public RecordSamplesTypeLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(RecordSamplesType recordSamplesType);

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
                    String type = "1027";
                    AuthHelper.request(mContext, type, "", new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // A missing status makes getString throw JSONException, which the
                                // catch below reports to the caller.
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    Gson gson = new Gson();
                                    // Gson maps the top-level response object, so
                                    // RecordSamplesType fields must match the keys at the root of
                                    // the body.
                                    RecordSamplesType recordSamples = gson.fromJson(data, RecordSamplesType.class);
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
                                callback.onFailed(mContext.getString(R.string.network_error));
                            }
                        }

                        @Override
                        public void onFailed(String info) {
                            callback.onFailed(info);
                        }

                        @Override
                        public void onFailed(String type, String info) {
                            // The message goes on to onFailed(String) and so to the caller.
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
