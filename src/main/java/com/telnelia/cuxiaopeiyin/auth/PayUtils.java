/*
 * Builds purchase and product-list requests for ApiClient and parses the product-list response
 * into ChargeInfo objects. Public entry points fill a Gson JsonObject and hand it to sendRequest,
 * which adapts ApiClient's callbacks to the caller's. parseProductList keeps only visible items of
 * product type 105, the same type that startProductPurchase requests.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class PayUtils {

    /**
     * 发送请求
     */
    private static void sendRequest(Context context, ApiPath path, String apiCode, JsonObject data, ResultCallback callback) {
        ApiClient.sendAppRequest(context, path.getPath(), apiCode, data.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(String title, String error) {
                // Titled failures drop the title and reach the caller's single-argument onFailed,
                // while untitled failures below are shown as a message and not forwarded.
                callback.onFailed(error);
            }

            @Override
            public void onFailed(String error) {
                ResultCallback.super.onFailed(error);
            }
        });
    }

    /**
     * 启动支付流程
     */
    public static void startPurchase(Context context, String productId, String priceId, boolean isWechat, ResultCallback callback) {
        JsonObject data = new JsonObject();
        // isWechat sets both this pay code and the API code below: true gives WX_APP with "10401",
        // false gives ALI_APP with "10402".
        data.addProperty("paycode", isWechat ? "WX_APP" : "ALI_APP");
        data.addProperty("productid", productId);
        // A null, empty or "0" priceId leaves productpriceid out. For example, "0" sends only
        // paycode and productid, while "12" adds productpriceid "12".
        if (priceId != null && !priceId.isEmpty() && !"0".equals(priceId)) {
            data.addProperty("productpriceid", priceId);
        }
        sendRequest(context, ApiPath.BASE, isWechat ? "10401" : "10402", data, callback);
    }

    /**
     * 解析产品列表
     */
    public static List<ChargeInfo> parseProductList(String result) {
        // Input that is not a JSON object makes Gson throw, and a missing or non-array data field
        // raises the IllegalArgumentException below.
        JsonElement dataElement = new JsonParser().parse(result).getAsJsonObject().get("data");
        if (dataElement == null || !dataElement.isJsonArray()) {
            throw new IllegalArgumentException("字符包商品列表格式异常");
        }

        List<ChargeInfo> chargeProducts = new ArrayList<>();

        for (JsonElement item : dataElement.getAsJsonArray()) {
            if (!item.isJsonObject()) continue;

            JsonObject product = item.getAsJsonObject();
            // getParamValue returns strings, so a numeric producttype 105 still matches "105".
            // Items with isview "0" are skipped, while a missing isview reads as "" and is kept.
            if (!"105".equals(getParamValue(product, "producttype"))
                    || "0".equals(getParamValue(product, "isview"))) {
                continue;
            }

            ChargeInfo info = new ChargeInfo();
            info.productId = getParamValue(product, "productid");
            info.productPriceId = getParamValue(product, "productpriceid");
            info.title = getParamValue(product, "title");
            info.productType = "105";
            // orginalprice becomes the list price and realprice the promotion price; absent fields
            // become empty strings, never null.
            info.price = getParamValue(product, "orginalprice");
            info.promotionPrice = getParamValue(product, "realprice");
            info.quantity = getParamValue(product, "quantity");
            info.textsize = getParamValue(product, "textsize");
            // Products without textsize fall back to duration, which is also "" if absent.
            if (info.textsize.isEmpty()) {
                info.textsize = getParamValue(product, "duration");
            }
            chargeProducts.add(info);
        }
        return chargeProducts;
    }

    /**
     * 获取参数值，不存在或不是基本类型时返回空字符串
     */
    public static String getParamValue(JsonObject item, String key) {
        // Nested objects, arrays and JSON null are not primitives, so they yield "" instead of
        // throwing.
        return item.has(key) && item.get(key).isJsonPrimitive() ? item.get(key).getAsString() : "";
    }

    /**
     * 解析数据对象
     */
    public static JsonObject parseDataObject(String result) {
        return new JsonParser().parse(result).getAsJsonObject().getAsJsonObject("data");
    }

    /**
     * 请求商品类型为 105 的数据
     */
    public static void startProductPurchase(Context context, ResultCallback callback) {
        JsonObject parameters = new JsonObject();
        // producttype is sent as a number here, while parseProductList compares its string form.
        parameters.addProperty("producttype", 105);
        parameters.addProperty("apiversion", "0");
        sendRequest(context, ApiPath.PRODUCT, "10201", parameters, callback);
    }
}
