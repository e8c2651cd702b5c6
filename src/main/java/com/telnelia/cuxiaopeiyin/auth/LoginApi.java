/*
 * Runs a signed login request and, on a valid reply, copies the returned profile into the UserInfo
 * singleton and persists it. login builds and signs the parameters, records the user id at the
 * start, then sends the request. Its callback drops any reply whose session no longer matches,
 * then parses the result and calls saveLoginInfo before notifying the caller. Failures in
 * building, parsing or validation end in LoginCallback.onFailed, while stale replies invoke no
 * callback at all.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.app.Activity;
import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.account.ResponseUtils;
import com.telnelia.cuxiaopeiyin.api.account.LoginUtils;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.mingyang.jni.curl.utils.CryptographicUtils;

import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

/**
 * 登录管理器，负责处理登录请求及结果处理
 * 确保在Activity存活期间保持状态一致性
 */
public class LoginApi extends BaseRequest {

    public LoginApi(Context context) {
        this.mContext = context;
    }

    /**
     * 检查当前会话是否仍然有效
     * @param tokenAtRequestStart 请求开始时的token
     * @return 会话是否有效
     */
    private boolean isSessionValid(String tokenAtRequestStart) {
        // 1. 验证Token是否一致
        String currentToken = LoginUtils.getUserId(mContext);
        // A reply that arrives after the stored user id changed, such as after another login, is
        // treated as stale.
        if (!tokenAtRequestStart.equals(currentToken)) {
            return false;
        }

        // 2. 验证Activity状态
        // 只要Activity没有finish或destroy，就认为有效
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // A finishing or destroyed Activity also makes the reply stale, so no callback reaches
            // a screen that is going away.
            return !activity.isFinishing() && !activity.isDestroyed();
        }

