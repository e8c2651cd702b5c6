/*
 * Fetches the text templates (1025) on a new background thread and delivers them as a TextSamples
 * object. The request goes through AuthHelper.request with an empty payload. A status of 0 is
 * deserialized whole by Gson, and other statuses become onFailed messages. Failures that carry a
 * type are shown through ErrorDialogs rather than the caller's callback.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamples;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSamplesLoader extends BaseRequest {

    public TextSamplesLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(TextSamples textSamples);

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
                    String type = "1025";
                    AuthHelper.request(mContext, type, "", new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // getString throws JSONException when status is missing, which
                                // goes to the catch below where it is only printed.
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    Gson gson = new Gson();
                                    // The whole response body, not a nested field, is mapped onto
                                    // TextSamples, so its fields must match the top-level keys.
                                    TextSamples textSamples = gson.fromJson(data, TextSamples.class);
                                    callback.onSuccess(textSamples);
                                } else if (status.equals("100027")) {
                                    callback.onFailed("请检查权限或升级版本");
                                } else {
                                    // descinfo is also read with getString, so a failure response
                                    // without it throws into the catch below.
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
                            // Passes this anonymous ResultCallback, not the caller's Callback, to
                            // ErrorDialogs.showError.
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
