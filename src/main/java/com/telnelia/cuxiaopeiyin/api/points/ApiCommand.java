/*
 * Defines the remote commands, each with an id, a code, a command name and a path prefix.
 * buildRequest wraps caller parameters in a {cmd, base, param} envelope, and execute sends it
 * through ApiClient.sendRequest. On success, parseResponse turns the reply's data object into the
 * result and adds status and descinfo, and the caller's callback gets it as a string. Parse errors
 * and error codes are turned into failures, except where a sample-list command is answered with an
 * empty list.
 */
package com.telnelia.cuxiaopeiyin.api.points;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;

public enum ApiCommand {
    RECORDS("1024", "11312", "GetRecordSamples", ApiPath.RESOURCE_OLD_API),
    RECORD_TYPES("1027", "11313", "GetRecordSampleType", ApiPath.RESOURCE_OLD_API),
    TEXT_SAMPLES("1025", "11277", "GetTextSamples", ApiPath.RESOURCE_OLD_API),
    TEXT_TYPES("1026", "11278", "GetTextSampleType", ApiPath.RESOURCE_OLD_API),
    ONLINE_MUSIC("1018", "11253", "QueryOnlineMusicList", ApiPath.RESOURCE_OLD_API),
    FIRST_USE("1048", "11314", "UseStatistic", ApiPath.RESOURCE_OLD_API),
    GIFT("1012", "11256", "ActivateGiftCard", ApiPath.RESOURCE_OLD_API),
    INVITERS("1051", "11232", "GetInviterList", ApiPath.RESOURCE_OLD_API),
    BIND_INVITER("1052", "11235", "BindUser", ApiPath.RESOURCE_OLD_API),
    INVITE_RECORD("1054", "11233", "GetInviteRecord", ApiPath.RESOURCE_OLD_API),
    AWARD_RECORD("1055", "11254", "GetAwardRecord", ApiPath.RESOURCE_OLD_API),
    WITHDRAW("1056", "11236", "WithdrawCash", ApiPath.RESOURCE_OLD_API),
    INVITE_INFO("1053", "10015", "GetInviteInfo", ApiPath.BASE_API),
    TIME("1114", "10505", "GetTimestamp", ApiPath.BASE_API),
    GRAY_CONTROL("1076", "10301", "GrayControl", ApiPath.BASE_API),
    ACCOUNT_UPDATE("1005", "10003", "UserUpdate", ApiPath.BASE_API),
    ACCOUNT_DELETE("1037", "10005", "UserUnregister", ApiPath.BASE_API),
    BILLS("1030", "10403", "GetBills", ApiPath.BASE_API),
    FEEDBACK("1088", "10501", "SendAdvice", ApiPath.BASE_API);

    final String id;
    final String code;
    final String command;
    final String apiPath;
    /**
     * True only for RECORDS and RECORD_TYPES (codes 11312 and 11313). It selects version 1.0, the
     * numeric apiVersion in requests and the 10002 empty-list handling.
     */
    final boolean isSampleList;
    final String version;

    ApiCommand(String id, String code, String command, ApiPath api) {
        this.id = id;
        this.code = code;
        this.command = command;
        this.apiPath = api.getPath();
        this.isSampleList = ("11312".equals(code) || "11313".equals(code));
        this.version = (this.isSampleList) ? "1.0" : "9.0";
    }

