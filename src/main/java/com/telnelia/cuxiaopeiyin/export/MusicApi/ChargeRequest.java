/*
 * Requests the charge (product) catalogue, GetProductInfo (10201) on the product API, for every
 * product type, and turns the reply's product rows into ChargeInfo items.
 */
package com.telnelia.cuxiaopeiyin.export.MusicApi;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;

import java.util.ArrayList;
import java.util.List;

public class ChargeRequest {
    /**
     * This context is kept for the object's lifetime and handed to ApiClient on each request.
     */
    private final Context context;

    public interface ChargeListener {
        void onSuccess(List<ChargeInfo> list);

        void onFailed(String msg);
    }

    public ChargeRequest(Context context) {
        this.context = context;
    }

    public void requestCharges(final ChargeListener listener) {
        // The body is a constant JSON string, so nothing from the caller goes into the request.
        ApiClient.sendAppRequest(context, ApiPath.PRODUCT.getPath(), "10201",
                "{\"apiversion\":\"0\",\"producttype\":\"\"}", new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        List<ChargeInfo> list;
                        // Only RuntimeException is caught, which covers Gson parse errors and the
                        // exceptions getAsString throws on array or object values; those become
                        // onFailed. onSuccess is called outside the try, so an exception thrown by
                        // the listener is not turned into a failure.
                        try {
                            list = parse(result);
                        } catch (RuntimeException e) {
                            listener.onFailed("商品数据异常");
                            return;
                        }
                        listener.onSuccess(list);
                    }

                    @Override
                    public void onFailed(String msg) {
                        // Both failure forms reach the listener as the message alone, and the code
                        // of the two-argument form is dropped.
                        listener.onFailed(msg);
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        listener.onFailed(msg);
                    }
                });
    }

    /**
     * The rows of a JSON array, or of the first array found in a JSON object.
     */
    static List<ChargeInfo> parse(String body) {
        JsonElement root = new JsonParser().parse(body);
        JsonArray rows = null;
        if (root.isJsonArray()) {
            rows = root.getAsJsonArray();
        } else if (root.isJsonObject()) {
            // Gson keeps members in document order, so the first array wins; for
            // {"code":"0","data":[...],"other":[...]} the rows come from data.
            for (java.util.Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    rows = entry.getValue().getAsJsonArray();
                    break;
                }
            }
        }
        List<ChargeInfo> list = new ArrayList<>();
        // When there is no array, for example when the body is a JSON null or an object without an
        // array member, the result is an empty list reported as success.
        if (rows == null) {
            return list;
        }
        for (JsonElement row : rows) {
            // Non-object rows are skipped, so [1,{...}] yields one item.
            if (!row.isJsonObject()) {
                continue;
            }
            JsonObject o = row.getAsJsonObject();
            ChargeInfo info = new ChargeInfo();
            info.productId = text(o, "productid");
            info.productPriceId = text(o, "productpriceid");
            info.productType = text(o, "producttype");
            info.title = text(o, "title");
            // price comes from the orginalprice key and promotionPrice from realprice.
            info.price = text(o, "orginalprice");
            info.promotionPrice = text(o, "realprice");
            info.quantity = text(o, "quantity");
            info.textsize = text(o, "textsize");
            list.add(info);
        }
        return list;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing or JSON-null key gives "", and a number gives its text, so 12 becomes "12". An
        // array or object value throws, and requestCharges catches that.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
