package com.telnelia.cuxiaopeiyin.anchor.presenter;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Asks the server for the export state of a work (command "exportStatus"); the callback gets the
 * state, "2" meaning the export is done.
 */
public class WorkPresenter {
    private final Context context;

    public WorkPresenter(Context context) {
        this.context = context;
    }

    public void start(String recordId, final ResultCallback callback) {
        JsonObject param = new JsonObject();
        param.addProperty("taskid", recordId == null ? "" : recordId);
        AuthHelper.request(context, "exportStatus", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String state;
                try {
                    JsonObject reply = new JsonParser().parse(result).getAsJsonObject();
                    state = reply.has("state") ? reply.get("state").getAsString() : "";
                } catch (RuntimeException e) {
                    state = "";
                }
                callback.onSuccess(state);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }

            @Override
            public void onFailed(String code, String msg) {
                callback.onFailed(code, msg);
            }
        });
    }
}
