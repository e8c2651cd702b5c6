/*
 * Bottom-anchored share sheet with four social targets and a cancel row. onCreate inflates the
 * layout, sizes and positions the window, wires the clicks, then fills a default title and
 * description. Each tap first checks the Umeng init status. If that check fails, the tap shows a
 * consent prompt whose agree button requests READ_PHONE_STATE and, on grant, runs app-level
 * initialization; nothing is shared on that tap. Otherwise the chosen platform is shared through
 * ShareHelper, as text or as a web card depending on the URL check.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.social.share.ShareHelper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

/**
 * 分享弹窗
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    LinearLayout llWechat;
    LinearLayout llQq;
    LinearLayout llCircle;
    LinearLayout llQzone;
    TextView tvCancel;

    Context context;

    private View.OnClickListener cancelListener;


    /**
     * Package-visible fields read at click time, so values set before a tap are used by that tap;
     * onCreate may replace the title and description with defaults.
     */
    String shareUrl;
    String shareTitle;
    String shareDesc;


    public ShareDialog(Context context) {
        super(context, R.style.BaseDialogTheme);
        this.context = context;
    }

    /**
     * Always returns true, and onClick ignores the result. Agreeing starts the permission request;
     * disagreeing closes only this prompt and leaves the share sheet open.
     */
    private boolean showPermissionDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle("读取手机状态和身份");
        builder1.setMessage("分享需要手机权限，验证身份，不允许权限将无法分享，影响正常使用");
        builder1.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                requestPhonePermission();
            }
        });
        builder1.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder1.show();
        return true;
    }


    /**
     * Must run after setContentView, because findViewById searches the inflated layout. All five
     * views route their clicks to this dialog's onClick.
     */
    private void initViews() {
        llWechat = findViewById(R.id.m_wechat_ll);
        llQq = findViewById(R.id.m_qq_ll);
        llCircle = findViewById(R.id.m_circle_ll);
        llQzone = findViewById(R.id.m_qzone_ll);
        tvCancel = findViewById(R.id.m_cancle_tv);

        llWechat.setOnClickListener(this);
        llQq.setOnClickListener(this);
        llCircle.setOnClickListener(this);
        llQzone.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }



    /**
     * Requests READ_PHONE_STATE through XXPermissions, with PermissionInterceptor attached to the
     * request.
     */
    private void requestPhonePermission() {
        XXPermissions utils = XXPermissions.with(context);
        utils.permission("android.permission.READ_PHONE_STATE");
        utils.interceptor(new PermissionInterceptor());
        utils.request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // The UserInfo instance is discarded, so the call is made only for its side
                // effects, before the application-wide initialization.
                UserInfo.getInstance(context);
                MyApplication.getInstance().initAfterPermissionGranted();
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                OnPermissionCallback.super.onDenied(permissions, never);
                Logger.d("never :" + never);
                // Only a permanent denial is handled. On the first one the flag is false, so it is
                // stored as true and only the toast appears. On every later permanent denial the
                // flag is true, so the rationale dialog and the toast both appear.
                if (never) {
                    boolean isShowPermission = (boolean) SharedPrefs.get(context, "is_show_permission", false);
                    if (isShowPermission) {
                        StoragePermissionHelper.showPermissionRationale(context, "手机状态权限");
                    } else {
                        SharedPrefs.put(context, "is_show_permission", true);
                    }
                    ToastUtils.show(context, "您拒绝了手机权限，请设置中手动打开");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The gate also covers cancel: while the check fails, tapping cancel shows the consent
        // prompt instead of closing the sheet.
        if (!UMConfigure.getInitStatus()) {
            showPermissionDialog();
            return;
        }

        switch (v.getId()) {
            case R.id.m_cancle_tv:
                // The optional callback runs before dismiss, so it still sees the sheet showing; a
                // null listener just skips it.
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                dismiss();
                break;
            case R.id.m_wechat_ll: {
                // For a URL that passes isValidUrl, the title plus the common suffix goes out as
                // text with the URL. Otherwise the URL, title and description go out as a web
                // card. Share taps do not dismiss the sheet.
                if (CommonUtils.isValidUrl(shareUrl)) {
                    ShareHelper.getInstance(context).shareWithText(shareUrl, SHARE_MEDIA.WEIXIN, shareTitle + CommonUtils.getShareSuffix());
                } else {
                    ShareHelper.getInstance(context).shareWeb(SHARE_MEDIA.WEIXIN, shareUrl, shareTitle, shareDesc);
                }
                break;
            }
            // Same two-way choice as the WeChat case, with the QQ platform.
            case R.id.m_qq_ll: {
                if (CommonUtils.isValidUrl(shareUrl)) {
                    ShareHelper.getInstance(context).shareWithText(shareUrl, SHARE_MEDIA.QQ, shareTitle + CommonUtils.getShareSuffix());
                } else {
                    ShareHelper.getInstance(context).shareWeb(SHARE_MEDIA.QQ, shareUrl, shareTitle, shareDesc);
                }
                break;
            }
            // Same choice, posting to WeChat Moments.
            case R.id.m_circle_ll: {
                if (CommonUtils.isValidUrl(shareUrl)) {
                    ShareHelper.getInstance(context).shareWithText(shareUrl, SHARE_MEDIA.WEIXIN_CIRCLE, shareTitle + CommonUtils.getShareSuffix());
                } else {
                    ShareHelper.getInstance(context).shareWeb(SHARE_MEDIA.WEIXIN_CIRCLE, shareUrl, shareTitle, shareDesc);
                }
                break;
            }
            // Same choice, posting to QQ Zone.
            case R.id.m_qzone_ll: {
                if (CommonUtils.isValidUrl(shareUrl)) {
                    ShareHelper.getInstance(context).shareWithText(shareUrl, SHARE_MEDIA.QZONE, shareTitle + CommonUtils.getShareSuffix());
                } else {
                    ShareHelper.getInstance(context).shareWeb(SHARE_MEDIA.QZONE, shareUrl, shareTitle, shareDesc);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_invite);

        Window window = getWindow();
        if (window != null) {
            // Full width and content height, with bottom gravity and the slide animation style, so
            // the dialog shows as a bottom sheet.
            getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
            window.setWindowAnimations(R.style.BottomAnimStyle);
            window.setGravity(Gravity.BOTTOM);
        }
        initViews();
        // Defaults apply only when both title and description are null or empty. If the title is
        // empty but the description is set, both are left unchanged.
        if (shareTitle == null || shareTitle.isEmpty()) {
            if (shareDesc == null || shareDesc.isEmpty()) {
                shareTitle = context.getString(R.string.app_name);
                shareDesc = context.getString(R.string.share_desc);
            }
        }

    }

    /**
     * Can be set any time before the tap; passing null removes the callback, and the sheet is
     * still dismissed on cancel.
     */
    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
