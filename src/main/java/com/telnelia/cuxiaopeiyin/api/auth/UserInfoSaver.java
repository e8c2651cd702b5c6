package com.telnelia.cuxiaopeiyin.api.auth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * Sends the profile the user edited (name, phone, WeChat) to the server (1005, UserUpdate). The
 * callback gets the server's text for the result.
 */
public class UserInfoSaver {
    private final Context context;

    public interface Callback {
        void onSuccess(String msg);

        void onFailed(String msg);
    }

    public UserInfoSaver(Context context) {
        this.context = context;
    }

    public void save(final Callback callback) {
        UserInfo user = UserInfo.getInstance(context);
        JsonObject param = new JsonObject();
        param.addProperty("name", user.name);
        param.addProperty("telephone", user.phone);
        param.addProperty("weixin", user.weixin);
        AuthHelper.request(context, "1005", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String message = "保存成功";
                try {
                    JsonObject reply = new JsonParser().parse(result).getAsJsonObject();
                    if (reply.has("descinfo") && !reply.get("descinfo").getAsString().isEmpty()) {
                        message = reply.get("descinfo").getAsString();
                    }
                } catch (RuntimeException ignored) {
                }
                callback.onSuccess(message);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
