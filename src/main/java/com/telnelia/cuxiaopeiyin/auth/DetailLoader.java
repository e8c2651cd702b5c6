/*
 * Requests anchor resources (voices with their samples) through ApiClient.sendSignedRequest, the
 * twin of AnchorTypesLoader: with a null category the whole resource list, parsed by
 * AnchorCatalogProtocol.resources, otherwise one category's list, parsed by
 * AnchorCatalogProtocol.categoryResources. Every outcome reaches the caller through Callback.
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

    public okhttp3.Call load(final String category, final Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("featureCode", "ttsAnchor");
        body.addProperty("category", category == null ? "" : category);
        body.addProperty("version", "0");
        return ApiClient.sendSignedRequest(mContext,
                ApiPath.RESOURCE_API.getPath(),
                "12004",
                body.toString(),
                "9.0",
                "assets",
                new ResultCallback() {
                    @Override
                    public void onSuccess(String data) {
                        final List<AnchorDetail> details;
                        try {
                            details = category == null ? AnchorCatalogProtocol.resources(data)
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
