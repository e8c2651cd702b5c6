package com.telnelia.cuxiaopeiyin.api.points;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.DeviceInfoCollector;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ApiClient {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static Call sendRequest(Context context, ApiCommand cmd, String bizParam, ResultCallback callback) {
        return doSendRequest(context, cmd.apiPath, cmd.code, bizParam, cmd.version, null, cmd, callback);
    }

    private static String toCommandName(String bizCode) {
        switch (bizCode) {
            case "10001": return "SendAuthCode";
            case "10002": return "ThirdPartyLogin";
            case "10003": return "UserUpdate";
            case "10004": return "GetUserInfo";
            case "10006": return "GetUserRight";
            case "10007": return "AliGetPhoneNum";
            case "10008": return "VisitorLogin";
            case "10009": return "VisitorLoginBind";
            case "10010": return "UserLogout";
            case "10083": return "ExpendUserRights";
            case "10093": return "UserRightRecord";
            case "10201": return "GetProductInfo";
            case "10202": return "GetCouponInfo";
            case "10301": return "GrayControl";
            case "10401": return "WxUnifiedOrder";
            case "10402": return "AliUnifiedOrder";
            case "10404": return "UnifiedOrder";
            case "10407": return "PaymentSubscribeList";
            case "10408": return "PaymentSubscribeUnsign";
            case "10425": return "QueryOrderList";
            case "12001": return "getCata";
            case "12004": return "getRes";
            case "12010": return "getAssetDictData";
            default: throw new IllegalArgumentException("Unknown business command " + bizCode);
        }
    }

    public static Call sendAppRequest(Context context, String apiPath, String code, String bizParam, ResultCallback callback) {
        return sendRequestWithVersion(context, apiPath, code, bizParam, "9.0", callback);
    }

    private static void notifyFailure(ResultCallback callback, String code, String message) {
        mainHandler.post(() -> callback.onFailed(code, message));
    }

    static JsonObject buildCommonParams(Context context, String caller) {
        DeviceInfoCollector collector = DeviceInfoCollector.getInstance();
        if (collector.deviceInfo == null || collector.deviceInfo.isEmpty()) {
            collector.collectDeviceInfo();
        }
        UserInfo userInfo = UserInfo.getInstance();
        JsonObject base = new JsonObject();
        base.addProperty("df", valueOrDefault(collector.signature, "web"));
        base.addProperty("userid", valueOrDefault(UserInfo.userId, "0"));
        base.addProperty("sid", valueOrDefault(UserInfo.sid, ""));
        base.addProperty("deviceid", valueOrDefault(MyApplication.getAppDeviceId(),
                com.telnelia.cuxiaopeiyin.bl.common.CommonUtils.getDeviceId(context)));
        base.addProperty("osid", "and");
        base.addProperty("lg", "zh_hans");
        base.addProperty("version", valueOrDefault(collector.versionName, ""));
        base.addProperty("ua", valueOrDefault(collector.deviceInfo, ""));
        base.addProperty("ap", "wifi");
        base.addProperty("appid", "YOUR_APP_ID");
        base.addProperty("token", String.valueOf(SharedPrefs.get(context, "access_token", "")));
        base.addProperty("adtrackerid", "0");
        base.addProperty("pid", valueOrDefault(caller, "iflytts"));
        base.addProperty("oaid", valueOrDefault(MyApplication.getOaid(), "0"));
        base.addProperty("unionid", valueOrDefault(userInfo.unionId, "0"));
        base.addProperty("model", valueOrDefault(Build.MODEL, "0"));
        return base;
    }

    // AES key: code + app id + timestamp, zero-padded to 32 chars; IV: first 16 hex chars of SHA-256(timestamp + code + app id)
    static String encryptData(String text, String code, String appId, String timestamp) throws GeneralSecurityException {
        String keySource = (code + appId + timestamp) + "00000000000000000000000000000000";
        String aesKey = keySource.substring(0, 32);
        String digest = ByteString.of(MessageDigest.getInstance("SHA-256")
                .digest((timestamp + code + appId).getBytes(StandardCharsets.UTF_8))).hex();
        String aesIv = digest.substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8)));
        return ByteString.of(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))).base64();
    }

    public static Call sendRequestWithVersion(Context context, String apiPath, String code, String bizParam, String versionCode, ResultCallback callback) {
        return sendSignedRequest(context, apiPath, code, bizParam, versionCode, null, callback);
    }

    private static String extractResultField(JsonObject object, String field) {
        return object.has(field)
                && object.get(field).isJsonPrimitive()
                ? object.get(field).getAsString()
                : "";
    }

    private static String valueOrDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static Call sendSignedRequest(Context context, String apiPath, String code, String bizParam, String versionCode, String caller, ResultCallback callback) {
        return doSendRequest(context, apiPath, code, bizParam, versionCode, caller, null, callback);
    }

    private static Call doSendRequest(Context context, String apiPath, String code, String bizParam, String versionCode, String caller, ApiCommand cmd, ResultCallback callback) {
        Request request;
        try {
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            JsonObject base = buildCommonParams(context, caller);
            JsonObject rootParam;
            if (cmd == null) {
                rootParam = new JsonObject();
                rootParam.add("base", base);
                rootParam.addProperty("cmd", toCommandName(code));
                if (bizParam != null && !bizParam.isEmpty()) {
                    rootParam.add("param", new JsonParser().parse(bizParam));
                }
            } else {
                rootParam = cmd.buildRequest(base, bizParam);
            }
            String json = rootParam.toString();
            // bodies of commands flagged isSampleList are sent unencrypted
            String body = cmd != null && cmd.isSampleList ? json : encryptData(json, code, "YOUR_APP_ID", timestamp);
            Request.Builder builder = new Request.Builder()
                    .url(ApiHosts.API + apiPath
                            + "/c=" + code + "&v=" + versionCode + "&a=YOUR_APP_ID&t=" + timestamp)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, body));
            request = builder.build();
        } catch (RuntimeException | GeneralSecurityException e) {
            notifyFailure(callback, "500", "请求参数异常，请重试");
            return null;
        }

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    notifyFailure(callback, "500", "数据获取失败，请检查网络后重试");
                }
            }

            @Override
            public void onResponse(Call call, Response resp) {
                try (Response ignored = resp) {
                    if (!resp.isSuccessful() || resp.body() == null) {
                        notifyFailure(callback, "500", "服务暂不可用，请稍后重试");
                        return;
                    }
                    String raw = resp.body().string();
                    JsonObject object = new JsonParser().parse(raw).getAsJsonObject();
                    String resultCode = extractResultField(object, "code");
                    if ("0".equals(resultCode)) {
                        mainHandler.post(() -> callback.onSuccess(raw));
                    } else {
                        String message = extractResultField(object, "msg");
                        notifyFailure(callback, resultCode, message.isEmpty() ? "请求失败，请重试" : message);
                    }
                } catch (IOException | RuntimeException e) {
                    notifyFailure(callback, "500", "服务返回信息异常，请重试");
                }
            }
        });
        return call;
    }
}
