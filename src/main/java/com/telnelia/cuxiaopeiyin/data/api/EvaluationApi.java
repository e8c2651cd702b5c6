package com.telnelia.cuxiaopeiyin.data.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Sends feedback or a survey answer as advice (1088, SendAdvice): title, type, content and the
 * pictures' addresses, one per line.
 */
public class EvaluationApi {
    private final Context context;

    public EvaluationApi(Context context) {
        this.context = context;
    }

    /**
     * pictures are ";"-joined; extra is added to the content when it is not empty.
     */
    public void submit(String title, String type, String content, String extra, String pictures, ResultCallback callback) {
        JsonObject param = new JsonObject();
        param.addProperty("title", title);
        param.addProperty("type", type);
        param.addProperty("content", extra == null || extra.isEmpty() ? content : content + "\n" + extra);
        param.addProperty("url", pictures == null ? "" : pictures.replace(";", "\n"));
        AuthHelper.request(context, "1088", param.toString(), callback);
    }
}
