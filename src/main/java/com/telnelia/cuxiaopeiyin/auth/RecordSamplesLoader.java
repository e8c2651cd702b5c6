/*
 * Fetches the record samples list on a new background thread and delivers it as a RecordSamples
 * object. The request goes through AuthHelper.request with an empty payload. A status of 0 is
 * deserialized whole by Gson, and other statuses become onFailed messages, as do failed requests,
 * with or without a type.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamples;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSamplesLoader extends BaseRequest {

    public RecordSamplesLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(RecordSamples recordSamples);

        void onFailed(String info);
    }

    /**
     * Each call starts its own thread, so concurrent loads run independently, and this code does
     * not post the callback back to the caller's thread.
     */
    public void load(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = "1024";
                    AuthHelper.request(mContext, type, "", new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // getString throws JSONException when status is missing, which
                                // goes to the catch below where it is reported as a failure.
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    Gson gson = new Gson();
                                    // The whole response body, not a nested field, is mapped onto
                                    // RecordSamples, so its fields must match the top-level keys.
                                    RecordSamples recordSamples = gson.fromJson(data, RecordSamples.class);
                                    callback.onSuccess(recordSamples);
                                } else if (status.equals("100027")) {
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    // descinfo is also read with getString, so a failure response
                                    // without it throws into the catch below.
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
                    // Only exceptions thrown synchronously inside run reach here; they are
                    // reported with the network_error string resource.
                    callback.onFailed(mContext.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
