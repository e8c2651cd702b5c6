/*
 * Classifies a response as quota-exhausted: success codes never count, two fixed codes always do,
 * and otherwise the message text decides.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

public final class ResultCodeChecker {
    // True when the response signals that the character quota is used up
    public static boolean isQuotaExhausted(String code, String message) {
        if ("0".equals(code) || "200".equals(code)) {
            return false;
        }
        if ("100051".equals(code) || "100052".equals(code)) {
            return true;
        }
        // With any other code, a null message is never treated as exhausted.
        if (message == null) {
            return false;
        }
        return message.contains("字符")
                && (message.contains("不足") || message.contains("已用尽")
                || message.contains("已用完") || message.contains("字符包耗尽"));
    }
}
