/*
 * Classifies an error code and message as an insufficient-points error or not, and converts
 * booleans to 1/0 flags.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

/** 积分余额不足判定：错误码为 0 或 200 时不是余额不足；为 203 或 100056 时是余额不足；
 * 其余按消息是否含"积分不足/积分余额不足/积分已用尽/积分额度已用完"判定。 */
public final class PointsErrorCheck {

    /**
     * @param errorCode 错误码
     * @param message   错误消息
     * @return 0/200 → false；203/100056 → true；其余按消息关键词判定
     */
    public static boolean isPointsInsufficient(String errorCode, String message) {
        // Success codes are checked first, so "0" or "200" returns false even when the message
        // contains a points keyword.
        if ("0".equals(errorCode) || "200".equals(errorCode)) {
            return false;
        }
        if ("203".equals(errorCode) || String.valueOf(100056).equals(errorCode)) {
            return true;
        }
        // A null message with any other code, such as "500", returns false rather than throwing.
        if (message == null) {
            return false;
        }
        return message.contains("积分不足")
            || message.contains("积分余额不足")
            || message.contains("积分已用尽")
            || message.contains("积分额度已用完");
    }

    /** 布尔转标志位：true 为 1，false 为 0。 */
    public static int boolToInt(boolean b) {
        return b ? 1 : 0;
    }
}
