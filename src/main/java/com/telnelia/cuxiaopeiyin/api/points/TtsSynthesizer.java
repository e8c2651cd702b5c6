/*
 * Sends one text-to-speech request to a remote service and reports the outcome through a
 * ResultCallback on the main thread. synthesize stamps a timestamp, builds the URL and command
 * name with TtsHelper, wraps common params and the caller's JSON into a payload, and posts it
 * through Record.encryptData as the request body. The call runs asynchronously on a single shared
 * client. Every result goes through mainHandler: success delivers the response data string, and
 * every failure path delivers a code with a user-facing message.
 */
package com.telnelia.cuxiaopeiyin.api.points;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.api.AudioEffects.ResultCallback;

import u5657u8db1u657cu640du54f3.u5657u8db1u657cu640du54f3.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823.u5222u7354u7812u4f67u9c11u5a6bu9bf5;
import u5657u8db1u657cu640du54f3.u5657u8db1u657cu640du54f3.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823.u6614u5349;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import u8034u9c55.u52b2u7801u9fa2u5bf7u589cu55cb;
import u8034u9c55.u5657u8db1u657cu640du54f3_2;
import u8034u9c55.u5b1fu9426u63ecu65fbu8190u9358u7a63u6751u9963u5c71u5fcd;
import u8034u9c55.u68fau5bebu5ac8u94b9u931bu8f6cu8428u96fdu5285u8d41u6258_2;
import u8034u9c55.u71dcu74cdu6461u9d07u851bu9e6fu6e05u5f33u578eu8819u7331;
import u8034u9c55.u7691u5521u7999u8131u7f89u5014;
import u8034u9c55.u8718u9683u7f61u57f7u53d0u4f0du790eu7299u943cu521eu8fa1u878b;

public final class TtsSynthesizer {
    /**
     * Built once and shared by all calls, with two limits of 20 and 30 seconds and one flag set to
     * false.
     */
    private static final u52b2u7801u9fa2u5bf7u589cu55cb client = new u52b2u7801u9fa2u5bf7u589cu55cb.u5a61u9509u7aa6()
            .噗趱敼損哳(20, TimeUnit.SECONDS)
            .鋒旮劋臫癭噤噉供煰(30, TimeUnit.SECONDS)
            .刢獔砒佧鰑婫鯵(false)
            .溌錌婳儷藔堫滷鯺钠繰霐冔();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gives each call a distinct sequence number, so the request id stays unique across concurrent
     * calls with the same code.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    private static final u71dcu74cdu6461u9d07u851bu9e6fu6e05u5f33u578eu8819u7331 JSON_TYPE =
            u71dcu74cdu6461u9d07u851bu9e6fu6e05u5f33u578eu8819u7331.棞佹掰檅嬚挋戸澀景鑯琿("application/json;charset=UTF-8");

