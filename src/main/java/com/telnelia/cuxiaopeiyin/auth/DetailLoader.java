/*
 * Requests the voices of the TTS catalogue (12004 getRes), all of them or those of one category,
 * and converts the reply with AnchorCatalogProtocol. load returns the call, so the caller can
 * cancel it.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorCatalogProtocol;

import java.util.List;

public class DetailLoader extends BaseRequest {

    public DetailLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(List<AnchorDetail> details);

        void onFailed(String info);
    }

    /**
     * A null category asks for every voice; a category's list may be empty when all its voices are
     * hidden.
     */
    public okhttp3.Call load(final String category, final Callback callback) {
        JsonObject param = new JsonObject();
        param.addProperty("featureCode", "ttsAnchor");
        if (category != null) {
            param.addProperty("category", category);
        }
        return ApiClient.sendSignedRequest(mContext,
                ApiPath.RESOURCE_API.getPath(),
                "12004",
                param.toString(),
                "9.0",
                "assets",
                new ResultCallback() {
                    @Override
                    public void onSuccess(String data) {
                        final List<AnchorDetail> details;
                        try {
                            details = category == null
                                    ? AnchorCatalogProtocol.resources(data)
                                    : AnchorCatalogProtocol.categoryResources(data);
                        } catch (IllegalArgumentException e) {
                            callback.onFailed(e.getMessage());
                            return;
                        }
                        callback.onSuccess(details);
                    }

                    @Override
                    public void onFailed(String info) {
                        callback.onFailed(info);
                    }

                    @Override
                    public void onFailed(String type, String info) {
                        callback.onFailed(info);
                    }
                });
    }
}
