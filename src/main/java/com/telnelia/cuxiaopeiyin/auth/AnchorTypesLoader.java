/*
 * Requests the TTS anchor category list through ApiClient.sendSignedRequest and converts the reply
 * with AnchorCatalogProtocol.types. load returns whatever sendSignedRequest returns. Every outcome
 * reaches the caller through the two-method Callback, and failure types are dropped.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorTypes;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorCatalogProtocol;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;

public class AnchorTypesLoader extends BaseRequest {

    public AnchorTypesLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(AnchorTypes anchorTypes);

        void onFailed(String info);
    }

    public okhttp3.Call load(final Callback callback) {
        // The request body is a fixed literal (featureCode ttsAnchor, parentId 0, version "0"), so
        // every call sends the same request to RESOURCE_API.
        return ApiClient.sendSignedRequest(mContext,
                ApiPath.RESOURCE_API.getPath(),
                "12001",
                "{\"featureCode\":\"ttsAnchor\",\"parentId\":0,\"version\":\"0\"}",
                "9.0",
                "assets",
                new ResultCallback() {
                    @Override
                    public void onSuccess(String data) {
                        final AnchorTypes anchorTypes;
                        try {
                            // types signals malformed data with IllegalArgumentException; its
                            // message becomes the failure text, and the early return keeps
                            // onSuccess from also firing.
                            anchorTypes = AnchorCatalogProtocol.types(data);
                        } catch (IllegalArgumentException e) {
                            callback.onFailed(e.getMessage());
                            return;
                        }
                        callback.onSuccess(anchorTypes);
                    }

                    @Override
                    public void onFailed(String info) {
                        callback.onFailed(info);
                    }

                    @Override
                    public void onFailed(String type, String info) {
                        // The type argument is ignored; only info is forwarded, the same as the
                        // one-argument overload.
                        callback.onFailed(info);
                    }
                });
    }
}
