/*
 * Parses login responses into user profiles, and compares and tags account identifiers. Every
 * check goes through normalize, so null, blank, "0" and "null" all mean no value. toUserProfile
 * relies on getUserId, which prefers userid and falls back to guestid.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import java.util.HashMap;

import com.google.gson.JsonObject;

public final class LoginUtils {
    public static JsonObject toUserProfile(String json) {
        JsonObject userProfile = ResponseUtils.parseResponse(json);
        // Rejects the profile only when both userid and guestid normalize to empty.
        if (getUserId(userProfile).isEmpty()) {
            throw new IllegalArgumentException("游客登录信息不完整，请重试");
        }
        return userProfile;
    }

    public static boolean isSameAccount(String storedUserId, String storedMobile,
                                        String userId, String mobile) {
        // Both sides are normalized, so a stored "0" matches a null userId.
        return normalize(storedUserId).equals(normalize(userId)) &&
                normalize(storedMobile).equals(normalize(mobile));
    }

    public static String getUserId(JsonObject userProfile) {
        String userId = normalize(ResponseUtils.getStringField(userProfile, "userid"));
        if (!userId.isEmpty()) {
            return userId;
        }
        return normalize(ResponseUtils.getStringField(userProfile, "guestid"));
    }

    /**
     * The id of the account signed in on this device, or "" when there is none.
     */
    public static String getUserId(Context context) {
        UserInfo.getInstance(context);
        return normalize(UserInfo.userId);
    }

    public static String resolveLoginCode(String mobile) {
        // Picks one of two fixed codes by whether the mobile normalizes to empty, so null and "0"
        // both pick the first.
        return normalize(mobile).isEmpty() ? "10002" : "10009";
    }

    public static boolean containsToken(String storedValue, String defaultValue, String expectedToken) {
        String tokens = (storedValue == null || storedValue.isEmpty()) ? defaultValue : storedValue;
        // Matching is exact and untrimmed: with default "a,b", a stored "" and expected "b" give
        // true, but a stored "a, b" does not match "b".
        String[] values = tokens.split(",");
        for (String value : values) {
            if (value.equals(expectedToken)) {
                return true;
            }
        }
        return false;
    }

    // Trims the value; null, "0" and "null" all count as empty.
    public static String normalize(String value) {
        String text = value == null ? "" : value.trim();
        return "0".equals(text) ||
                "null".equalsIgnoreCase(text) ? "" : text;
    }

    public static HashMap<String, Object> putGuestId(HashMap<String, Object> map, String guestId) {
        if (!normalize(guestId).isEmpty()) {
            // Changes and returns the same map; an empty guest id leaves it unchanged.
            map.put("guestid", normalize(guestId));
        }
        return map;
    }
}