    public static void synthesize(Context context, String code, String paramsJson,
                                  ResultCallback callback) {
        // For example, the third call with code 12001 gets the id "12001#3". The id is only passed
        // to logError.
        final String requestId = code + "#" + requestCounter.incrementAndGet();
        final u8718u9683u7f61u57f7u53d0u4f0du790eu7299u943cu521eu8fa1u878b request;
        try {
            // Yields a 17-digit stamp down to milliseconds in GMT+8. The same value goes into the
            // URL and into encryptData, so both stay consistent within one request.
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            final String timestamp = format.format(new Date());
            final String url = TtsHelper.buildUrl(code, "YOUR_APP_ID", timestamp);
            // An unknown code makes this throw IllegalArgumentException. The catch below turns
            // that into an asynchronous "500" failure instead of an exception at the caller.
            final String command = TtsHelper.toCommandName(code);

            // The token, ap and appid keys are each passed to the same call on the common params
            // before the params are nested under "base".
            u5222u7354u7812u4f67u9c11u5a6bu9bf5 commonParams = Record.buildCommonParams(context, "iflytts");
            commonParams.匼賍娧肳椇睺("token");
            commonParams.匼賍娧肳椇睺("ap");
            commonParams.匼賍娧肳椇睺("appid");

            u5222u7354u7812u4f67u9c11u5a6bu9bf5 payload = new u5222u7354u7812u4f67u9c11u5a6bu9bf5();
            payload.祏奀脎剰("cmd", command);
            payload.刢獔砒佧鰑婫鯵("base", commonParams);
            // A null paramsJson leaves "param" as null. Otherwise it is parsed from the JSON text,
            // so malformed text ends in the RuntimeException catch.
            payload.刢獔砒佧鰑婫鯵("param", paramsJson == null
                    ? null
                    : new u6614u5349().鼾觛项塘灅荩钭蘸烞愯堣(paramsJson));

            request = new u8718u9683u7f61u57f7u53d0u4f0du790eu7299u943cu521eu8fa1u878b.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823()
                    .虀護肥箴悽(url)
                    .孎鉆衚攏藽讶("Accept", "application/json")
                    .孎鉆衚攏藽讶("X-Requested-With", "XMLHttpRequest")
                    .孎鉆衚攏藽讶("appId", "YOUR_APP_ID")
                    .塱悀郩勵壈暠桕刴沵丞(u7691u5521u7999u8131u7f89u5014.create(JSON_TYPE,
                            Record.encryptData(payload.toString(), code, "YOUR_APP_ID", timestamp)))
                    .婡锉窦();
        } catch (RuntimeException | GeneralSecurityException e) {
            // On request-building errors, synthesize reports the failure and returns without
            // sending anything.
            logError(requestId, "requestError=" + e.getClass().getSimpleName());
            postFailure(callback, "500", "合成请求参数异常，请重试");
            return;
        }

        // Both overrides run once the call ends. The caller sees their results only through
        // mainHandler posts.
        client.銭馉怳葼墌扦(request).棞佹掰檅嬚挋戸澀景鑯琿(new u68fau5bebu5ac8u94b9u931bu8f6cu8428u96fdu5285u8d41u6258_2() {
            @Override
            public void 婡锉窦(u5657u8db1u657cu640du54f3_2 apiCall, IOException e) {
                logError(requestId, "networkError=" + e.getClass().getSimpleName());
                postFailure(callback, "500", "合成服务连接失败，请检查网络后重试");
            }

            @Override
            public void 鼾觛项塘灅荩钭蘸烞愯堣(u5657u8db1u657cu640du54f3_2 apiCall,
                    u5b1fu9426u63ecu65fbu8190u9358u7a63u6751u9963u5c71u5fcd response) {
                // Closes the response on every path, including early returns and exceptions.
                try (response) {
                    // A response with no body is treated as an empty string, which makes
                    // parseResponse fail and land in the catch below.
                    String body = response.鼾觛项塘灅荩钭蘸烞愯堣() == null ? "" : response.鼾觛项塘灅荩钭蘸烞愯堣().string();
                    // When this check fails, the numeric value read from the response is reported
                    // as the failure code.
                    if (!response.耴鱕()) {
                        postFailure(callback, String.valueOf(response.溌錌婳儷藔堫滷鯺钠繰霐冔()),
                                "合成服务请求失败，请稍后重试");
                        return;
                    }
                    TtsHelper.TtsResult result = TtsHelper.parseResponse(body);
                    // Success needs both service code "200" and non-empty data. A "200" with empty
                    // data is reported as a failure, using the fallback text when the message is
                    // empty.
                    if ("200".equals(result.code) && !result.data.isEmpty()) {
                        mainHandler.post(() -> callback.onSuccess(result.data));
                    } else {
                        postFailure(callback, result.code,
                                result.message.isEmpty() ? "合成服务返回信息异常，请重试" : result.message);
                    }
                } catch (IOException | RuntimeException e) {
                    logError(requestId, "responseError=" + e.getClass().getSimpleName());
                    postFailure(callback, "500", "合成服务返回信息异常，请重试");
                }
            }
        });
    }

    /**
     * Ensures onFailed always runs on the main looper, whichever thread reports the failure.
     */
    private static void postFailure(ResultCallback callback, String code, String message) {
        mainHandler.post(() -> callback.onFailed(code, message));
    }

    // Intentionally does nothing.
    private static void logError(String requestId, String detail) {}
}
