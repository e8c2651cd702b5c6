/*
 * Pure logic for member payments: it checks an order-query response for a paid record, builds a
 * purchase request body, validates the WeChat order response into WxPayParams, and maps callback
 * result codes to PayStatus. isOrderPaid and toPayParams both parse through
 * CouponUtils.parseResponse. Field reads go through getMapValue, which turns absent values into
 * "", and getRequiredValue, which rejects blank ones. Member callbacks are matched by "member:"
 * plus the pending order number, and resolveStatus combines matchesMember and isEmptyResult before
 * mapping errCode. Every method is static and no state is shared.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;

/**
 * 订单勾稽与支付载荷转换的纯逻辑。
 */
public final class Record {

    enum PayStatus { CANCELED, CONFIRM, FAILED }

    /**
     * Immutable set of fields for a WeChat payment call; the constructor throws before any object
     * exists if a required field is blank.
     */
    static final class WxPayParams {
        final String appId;
        final String outTradeNo;
        final String mchId;
        final String nonceStr;
        final String timestamp;
        final String sign;
        final String prepayId;

        private WxPayParams(JsonObject m, String appId) {
            this.appId = appId;
            this.outTradeNo = getRequiredValue(m, "outtradeno");
            this.mchId = getRequiredValue(m, "mchId");
            this.nonceStr = getRequiredValue(m, "nonceStr");
            this.timestamp = getRequiredValue(m, "timestamp");
            this.sign = getRequiredValue(m, "sign");
            JsonElement payData = m.get("paydata");
            // prepayId sits inside the nested paydata value; when that is null or fails the check,
            // an empty map is passed so getRequiredValue reports "prepayId" as missing instead of
            // dereferencing null.
            this.prepayId = getRequiredValue(
                payData != null && payData.isJsonObject() ? payData.getAsJsonObject() : new JsonObject(),
                "prepayId");
        }
    }

    /**
     * 在订单查询响应中查找与订单号对应且 status 为 2 的记录；订单号为空时返回 false。
     * 响应为空或不是数组时抛 IllegalArgumentException。
     */
    public static boolean isOrderPaid(String json, String expectedOutTradeNo) {
        // An empty expected number returns before parsing, so even malformed JSON yields false
        // rather than an exception.
        if (expectedOutTradeNo == null || expectedOutTradeNo.isEmpty()) {
            return false;
        }
        JsonElement root = CouponUtils.parseResponse(json);
        if (root == null || !root.isJsonArray()) {
            throw new IllegalArgumentException("订单查询返回异常");
        }
        JsonArray items = root.getAsJsonArray();
        for (JsonElement node : items) {
            JsonObject m = node.getAsJsonObject();
            String outTradeNo = CouponUtils.optString(m, "outtradeno");
            // A record without outtradeno is accepted only when it is the sole item: a one-element
            // array lacking the field is still checked, but with two items such a record is
            // skipped.
            if (outTradeNo.isEmpty() && items.size() != 1) {
                continue;
            }
            if (!outTradeNo.isEmpty() && !expectedOutTradeNo.equals(outTradeNo)) {
                continue;
            }
            // A matching record whose status is not "2" does not end the loop; later records are
            // still checked, and the first paid match returns true.
            if ("2".equals(CouponUtils.optString(m, "status"))) {
                return true;
            }
        }
        return false;
    }

    /** 构造购买请求体：支付方式 1 为微信、2 为支付宝，不支持微信的商品拒绝微信支付。 */
    public static JsonObject buildPayParams(
        CouponUtils.Product product,
        String couponId,
        int payType
    ) {
        // Validation runs before the map is built, so null product, payType 3, or wxDisabled with
        // payType 1 all throw and no partial body is returned.
        if (product == null
            || (payType != 1 && payType != 2)
            || (product.wxDisabled && payType == 1)) {
            throw new IllegalArgumentException("当前商品不支持该支付方式");
        }
        JsonObject params = new JsonObject();
        params.addProperty("paycode", payType == 1 ? "WX_APP" : "ALI_APP");
        params.addProperty("productid", product.productId);
        params.addProperty("productpriceid", product.priceId);
        // "0" counts as no coupon, so couponId null, "" or "0" leaves coupoid out of the body.
        if (couponId != null && !couponId.isEmpty() && !"0".equals(couponId)) {
            params.addProperty("coupoid", couponId);
        }
        return params;
    }

