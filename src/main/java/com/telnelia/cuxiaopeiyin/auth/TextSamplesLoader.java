/*
 * Fetches the text templates (1025) on a new background thread and delivers them as a TextSamples
 * object. The request goes through AuthHelper.request with an empty payload. A status of 0 is
 * deserialized whole by Gson, and other statuses become onFailed messages, as do failed requests,
 * with or without a type. TextSamplesTypeLoader
 * loads the template categories (1026) the same way.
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

    interface Result<T> {
        void onSuccess(T body);

        void onFailed(String info);
    }

    public void load(final Callback callback) {
        load(mContext, "1025", TextSamples.class, new Result<TextSamples>() {
            @Override
            public void onSuccess(TextSamples body) {
                callback.onSuccess(body);
            }

            @Override
            public void onFailed(String info) {
                callback.onFailed(info);
            }
        });
    }

    /**
     * Each call starts its own thread, so concurrent loads run independently, and this code does
     * not post the callback back to the caller's thread.
     */
    static <T> void load(final Context context, final String type, final Class<T> bodyType, final Result<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthHelper.request(context, type, "", new ResultCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // getString throws JSONException when status is missing, which
                                // goes to the catch below and is reported through onFailed.
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    // The whole response body, not a nested field, is mapped, so
                                    // the model's fields must match the top-level keys.
                                    callback.onSuccess(new Gson().fromJson(data, bodyType));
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
                    callback.onFailed(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
