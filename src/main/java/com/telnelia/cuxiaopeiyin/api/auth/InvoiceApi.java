package com.telnelia.cuxiaopeiyin.api.auth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Sends an invoice request as a piece of advice (1088, SendAdvice): title, type, content and url.
 */
public class InvoiceApi {
    private final Context context;

    public InvoiceApi(Context context) {
        this.context = context;
    }

    /**
     * label names the request, invoiceType the kind of invoice; content and title go as written.
     */
    public void submit(String label, String invoiceType, String content, String title, String url, ResultCallback callback) {
        JsonObject param = new JsonObject();
        param.addProperty("title", label + ":" + title);
        param.addProperty("type", invoiceType);
        param.addProperty("content", content);
        param.addProperty("url", url);
        AuthHelper.request(context, "1088", param.toString(), callback);
    }
}
