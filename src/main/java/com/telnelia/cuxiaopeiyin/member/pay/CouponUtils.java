/*
 * Parses JSON service responses into immutable lists of products and coupons, then picks a coupon
 * for a product and computes the price to show. parseResponse requires a "code" of "0" and unwraps
 * "data", and parseProducts and parseCoupons build one Product or Coupon per array item. One
 * malformed item makes the whole parse throw IllegalArgumentException. Applicability, availability
 * and the final price all depend on the same allowVip flag and on a start time that callers supply
 * through a Scorer. Nothing is shared between calls: the methods are static and the parsed objects
 * are immutable.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CouponUtils {
    public interface Scorer { long score(Coupon coupon); }

    /**
     * Gives "" for a missing or JSON-null key, so the constructors test fields with isEmpty()
     * rather than null checks.
     */
    public static String optString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Returns the first product in list order that the coupon applies to, or null when the coupon
     * is null or nothing matches.
     */
    public static Product findMatchingProduct(List<Product> products, Coupon coupon, boolean allowVip) {
        if (coupon == null) {
            return null;
        }
        for (Product product : products) {
            if (coupon.isApplicableTo(product, allowVip)) {
                return product;
            }
        }
        return null;
    }

    private static long parseLongOrZero(String raw) {
        try {
            // Negative values clamp to 0, and unparsable or overflowing text also yields 0, so
            // "-5" becomes 0.
            return Math.max(0, Long.parseLong(raw));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static BigDecimal parseAmount(String raw) {
        try {
            // An empty string, which optString returns for a missing key, fails here too, so a
            // missing "price" or "realprice" rejects the whole response.
            return new BigDecimal(raw);
        } catch (Exception ignored) {
            throw new IllegalArgumentException("金额信息异常，请刷新后重试");
        }
    }

    // Length-prefixed so that different splits of the ids cannot produce the same key.
    public static String buildKey(String productId, String priceId, String couponId) {
        String left = productId == null ? "" : productId;
        String right = priceId == null ? "" : priceId;
        // For example, "ab" and "c" give "2:ab1:c:" followed by the coupon id, while "a" and "bc"
        // give "1:a2:bc:". A null couponId is concatenated as the text "null".
        return left.length() + ":" + left + right.length() + ":" + right + ":" + couponId;
    }

    public static List<Coupon> parseCoupons(String json) {
        JsonElement data = parseResponse(json);
        if (data == null || !data.isJsonObject()) {
            throw new IllegalArgumentException("优惠券信息异常");
        }
        // A missing or null "coupo" means no coupons, but any other non-array value is treated as
        // an error.
        JsonElement coupons = data.getAsJsonObject().get("coupo");
        if (coupons == null || coupons.isJsonNull()) {
            return Collections.emptyList();
        }
        if (!coupons.isJsonArray()) {
            throw new IllegalArgumentException("优惠券信息异常");
        }
        List<Coupon> result = new ArrayList<>();
        for (JsonElement item : coupons.getAsJsonArray()) {
            // Coupon's constructor throws on a bad price, so one bad item discards the whole list.
            result.add(new Coupon(item.getAsJsonObject()));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Scans in list order. The first applicable coupon whose scored start is after now is returned
     * at once; otherwise the first applicable coupon with a start of 0 and a future endTime is
     * kept. With now=100 and scores 0 then 150, the second coupon wins. Returns null if nothing
     * qualifies.
     */
    public static Coupon selectBestCoupon(List<Coupon> coupons, Product product, boolean allowVip, long now, Scorer scorer) {
        Coupon selected = null;
        for (Coupon coupon : coupons) {
            long startTime = scorer.score(coupon);
            if (coupon.isApplicableTo(product, allowVip) && coupon.isAvailable(startTime, now)) {
                if (startTime > now) {
                    return coupon;
                }
                if (selected == null) {
                    selected = coupon;
                }
            }
        }
        return selected;
    }

    public static List<Product> parseProducts(String json) {
        JsonElement data = parseResponse(json);
        if (data == null || !data.isJsonArray()) {
            throw new IllegalArgumentException("商品信息异常，请刷新后重试");
        }
        List<Product> result = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray()) {
            result.add(new Product(item.getAsJsonObject()));
        }
        return Collections.unmodifiableList(result);
    }

    public static String calcFinalPrice(Product product, Coupon coupon, boolean couponSelected, long startTime, long now, boolean allowVip) {
        BigDecimal finalPrice = product.realPrice;
        // Unlike isAvailable, a startTime of 0 never qualifies here; the start must be strictly
        // after now.
        boolean applyCoupon = couponSelected && coupon != null
                && coupon.isApplicableTo(product, allowVip)
                && startTime > now && coupon.endTime > now;
        if (applyCoupon) {
            // isApplicableTo already requires amount below realPrice, so a realPrice of 30 with an
            // amount of 5 gives "25" and the result stays positive.
            finalPrice = finalPrice.subtract(coupon.amount);
        }
        return formatAmount(finalPrice);
    }

    public static String formatAmount(BigDecimal value) {
        // Drops trailing zeros without scientific notation, so "25.00" prints "25" and 1E+1 prints
        // "10".
        return value.stripTrailingZeros().toPlainString();
    }

    static JsonElement parseResponse(String json) {
        JsonObject response = new JsonParser().parse(json).getAsJsonObject();
        // Any other code, including a missing one (read as ""), throws; "data" is returned
        // unchecked and may be null.
        if (!"0".equals(optString(response, "code"))) {
            throw new IllegalArgumentException("服务请求失败，请稍后重试");
        }
        return response.get("data");
    }

    public static final class Product {
        public final String productId;
        public final String priceId;
        public final String name;
        public final String title;
        public final String appNote;
        public final String appSubtitle;
        public final String quantity;
        public final String sellQuantity;
        public final BigDecimal realPrice;
        public final BigDecimal originalPrice;
        public final boolean subscribed;
        /**
         * Auto-renew products are paid by Alipay only, so WeChat is refused for them.
         */
        public final boolean wxDisabled;

        private Product(JsonObject json) {
            productId = optString(json, "productid");
            priceId = optString(json, "productpriceid");
            name = optString(json, "productname");
            title = optString(json, "title");
            appNote = optString(json, "appnote");
            appSubtitle = optString(json, "appsubtitle");
            quantity = optString(json, "quantity");
            sellQuantity = optString(json, "sellquantity");
            realPrice = parseAmount(optString(json, "realprice"));
            String original = optString(json, "orginalprice");
            // When "orginalprice" is absent, the original price falls back to realPrice.
            originalPrice = original.isEmpty() ? realPrice : parseAmount(original);
            subscribed = "1".equals(optString(json, "issubscribe"));
            wxDisabled = subscribed;
            // Invariant for every Product: both ids are non-empty and not "0", the name is
            // non-empty and realPrice is positive.
            if (productId.isEmpty() || "0".equals(productId) || priceId.isEmpty() || "0".equals(priceId) || name.isEmpty() || realPrice.signum() <= 0) {
                throw new IllegalArgumentException("商品信息不完整，请刷新后重试");
            }
        }

        public boolean isVip() {
            return name.contains("viplife");
        }

        /**
         * Chooses the label in priority order: when allowVip is set, a points label from
         * sellQuantity or else the title; otherwise the title, then a fixed label for VIP names,
         * then a month count from quantity, e.g. "12" gives "12个月会员".
         */
        public String getLabel(boolean allowVip) {
            if (allowVip) {
                return sellQuantity.isEmpty() ? title : sellQuantity + "积分";
            }
            if (!title.isEmpty()) {
                return title;
            }
            if (isVip()) {
                return "终身会员";
            }
            return quantity.isEmpty() ? "会员" : quantity + "个月会员";
        }
    }

    public static final class Coupon {
        public final String couponId;
        public final String desc;
        public final BigDecimal amount;
        public final long endTime;
        public final List<String> productIds;

        private Coupon(JsonObject json) {
            String actualId = optString(json, "coupoid");
            // Falls back to "id" when "coupoid" is missing or empty, so couponId may still end up
            // empty.
            couponId = actualId.isEmpty() ? optString(json, "id") : actualId;
            desc = optString(json, "desc");
            amount = parseAmount(optString(json, "price"));
            endTime = parseTimestamp(optString(json, "endtime"));
            List<String> limited = new ArrayList<>();
            JsonElement ids = json.get("productid");
            // A missing or non-array "productid" leaves the list empty, which isApplicableTo
            // treats as valid for any product.
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    limited.add(id.getAsString());
                }
            }
            productIds = Collections.unmodifiableList(limited);
        }

        public boolean isAvailable(long startTime, long now) {
            // A startTime of 0 means there is no start constraint; otherwise the start must lie
            // strictly in the future.
            return endTime > now && (startTime == 0 || startTime > now);
        }

        // Expiry capped at now + validFor; 0 when the coupon is expired or unusable.
        public long getExpiry(long now, long validFor) {
            long expiry = endTime;
            return expiry > now && amount.signum() > 0 && !couponId.isEmpty() && validFor > 0
                    ? Math.min(endTime, now + validFor) : 0;
        }

        public boolean isApplicableTo(Product product, boolean allowVip) {
            // Returns false whenever allowVip is set or the product is not VIP, and the discount
            // must be strictly below the price, so an amount of 30 on a realPrice of 30 is
            // rejected.
            if (allowVip || product == null || !product.isVip() || couponId.isEmpty() || amount.signum() <= 0 || amount.compareTo(product.realPrice) >= 0) {
                return false;
            }
            return productIds.isEmpty() || productIds.contains(product.productId);
        }
    }

    private static long parseTimestamp(String raw) {
        // All-digit text is taken as a number directly; other text is read as a Shanghai-time date
        // and returned as epoch seconds, and any failure gives 0.
        if (raw.matches("\\d+")) {
            return parseLongOrZero(raw);
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // and is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // Strict parsing rejects values such as month 13 instead of rolling them into the next
            // year.
            format.setLenient(false);
            return format.parse(raw).getTime() / 1000;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
