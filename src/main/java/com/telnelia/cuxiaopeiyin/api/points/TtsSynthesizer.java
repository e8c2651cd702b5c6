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

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Request;

public final class TtsSynthesizer {
    /**
     * Built once and shared by all calls, with two limits of 20 and 30 seconds and one flag set to
     * false.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gives each call a distinct sequence number, so the request id stays unique across concurrent
     * calls with the same code.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    private static final MediaType JSON_TYPE =
            MediaType.parse("application/json;charset=UTF-8");

    public static void synthesize(Context context, String code, String paramsJson,
                                  ResultCallback callback) {
        // For example, the third call with code 12001 gets the id "12001#3". The id is only passed
        // to logError.
        final String requestId = code + "#" + requestCounter.incrementAndGet();
        final Request request;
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
            JsonObject commonParams = ApiClient.buildCommonParams(context, "iflytts");
            commonParams.remove("token");
            commonParams.remove("ap");
            commonParams.remove("appid");

            JsonObject payload = new JsonObject();
            payload.addProperty("cmd", command);
            payload.add("base", commonParams);
            // A null paramsJson leaves "param" as null. Otherwise it is parsed from the JSON text,
            // so malformed text ends in the RuntimeException catch.
            payload.add("param", paramsJson == null
                    ? null
                    : new JsonParser().parse(paramsJson));

            request = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("appId", "YOUR_APP_ID")
                    .post(RequestBody.create(JSON_TYPE,
                            ApiClient.encryptData(payload.toString(), code, "YOUR_APP_ID", timestamp)))
                    .build();
        } catch (RuntimeException | GeneralSecurityException e) {
            // On request-building errors, synthesize reports the failure and returns without
            // sending anything.
            logError(requestId, "requestError=" + e.getClass().getSimpleName());
            postFailure(callback, "500", "合成请求参数异常，请重试");
            return;
        }

        // Both overrides run once the call ends. The caller sees their results only through
        // mainHandler posts.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call apiCall, IOException e) {
                logError(requestId, "networkError=" + e.getClass().getSimpleName());
                postFailure(callback, "500", "合成服务连接失败，请检查网络后重试");
            }

            @Override
            public void onResponse(Call apiCall,
                    Response response) {
                // Closes the response on every path, including early returns and exceptions.
                try (response) {
                    // A response with no body is treated as an empty string, which makes
                    // parseResponse fail and land in the catch below.
                    String body = response.body() == null ? "" : response.body().string();
                    // When this check fails, the numeric value read from the response is reported
                    // as the failure code.
                    if (!response.isSuccessful()) {
                        postFailure(callback, String.valueOf(response.code()),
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
