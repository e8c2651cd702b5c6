/*
 * Parses account API responses and builds login request parameters; every failure is an
 * IllegalArgumentException carrying user-facing text. parseResponse unwraps the envelope,
 * requiring code "0" and an object under data. The parse methods then read one field through
 * getStringField, which turns absent, non-primitive and literal "null" values into an empty
 * string.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import java.util.HashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Pure utility class — policy helpers + response parsing for account flows.
 */
public final class ResponseUtils {

    // ========== Policy Helpers ==========

    public static int parseGender(String sex) {
        String s = trimOrEmpty(sex);
        // Null, blank, "m", "man" or the Chinese word for male give 0; a numeric string gives its
        // number, e.g. "2" gives 2; any other text, e.g. "f", gives 1.
        if (s.isEmpty() || "m".equalsIgnoreCase(s) || "man".equalsIgnoreCase(s) || "\u7537".equals(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    // ========== Response Parsing ==========

    /**
     * Parse outer response envelope, validate code, return data JsonObject.
     * Internal helper — use specific parse methods below for actual data.
     */
    static JsonObject parseResponse(String result) {
        try {
            JsonObject response = new JsonParser().parse(result).getAsJsonObject();
            // code is compared as a string, so both "0" and a numeric 0 pass.
            if (!"0".equals(getStringField(response, "code"))) {
                String msg = getStringField(response, "msg");
                throw new IllegalArgumentException(msg.isEmpty() ? "请求失败，请重试" : msg);
            }
            JsonElement dataElement = response.get("data");
            if (dataElement == null || !dataElement.isJsonObject()) {
                throw new IllegalArgumentException("服务返回信息不完整，请重试");
            }
            return dataElement.getAsJsonObject();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("服务返回信息异常，请重试", e);
        }
    }

    /** Check code="0" and userid non-empty, return full data for session parsing. */
    public static JsonObject parseLoginResult(String result) {
        JsonObject dataJson = parseResponse(result);
        String userId = getStringField(dataJson, "userid");
        // true makes isValidUserId check only the user ID, so the empty openId is never looked at.
        if (!isValidUserId(userId, "", true)) {
            throw new IllegalArgumentException("登录信息不完整，请重试");
        }
        return dataJson;
    }

    /** Extract telephone from data; throws if it is absent. */
    public static String parseTelephone(String result) {
        String tel = getStringField(parseResponse(result), "telephone");
        if (tel.isEmpty()) {
            throw new IllegalArgumentException("未获取到手机号，请使用验证码登录");
        }
        return tel;
    }

    /**
     * Extract auth code from response data.
     */
    public static String parseAuthCode(String result) {
        String authCode = getStringField(parseResponse(result), "authcode");
        if (authCode.isEmpty()) {
            throw new IllegalArgumentException("验证码获取失败，请重试");
        }
        return authCode;
    }

    public static HashMap<String, Object> buildLoginParams(
            String loginType, String unionId, String openId, String name, String gender, String photo) {
        boolean sms = "SMS".equals(loginType);
        // "weixin" is accepted and sent as "WX", so the server only sees SMS or WX.
        if (!sms && !"WX".equals(loginType) && !"weixin".equals(loginType)) {
            throw new IllegalArgumentException("不支持的登录方式");
        }
        // unionId is always required; openId is required only for the WeChat types.
        if (trimOrEmpty(unionId).isEmpty() || (!sms && trimOrEmpty(openId).isEmpty())) {
            throw new IllegalArgumentException(sms ? "未获取到手机号，请重试" : "微信授权信息不完整，请重新授权");
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("authtype", sms ? "SMS" : "WX");
        params.put("unionid", trimOrEmpty(unionId));
        if (!sms) {
            params.put("openid", trimOrEmpty(openId));
        }
        params.put("name", trimOrEmpty(name));
        // A blank gender sends an empty sex; otherwise it is the parseGender code as text, e.g.
        // "man" sends "0".
        params.put("sex", trimOrEmpty(gender).isEmpty() ? "" : String.valueOf(parseGender(gender)));
        params.put("photo", trimOrEmpty(photo));
        return params;
    }

    // ========== Pure Validation Helpers ==========

    /** Check if a user ID is valid (non-empty, not "0", not "null"). */
    public static boolean isValidUserId(String userId, String openId, boolean emailOnly) {
        String id = trimOrEmpty(userId);
        // Rejects empty, "0" and "null" in any case after trimming.
        if (id.isEmpty() || "0".equals(id) || "null".equalsIgnoreCase(id)) {
            return false;
        }

        if (emailOnly) {
            return true;
        }

        String openIdValue = trimOrEmpty(openId);
        return !openIdValue.isEmpty() && !"null".equalsIgnoreCase(openIdValue);
    }

    /** Extract a string field from JSON, returning "" if absent or null. */
    public static String getStringField(JsonObject json, String key) {
        JsonElement el = json.get(key);
        // Objects, arrays and JSON null give "" instead of throwing.
        if (el == null || !el.isJsonPrimitive()) {
            return "";
        }
        String value = el.getAsString();
        // Example: " abc " becomes "abc", and "NULL" becomes "".
        return "null".equalsIgnoreCase(value) ? "" : trimOrEmpty(value);
    }
}
