package com.telnelia.cuxiaopeiyin.data.MusicApi;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Creates WeChat Pay orders on the server and hands back what a PayReq needs. Goods orders go
 * through the unified order (10401 WxUnifiedOrder); a cash order for an export goes through the
 * command gateway ("cashOrder"). Orders start unpaid.
 */
public class PayOrderApi {
    private final Context context;

    public interface PayOrderCallback {
        void onFailed(String msg);

        void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue,
                       String extData, String sign);
    }

    public PayOrderApi(Context context) {
        this.context = context;
    }

    /**
     * Orders a product; price and originalPrice are what the screen showed, source the pay code.
     */
    public void createGoodsOrder(PayOrderCallback callback, double price, double originalPrice, String source, String goodsId) {
        unifiedOrder(callback, goodsId, "");
    }

    public void createOrder(PayOrderCallback callback, double price, double originalPrice, String source, String goodsId) {
        unifiedOrder(callback, goodsId, "");
    }

    public void createPayOrder(PayOrderCallback callback, double price, double originalPrice, String goodsId, String shopId) {
        unifiedOrder(callback, goodsId, shopId);
    }

    /**
     * Orders a cash payment of the given amount in yuan.
     */
    public void createCashOrder(final PayOrderCallback callback, double cash) {
        JsonObject param = new JsonObject();
        param.addProperty("cash", cash);
        AuthHelper.request(context, "cashOrder", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject data = new JsonParser().parse(result).getAsJsonObject();
                    callback.onSuccess(text(data, "partnerId"), text(data, "prepayId"), text(data, "nonceStr"),
                            text(data, "timeStamp"), text(data, "packageValue"), text(data, "orderId"), text(data, "sign"));
                } catch (RuntimeException e) {
                    callback.onFailed("订单信息异常，请重试");
                }
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }

    private void unifiedOrder(final PayOrderCallback callback, String productId, String priceId) {
        JsonObject param = new JsonObject();
        param.addProperty("paycode", "WX_APP");
        param.addProperty("productid", productId);
        param.addProperty("productpriceid", priceId);
        param.addProperty("coupoid", "");
        ApiClient.sendAppRequest(context, ApiPath.BASE.getPath(), "10401", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject data = new JsonParser().parse(result).getAsJsonObject().getAsJsonObject("data");
                    JsonObject payData = data.has("paydata") && data.get("paydata").isJsonObject()
                            ? data.getAsJsonObject("paydata") : new JsonObject();
                    callback.onSuccess(text(data, "mchId"), text(payData, "prepayId"), text(data, "nonceStr"),
                            text(data, "timestamp"), "Sign=WXPay", text(data, "outtradeno"), text(data, "sign"));
                } catch (RuntimeException e) {
                    callback.onFailed("订单信息异常，请重试");
                }
            }

            @Override
            public void onFailed(String code, String msg) {
                callback.onFailed(msg);
            }
        });
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