        return true;
    }

    /**
     * 登录回调接口
     */
    public interface LoginCallback {
        void onFailed(String reason);

        void onSuccess(String cookie);
    }

    /**
     * 处理登录请求
     * @param callback 登录回调接口
     * @param authType 登录类型（如SMS、WX）
     * @param mobile 手机号（短信登录时使用）
     * @param sid sid
     * @param code 登录码
     * @param nickName 用户昵称
     * @param avatar 用户头像
     * @param timestamp 非短信登录时使用的账号标识
     */
    public void login(
            final LoginCallback callback,
            String authType,
            String mobile,
            String sid,
            String code,
            String nickName,
            String avatar,
            String timestamp) {

        // 由当前token生成请求密钥
        final String requestKey = UserInfo.getInstance().guestId;

        // 构造请求参数
        HashMap<String, Object> params;
        try {
            params = ResponseUtils.buildLoginParams(
                    authType,
                    "SMS".equals(authType) ? mobile : timestamp,
                    sid,
                    code,
                    nickName,
                    avatar
            );
            LoginUtils.putGuestId(params, requestKey);
        } catch (IllegalArgumentException e) {
            // If building or tagging the parameters throws IllegalArgumentException, the caller
            // gets its message and no request is sent.
            callback.onFailed(e.getMessage());
            return;
        }

        // 在请求开始时记录用户标识，用于回调时校验会话
        final String tokenAtRequestStart = LoginUtils.getUserId(mContext);

        // 请求回调
        ResultCallback authCallback = new ResultCallback() {
            @Override
            public void onSuccess(String cookie) {
                // 检查会话有效性
                if (!isSessionValid(tokenAtRequestStart)) {
                    // On a stale reply this returns without notifying the caller, so the caller's
                    // callback never fires for this call.
                    return;
                }

                // 解析登录结果并设置登录状态
                try {
                    JsonObject info = ResponseUtils.parseLoginResult(cookie);
                    saveLoginInfo(info, authType, "SMS".equals(authType) ? mobile : timestamp, sid, avatar, code);
                } catch (RuntimeException e) {
                    // saveLoginInfo throws IllegalArgumentException when userid or sid is invalid.
                    // Any runtime error routes through this object's onFailed(String), which
                    // rechecks the session and forwards the retry message.
                    onFailed("登录信息异常，请重试");
                    return;
                }

                // 通知上层登录完成，不携带任何数据
                callback.onSuccess("");
            }

            @Override
            public void onFailed(String reason) {
                // 检查会话有效性
                if (!isSessionValid(tokenAtRequestStart)) {
                    return;
                }

                // 避免空错误信息
                callback.onFailed((reason != null && !reason.isEmpty()) ? reason : "登录失败，请重试");
            }

            @Override
            public void onFailed(String code, String msg) {
                // 直接委托给onFailed(String)方法处理
                onFailed(msg);
            }
        };
        // The signature is built after putGuestId, so it covers the guest id as well.
        String cipherSign = new Gson().toJson(params);
        // 发送请求
        ApiClient.sendRequestWithVersion(
                mContext,
                ApiPath.BASE_API.getPath(),
                LoginUtils.resolveLoginCode(requestKey),
                cipherSign,
                "10.0",
                authCallback
        );
    }

    /**
     * 账号密码登录（如邮箱账号）：经网关命令 "login" 发送 {authtype, authname, authpassword}，
     * 返回的用户资料按其他登录方式一样保存。
     * @param callback 登录回调接口
     * @param authType 登录类型（如email）
     * @param account 账号
     * @param password 密码
     */
    public void login(final LoginCallback callback, String authType, String account, String password) {
        JsonObject param = new JsonObject();
        param.addProperty("authtype", authType);
        param.addProperty("authname", account);
        param.addProperty("authpassword", password);
        AuthHelper.request(mContext, "login", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject info = new JsonParser().parse(result).getAsJsonObject();
                    saveLoginInfo(info, authType, account, "", ResponseUtils.getStringField(info, "photo"), "");
                } catch (RuntimeException e) {
                    callback.onFailed("登录信息异常，请重试");
                    return;
                }
                callback.onSuccess("登录成功");
            }

            @Override
            public void onFailed(String reason) {
                callback.onFailed((reason != null && !reason.isEmpty()) ? reason : "登录失败，请重试");
            }
        });
    }

    /**
     * 根据登录结果更新用户信息
     */
    private void saveLoginInfo(JsonObject info, String loginType, String unionId, String code, String avatar, String nickname) {
        // 从登录结果读取userid和sid
        String userId = ResponseUtils.getStringField(info, "userid");
        String sid = ResponseUtils.getStringField(info, "sid");

        // 验证登录信息有效性
        if (!ResponseUtils.isValidUserId(userId, sid, true)) {
            // This throws before any field is written, so a failed validation leaves UserInfo
            // unchanged.
            throw new IllegalArgumentException("登录信息不完整");
        }

        // 获取单例实例并更新
        UserInfo current = UserInfo.getInstance();

        // 关键字段映射
        UserInfo.userId = userId;
        UserInfo.sid = sid;
        current.token = ""; // 清空旧token
        current.userApiLogin = true;

        // 基础信息映射
        current.userCode = ResponseUtils.getStringField(info, "usercode");

        // 从登录结果读取昵称和性别
        String nickNameFromProfile = ResponseUtils.getStringField(info, "name");
        // The profile name wins. If it is empty, the nickname argument is used, with null becoming
        // empty. For example, an empty name and nickname "abc" give "abc".
        current.name = nickNameFromProfile.isEmpty() ? (nickname == null ? "" : nickname) : nickNameFromProfile;
        current.sex = ResponseUtils.parseGender(ResponseUtils.getStringField(info, "sex"));

        // 从登录结果读取其他信息
        current.qq = ResponseUtils.getStringField(info, "qq");
        current.weixin = ResponseUtils.getStringField(info, "weixin");

        // 电话号码：短信登录时回退为登录账号
        String phoneFromProfile = ResponseUtils.getStringField(info, "telephone");
        // For SMS logins with no telephone in the profile, unionId is stored as the phone number;
        // other types keep the profile value even if it is empty.
        current.telephone =
                phoneFromProfile.isEmpty() && "SMS".equals(loginType)
                        ? unionId
                        : phoneFromProfile;
        current.phone = current.telephone;

        // 邮箱和照片
        current.email = ResponseUtils.getStringField(info, "email");
        current.photo = ResponseUtils.getStringField(info, "photo");

        // 设备信息：优先使用登录结果中的uuid
        String uuidFromProfile = ResponseUtils.getStringField(info, "uuid");
        // An empty uuid falls back to the local device id.
        current.uuid = uuidFromProfile.isEmpty() ?
                CommonUtils.getDeviceId(mContext) :
                uuidFromProfile;

        // 登录参数存储
        if ("WX".equals(loginType)) {
            // WX is renamed before it is stored and before the openId check below, so openId is
            // filled from code only for WX or weixin logins.
            loginType = "weixin";
        }
        current.loginType = loginType;
        current.unionId = unionId == null ? "" : unionId;
        current.mRecordsFlag = "";
        current.openId = "weixin".equals(loginType) ? code : "";
        current.photo = avatar == null || avatar.isEmpty() ? current.photo : avatar;

        // 首次登录标记（兼容大小写）
        String isFirstLogin = ResponseUtils.getStringField(info, "isfirstlogin");
        // The flag is read under the lowercase key first, and under the camel-case key only if
        // that is empty.
        if (isFirstLogin.isEmpty()) {
            isFirstLogin = ResponseUtils.getStringField(info, "isFirstLogin");
        }
        // Only "1" or "true" in any case count as a first login; "0", "false" or an empty value
        // give false.
        current.firstLogin =
                "1".equals(isFirstLogin) || "true".equalsIgnoreCase(isFirstLogin);

        // 处理游客ID
        SharedPrefs.remove(mContext, "guestid");
        current.guestId = "";

        // 设置加密用户ID
        new CryptographicUtils().setUserId(userId);
        // 持久化用户信息
        current.save();
    }

}