    /**
     * Linear scan over all constants; returns null for an unknown id, so callers must check. For
     * example, "1030" yields BILLS.
     */
    public static ApiCommand fromId(String id) {
        for (ApiCommand cmd : ApiCommand.values()) {
            if (cmd.id.equals(id)) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Returns "" when the key is absent, holds JSON null, or holds an array or object. A primitive
     * such as the number 5 comes back as "5".
     */
    static String getStringOrEmpty(JsonObject json, String key) {
        JsonElement item = json.get(key);
        if (item != null && item.isJsonPrimitive()) {
            return item.getAsString();
        }
        return "";
    }

    /**
     * Does nothing if a "history" array already exists. Otherwise each object in "bill" becomes a
     * record with renamed keys (ordertime to time, outtradeno to tradeno, desc to description,
     * billtype to type), and non-object entries are skipped. A missing "bill" still yields an
     * empty history.
     */
    private static void addBillHistory(JsonObject json) {
        if (json.has("history") && json.get("history").isJsonArray()) return;
        JsonArray ids = new JsonArray();
        JsonElement billList = json.get("bill");
        if (billList != null && billList.isJsonArray()) {
            for (JsonElement entry : billList.getAsJsonArray()) {
                if (!entry.isJsonObject()) continue;
                JsonObject billObj = entry.getAsJsonObject();
                JsonObject record = new JsonObject();
                record.addProperty("userid", getStringOrEmpty(billObj, "userid"));
                record.addProperty("time", getStringOrEmpty(billObj, "ordertime"));
                record.addProperty("fee", getStringOrEmpty(billObj, "fee"));
                record.addProperty("tradeno", getStringOrEmpty(billObj, "outtradeno"));
                record.addProperty("description", getStringOrEmpty(billObj, "desc"));
                record.addProperty("type", getStringOrEmpty(billObj, "billtype"));
                ids.add(record);
            }
        }
        json.add("history", ids);
    }

    /**
     * Malformed JSON or a non-object root throws from the parser. execute catches this along with
     * the missing-list exception below.
     */
    JsonObject parseResponse(String s) {
        JsonObject root = new JsonParser().parse(s).getAsJsonObject();
        JsonElement data = root.get("data");
        JsonObject result;
        // A missing or non-object "data" falls back to an empty object, so status and descinfo can
        // still be attached.
        if (data != null && data.isJsonObject()) {
            result = data.getAsJsonObject();
        } else {
            result = new JsonObject();
        }
        // The record, text and music lists must carry an "items" array. Without one the reply is
        // rejected instead of being passed on empty.
        if ((isSampleList || this == TEXT_SAMPLES || this == TEXT_TYPES || this == ONLINE_MUSIC)
                && (!result.has("items") || !result.get("items").isJsonArray())) {
            throw new IllegalArgumentException("Missing resource list");
        }
        result.addProperty("status", getStringOrEmpty(root, "code"));
        result.addProperty("descinfo", getStringOrEmpty(root, "msg"));
        // GIFT results always carry "value", defaulting to 1 when the server omitted it.
        if (this == GIFT && !result.has("value")) result.addProperty("value", 1);
        if (this == BILLS) addBillHistory(result);
        return result;
    }

    boolean isSessionExpired(String code) {
        return isSampleList && "10002".equals(code);
    }

    public void execute(Context context, String param, ResultCallback callback) {
        ApiClient.sendRequest(context, this, param, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                String result;
                // Any RuntimeException from parsing becomes a failure with a fixed user message,
                // so onSuccess receives only a well-formed result.
                try {
                    result = parseResponse(response).toString();
                } catch (RuntimeException e) {
                    callback.onFailed("服务返回信息异常，请重试");
                    return;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(String message) {
                ResultCallback.super.onFailed(message);
            }

            @Override
            public void onFailed(final String code, final String msg) {
                // sample-list commands answer code 10002 with an empty list instead of an error
                if (isSessionExpired(code)) {
                    callback.onSuccess(emptyResponse().toString());
                } else if ("100027".equals(code)) {
                    // the upgrade status reaches the callers' own status check, as a reply does
                    JsonObject result = new JsonObject();
                    result.addProperty("status", code);
                    result.addProperty("descinfo", msg);
                    callback.onSuccess(result.toString());
                } else {
                    callback.onFailed(msg);
                }
            }
        });
    }

    /**
     * Has the same shape as a parsed list reply (status "0", blank descinfo, empty items), so
     * callers need no special case.
     */
    JsonObject emptyResponse() {
        JsonObject result = new JsonObject();
        result.addProperty("status", "0");
        result.addProperty("descinfo", "");
        result.add("items", new JsonArray());
        return result;
    }

    /**
     * Mutates the caller's base object. RECORDS and RECORD_TYPES get apiVersion as the number 1,
     * while TEXT_SAMPLES and TEXT_TYPES get it as the string "9".
     */
    JsonObject buildRequest(JsonObject base, String param) {
        if (isSampleList) base.addProperty("apiVersion", 1);
        if (this == TEXT_SAMPLES || this == TEXT_TYPES) {
            base.addProperty("apiVersion", "9");
        }
        // A null or empty param gives an empty object. Any other text must parse to a JSON object
        // or this throws.
        JsonObject params = (param == null || param.isEmpty())
                ? new JsonObject()
                : new JsonParser().parse(param).getAsJsonObject();
        // Splits the "url" text on line breaks, trims each line, drops blank ones and replaces the
        // field with a list. For example, "a\n\n b \r\n" becomes "a" and "b", and a missing url
        // gives an empty list.
        if (this == FEEDBACK) {
            JsonArray ids = new JsonArray();
            for (String line : getStringOrEmpty(params, "url").split("\\r?\\n")) {
                if (!line.trim().isEmpty()) ids.add(line.trim());
            }
            params.add("url", ids);
        }
        JsonObject root = new JsonObject();
        root.addProperty("cmd", command);
        root.add("base", base);
        root.add("param", params);
        return root;
    }
}
