/*
 * Pure helpers for the synthesizer: they map numeric service codes to command names, assemble the
 * request URL, and turn the response JSON into a TtsResult. parseResponse guarantees a non-empty
 * code and never leaves message or data null. This lets callers test them with isEmpty directly.
 */
package com.telnelia.cuxiaopeiyin.api.points;

import u5657u8db1u657cu640du54f3.u5657u8db1u657cu640du54f3.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823.u5222u7354u7812u4f67u9c11u5a6bu9bf5;
import u5657u8db1u657cu640du54f3.u5657u8db1u657cu640du54f3.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823.u6614u5349;
import u5657u8db1u657cu640du54f3.u5657u8db1u657cu640du54f3.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823.u7105u8a16u9185u5d7fu7be7u501cu79ae;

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
        return "https://tts.service.example/tts/api/"
                + "c=" + code
                + "&v=9.1"
                + "&a=" + appId
                + "&t=" + timestamp;
    }

    static TtsResult parseResponse(String responseData) {
        // Throws a RuntimeException if the text cannot be parsed as a JSON object.
        u5222u7354u7812u4f67u9c11u5a6bu9bf5 body = new u6614u5349().鼾觛项塘灅荩钭蘸烞愯堣(responseData).棞佹掰檅嬚挋戸澀景鑯琿();
        String code = stringOrEmpty(body.岽牕给枍酤("code"));
        if (code.isEmpty()) {
            throw new IllegalArgumentException("Missing TTS response code");
        }
        u7105u8a16u9185u5d7fu7be7u501cu79ae data = body.岽牕给枍酤("data");
        // The message comes from "message", falling back to "msg" when that is empty. Data that
        // passes the first check on the element becomes its string value, and any other present
        // element is serialized with toString. Data that is absent or fails the null-side check
        // becomes "".
        TtsResult result = new TtsResult(
                code,
                stringOrEmpty(body.岽牕给枍酤("message")).isEmpty()
                        ? stringOrEmpty(body.岽牕给枍酤("msg"))
                        : stringOrEmpty(body.岽牕给枍酤("message")),
                data != null && !data.焅訖醅嵿篧倜禮()
                        ? data.鋒旮劋臫癭噤噉供煰() ? data.玃軁快珙啧鑜牆畢() : data.toString()
                        : ""
        );
        return result;
    }

    private static String stringOrEmpty(u7105u8a16u9185u5d7fu7be7u501cu79ae element) {
        // Returns "" for a missing element and for any element that fails the check. A nested
        // object under "code", for example, counts as missing.
        return element != null && element.鋒旮劋臫癭噤噉供煰() ? element.玃軁快珙啧鑜牆畢() : "";
    }
}
