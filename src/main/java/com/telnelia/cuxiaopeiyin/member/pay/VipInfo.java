/*
 * Turns the JSON text of a membership query into an immutable snapshot of VIP status, end time,
 * the raw text and three non-negative totals. parse checks the response code, the data object, the
 * status value and the numberdetail array, and sums only entries whose sellgroup is "3". Every
 * failure reaches the caller as an IllegalArgumentException. The instance methods then answer
 * questions from that snapshot: the combined total, the VIP flag, an oil threshold and whether a
 * pay action is allowed.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import com.telnelia.cuxiaopeiyin.api.account.ResponseUtils;
import com.telnelia.cuxiaopeiyin.api.account.LoginUtils;

import java.math.BigDecimal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;

public final class VipInfo
{
    public final String vipStatus;
    public final String vipEndTime;
    public final String rawJson;
    public final BigDecimal freeRemaining;
    public final BigDecimal remainingQuantity;
    public final BigDecimal oil;

    private VipInfo(String vipStatus, String vipEndTime, String raw, BigDecimal freeRemaining, BigDecimal remainingQuantity, BigDecimal oil)
    {
        this.vipStatus = vipStatus;
        this.vipEndTime = vipEndTime;
        this.rawJson = raw;
        this.freeRemaining = freeRemaining;
        this.remainingQuantity = remainingQuantity;
        this.oil = oil;
    }

    public static VipInfo parse(String json)
    {
        try
        {
            // Malformed JSON or a top-level value that is not an object throws here, and the
            // generic catch below wraps it.
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            if (!"0".equals(ResponseUtils.getStringField(root, "code")))
            {
                throw new IllegalArgumentException("权益查询失败，请稍后重试");
            }
            JsonObject data = root.getAsJsonObject("data");
            if (data == null)
            {
                throw new IllegalArgumentException("权益信息不完整，请稍后重试");
            }
            String vipStatus = ResponseUtils.getStringField(data, "vipstatus");
            // Only "1", "0" and "-1" are accepted; any other value stops parsing.
            if (!"1".equals(vipStatus) && !"0".equals(vipStatus) && !"-1".equals(vipStatus))
            {
                throw new IllegalArgumentException("会员状态异常，请稍后重试");
            }

            // Totals start at zero, so a missing or JSON-null numberdetail yields three zeros.
            BigDecimal freeRemaining = BigDecimal.ZERO;
            BigDecimal remainingQuantity = BigDecimal.ZERO;
            BigDecimal oil = BigDecimal.ZERO;
            JsonElement numberDetail = data.get("numberdetail");
            if (numberDetail != null && !numberDetail.isJsonNull())
            {
                // numberdetail may be absent or null, but if present it must be an array of
                // objects.
                if (!numberDetail.isJsonArray())
                {
                    throw new IllegalArgumentException("积分信息异常，请稍后重试");
                }
                for (JsonElement item : numberDetail.getAsJsonArray())
                {
                    if (!item.isJsonObject())
                    {
                        throw new IllegalArgumentException("积分信息异常，请稍后重试");
                    }
                    JsonObject detail = item.getAsJsonObject();
                    // only entries of sell group 3 count toward the totals
                    if ("3".equals(ResponseUtils.getStringField(detail, "sellgroup")))
                    {
                        // Example: two group-3 entries with remainingfree "1.5" and "-2" give 1.5
                        // + 0 = 1.5, because getDecimal clamps negatives to zero.
                        freeRemaining = freeRemaining.add(getDecimal(detail, "remainingfree"));
                        remainingQuantity = remainingQuantity.add(getDecimal(detail, "remainingquantity"));
                        oil = oil.add(getDecimal(detail, "oil"));
                    }
                }
            }

            return new VipInfo(vipStatus, ResponseUtils.getStringField(data, "vipendtime"), json, freeRemaining, remainingQuantity, oil);
        } catch (IllegalArgumentException e)
        {
            // Messages raised above pass through unchanged. NumberFormatException is an
            // IllegalArgumentException, so a non-numeric amount also leaves through here, not
            // through the generic catch.
            throw e;
        } catch (Exception e)
        {
            // Any other failure, such as a data member that is not an object, gets the generic
            // message with the cause attached.
            throw new IllegalArgumentException("权益信息异常，请稍后重试", e);
        }
    }

    public static boolean hasSameAccount(String cachedUsername, String cachedToken, String username, String token)
    {
        // An empty normalized username returns false before the cached account is compared.
        return !LoginUtils.normalize(username).isEmpty() && LoginUtils.isSameAccount(cachedUsername, cachedToken, username, token);
    }

    private static BigDecimal getDecimal(JsonObject object, String key)
    {
        String value = ResponseUtils.getStringField(object, key);
        // An empty field counts as zero. Other text is parsed and negatives become zero, so "-3"
        // gives 0.
        if (value.isEmpty())
        {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value).max(BigDecimal.ZERO);
    }

    public boolean canUseAction(String action, String username)
    {
        // Only payVip and paySVip can pass. They pass for non-VIP users, or when the end time is
        // empty or equals the given username.
        return ("payVip".equals(action) || "paySVip".equals(action))
                && (!isVip() || vipEndTime.isEmpty() || vipEndTime.equals(username));
    }

    public String getTotalValue()
    {
        // Example: 1.50 + 2 + 0.5 = 4.00, which stripTrailingZeros and toPlainString turn into "4"
        // rather than "4E+0".
        return freeRemaining.add(remainingQuantity).add(oil).stripTrailingZeros().toPlainString();
    }

    public boolean isVip()
    {
        // Only "1" counts as VIP; "0" and "-1" both return false.
        return "1".equals(vipStatus);
    }

    public boolean isOilAtMost(String num)
    {
        // num must parse as a decimal or a NumberFormatException is thrown. Example: oil 5 with
        // "5" gives true.
        return oil.compareTo(new BigDecimal(num)) <= 0;
    }
}
