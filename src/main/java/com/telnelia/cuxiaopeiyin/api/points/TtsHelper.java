/*
 * Pure helpers for the synthesizer: they map numeric service codes to command names, assemble the
 * request URL, and turn the response JSON into a TtsResult. parseResponse guarantees a non-empty
 * code and never leaves message or data null. This lets callers test them with isEmpty directly.
 */
package com.telnelia.cuxiaopeiyin.api.points;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;

final class TtsHelper {
    static final class TtsResult {
        final String code;
        final String message;
        final String data;

        TtsResult(String code, String message, String data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * Only these five codes are accepted. Any other value, such as "12003", throws
     * IllegalArgumentException.
     */
    static String toCommandName(String code) {
        return switch (code) {
            case "12001" -> "synth";
            case "12002" -> "addMusic";
            case "12012" -> "splitText";
            case "12013" -> "createLrc";
            case "12014" -> "synthV2";
            default -> throw new IllegalArgumentException("Unknown TTS command " + code);
        };
    }

    /**
     * Concatenates the fields with no encoding. For example, code 12001, app id A and timestamp T
     * give the base followed by "c=12001&v=9.1&a=A&t=T".
     */
    static String buildUrl(String code, String appId, String timestamp) {
        return ApiHosts.TTS
                + "c=" + code
                + "&v=9.1"
                + "&a=" + appId
                + "&t=" + timestamp;
    }

    static TtsResult parseResponse(String responseData) {
        // Throws a RuntimeException if the text cannot be parsed as a JSON object.
        JsonObject body = new JsonParser().parse(responseData).getAsJsonObject();
        String code = stringOrEmpty(body.get("code"));
        if (code.isEmpty()) {
            throw new IllegalArgumentException("Missing TTS response code");
        }
        JsonElement data = body.get("data");
        // The message comes from "message", falling back to "msg" when that is empty. Data that
        // passes the first check on the element becomes its string value, and any other present
        // element is serialized with toString. Data that is absent or fails the null-side check
        // becomes "".
        TtsResult result = new TtsResult(
                code,
                stringOrEmpty(body.get("message")).isEmpty()
                        ? stringOrEmpty(body.get("msg"))
                        : stringOrEmpty(body.get("message")),
                data != null && !data.isJsonNull()
                        ? data.isJsonPrimitive() ? data.getAsString() : data.toString()
                        : ""
        );
        return result;
    }

    private static String stringOrEmpty(JsonElement element) {
        // Returns "" for a missing element and for any element that fails the check. A nested
        // object under "code", for example, counts as missing.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