    /**
     * Returns "" rather than null when the key is absent or the value fails the check, so callers
     * can call trim and isEmpty directly.
     */
    private static String getMapValue(JsonObject m, String key) {
        JsonElement v = m.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : "";
    }

    /** 取必填字段，缺失或为空白时抛 IllegalArgumentException（错误码 10401）。 */
    private static String getRequiredValue(JsonObject m, String key) {
        String value = getMapValue(m, key);
        // Whitespace-only values such as "  " count as missing, but a valid value is returned
        // untrimmed.
        if (value.trim().isEmpty()) {
            throw new IllegalArgumentException("微信下单缺少字段 " + key + "（10401）");
        }
        return value;
    }

    /**
     * 验证微信下单返回的支付数据是否完整（outtradeno/mchId/nonceStr/timestamp/sign/paydata.prepayId）。
     * 任意字段缺失抛 IllegalArgumentException（错误码 10401）。
     */
    static WxPayParams toPayParams(String json, String appId) {
        JsonElement root;
        try {
            root = CouponUtils.parseResponse(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("微信下单返回格式异常（10401）", e);
        }
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("微信下单缺少支付数据（10401）");
        }
        JsonObject d = root.getAsJsonObject();
        getMapValue(d, "payAppId");
        // All field checks happen in the constructor; the first blank field, in the order
        // outtradeno, mchId, nonceStr, timestamp, sign, prepayId, is the one named in the message.
        return new WxPayParams(d, appId);
    }

    /** 支付方式为 1、有待确认的会员订单号而结果缺少订单号时为 true。 */
    static boolean isEmptyResult(String pendingMemberOutTradeNo, int payType, String resultOutTradeNo) {
        // Example: pending "A1", payType 1, result null gives true; payType 2 or an empty pending
        // number gives false.
        return payType == 1
            && pendingMemberOutTradeNo != null && !pendingMemberOutTradeNo.isEmpty()
            && (resultOutTradeNo == null || resultOutTradeNo.isEmpty());
    }

    /** 结果订单号是否为 "member:" 加待确认的会员订单号。 */
    public static boolean matchesMember(String pendingMemberOutTradeNo, String resultOutTradeNo) {
        // Pending "A1" matches only "member:A1"; an empty or null pending number never matches,
        // even against "member:".
        return pendingMemberOutTradeNo != null
            && !pendingMemberOutTradeNo.isEmpty()
            && ("member:" + pendingMemberOutTradeNo).equals(resultOutTradeNo);
    }

    public static boolean isMemberKey(String outTradeNo) {
        return outTradeNo != null && outTradeNo.startsWith("member:");
    }

    /**
     * Retries while the result is pending and attempts is 0 to 19; at 20 attempts it returns
     * false.
     */
    static boolean isRetryable(boolean resultPending, int attempts) {
        return resultPending && attempts < 20;
    }

    /** 结果码映射：6001 为取消，9000/8000/6004 为确认，其余为失败。 */
    static PayStatus toPayStatus(String resultStatus) {
        // Null or unknown codes fall through to FAILED, for example "4000" gives FAILED while
        // "8000" gives CONFIRM.
        if ("6001".equals(resultStatus)) {
            return PayStatus.CANCELED;
        }
        if (!"9000".equals(resultStatus) && !"8000".equals(resultStatus) && !"6004".equals(resultStatus)) {
            return PayStatus.FAILED;
        }
        return PayStatus.CONFIRM;
    }

    /**
     * 支付方式为 1 且回调属于当前会员订单时映射结果码：-2 为取消，0 为确认，其余为失败；
     * 不相关时返回 null。
     */
    static PayStatus resolveStatus(
        String pendingMemberOutTradeNo,
        int payType,
        int errCode,
        String resultOutTradeNo
    ) {
        // Returns null unless payType is 1 and the result either names the pending member order or
        // has no order number while one is pending; result "member:B2" with pending "A1" gives
        // null.
        if (payType != 1
            || (!matchesMember(pendingMemberOutTradeNo, resultOutTradeNo)
            && !isEmptyResult(pendingMemberOutTradeNo, payType, resultOutTradeNo))) {
            return null;
        }
        if (errCode == -2) {
            return PayStatus.CANCELED;
        }
        // errCode 0 gives CONFIRM; any other value besides -2, such as -1, gives FAILED.
        return errCode == 0 ? PayStatus.CONFIRM : PayStatus.FAILED;
    }
}
