/*
 * One shared instance keeps the context passed most recently. Each share call gets an Activity
 * from that context, or else from the application's current activity. It then builds a ShareAction
 * and attaches a new listener, which reacts only to errors.
 */
package com.telnelia.cuxiaopeiyin.social.share;

import android.app.Activity;
import android.content.Context;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares a link through Umeng Share to WeChat or QQ: as text, or as a web card with a title and a
 * description. The user hears when the share failed.
 */
public class ShareHelper {
    private static ShareHelper instance;
    private Context context;

    private ShareHelper(Context context) {
        this.context = context;
    }

    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShareHelper(context);
        }
        // Each call replaces the stored context, even on an existing instance. Later shares and
        // error toasts therefore use the context passed last.
        instance.context = context;
        return instance;
    }

    public void shareWithText(String url, SHARE_MEDIA platform, String text) {
        Activity activity = activity();
        // With no Activity the share is skipped silently and no toast is shown.
        if (activity == null) {
            return;
        }
        // The text and the link are joined by one space; for example, text "Listen" and url u give
        // "Listen u".
        new ShareAction(activity).setPlatform(platform).withText(text + " " + url).setCallback(listener()).share();
    }

    public void shareWeb(SHARE_MEDIA platform, String url, String title, String description) {
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(description);
        new ShareAction(activity).setPlatform(platform).withMedia(web).setCallback(listener()).share();
    }

    private Activity activity() {
        // An Activity context is used as it is; any other context, such as the application's,
        // falls back to the current activity, and both callers return early when that yields null.
        return context instanceof Activity ? (Activity) context : MyApplication.getInstance().getCurrentActivity();
    }

    private UMShareListener listener() {
        return new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable) {
                // The error message is prefixed with the failure text. onStart, onResult and
                // onCancel do nothing, so only errors reach the user.
                ToastUtils.show(context, "分享失败：" + (throwable == null ? "" : throwable.getMessage()));
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
            }
        };
    }
}
