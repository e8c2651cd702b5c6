/*
 * Shows a dialog-styled entry screen that signs the user in through WeChat authorization or hands
 * off to LoginActivity. A WeChat tap, once the terms checkbox is agreed, asks UMShareAPI for the
 * user's WeChat profile. authListener turns that profile into a ParamInfo, and doLogin passes it
 * to LoginManager, whose callbacks post to handler to finish the screen on success or show a toast
 * on failure. isAuthorizing and isLoggingIn allow only one authorization and one login at a time.
 * Both exiting and a successful login post a "refresh" event for user info.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ParamInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class PreLoginActivity extends BaseActivity implements View.OnClickListener {
    boolean agreed = false;
    ImageView choiceIcon;
    UMShareAPI shareApi;

    /**
     * Any exception from startActivity is printed and swallowed, so the caller gets no signal when
     * the screen fails to open.
     */
    public static void start(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, PreLoginActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
        // Forwarding the result lets the social SDK finish the WeChat authorization and call
        // authListener, and without it the callbacks may never arrive.
        shareApi.onActivityResult(i, i1, intent);
    }

    // what 0: login succeeded, what 1: login failed with the message in obj
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    String error = (String) msg.obj;
                    Toast.makeText(PreLoginActivity.this, "登录失败，请稍候重试:" + error, Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };


    @Override
    protected int getLayoutId() {
        // Applies the dialog theme as a side effect of supplying the layout id.
        setTheme(R.style.ActivityDialogStyle);
        return R.layout.activity_prelogin;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exitBtn: {
                RxBus.get().post("refresh", new BusEvent("userinfo"));
                finish();
                overridePendingTransition(R.anim.exportclose, 0);
            }
            break;
            case R.id.sign_weixin_btn: {
                // When the terms are not yet agreed, authorization is reached only through
                // AppUtils.checkAndRun, which is given agreeAndAuthorize to run.
                if (agreed) {
                    authorizeWeixin();
                } else {
                    CommonUtils.showAgreement(this, () -> agreeAndAuthorize());
                }
            }
            break;
            case R.id.sign_other_btn: {
                Intent intent = new Intent(this, OtherLoginActivity.class);
                startActivity(intent);
                // This screen closes when the other-login screen opens, so going back from there
                // does not return here.
                finish();
            }
            break;
            case R.id.m_choice_iv: {
                // agreed and the icon must change together, because agreed decides whether a
                // WeChat tap authorizes directly.
                if (agreed) {
                    agreed = false;
                    choiceIcon.setImageResource(R.mipmap.icon_unchoice);
                } else {
                    agreed = true;
                    choiceIcon.setImageResource(R.mipmap.icon_choice);
                }
            }
            break;
            case R.id.user_statement: {
                String url = "http://www.voiceover.example/newapp/default/#/?app=促销广告配音&c=示例科技公司&type=py&abb=示例科技";
                HelpActivity.open(this, "用户服务条款", url);
            }
            break;
            case R.id.privacy: {
                String url = "http://www.voiceover.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例科技公司&type=py&abb=示例科技&appid=YOUR_APP_ID";
                HelpActivity.open(this, getString(R.string.app_name) + "隐私政策", url);
            }
            break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages stops a late login result from calling finish or showing a
        // toast on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Set before the login request and reset only on failure, because on success the activity
     * finishes.
     */
    private boolean isLoggingIn;

    private void doLogin(ParamInfo loginUserInfo) {
        // Does nothing while a login is already running or the activity is closing.
        if (!(isLoggingIn || isFinishing() || isDestroyed())) {
            isLoggingIn = true;
            LoginManager.create(this).login(loginUserInfo, new LoginManager.LoginCallback() {
                @Override
                public void onFailed(String error) {
                    isLoggingIn = false;
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = error;
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess() {
                    RxBus.get().post("refresh", new BusEvent("userinfo"));
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private boolean isAuthorizing;

    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Ignores results that arrive when no authorization is pending, such as a duplicate
            // callback, or after the screen has closed.
            if (isAuthorizing && !isFinishing() && !isDestroyed()) {
                isAuthorizing = false;
                // Any other platform, or null data, ends the authorization silently, with no login
                // and no toast.
                if (platform == SHARE_MEDIA.WEIXIN && data != null) {
                    ParamInfo loginUserInfo = new ParamInfo();
                    loginUserInfo.authtype = "weixin";
                    loginUserInfo.authname = data.get("name");
                    // The WeChat openid is sent as the password credential and unionid as a
                    // separate field.
                    loginUserInfo.authpassword = data.get("openid");
                    loginUserInfo.authunionid = data.get("unionid");
                    loginUserInfo.name = data.get("name");
                    // Any gender other than "男", including a missing one, maps to "f". For
                    // example, a null value gives "f".
                    loginUserInfo.sex = "男".equals(data.get("gender")) ? "m" : "f";
                    loginUserInfo.qq = "";
                    loginUserInfo.telephone = "";
                    loginUserInfo.weixin = "";
                    loginUserInfo.email = "";
                    loginUserInfo.photo = data.get("iconurl");
                    doLogin(loginUserInfo);
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // The flag is reset on error and on cancel so that the user can tap WeChat again.
            isAuthorizing = false;
            if (!isFinishing() && !isDestroyed()) {
                Toast.makeText(PreLoginActivity.this, "微信授权失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            isAuthorizing = false;
        }
    };

    private void authorizeWeixin() {
        // Does not start while an authorization is pending or a login is running, so repeated taps
        // cannot stack requests.
        if (!(isAuthorizing || isLoggingIn || isFinishing() || isDestroyed())) {
            isAuthorizing = true;
            shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener);
        }
    }

    private void agreeAndAuthorize() {
        // Marks the terms as agreed in both state and icon before authorizing, so later taps skip
        // the check.
        agreed = true;
        choiceIcon.setImageResource(R.mipmap.icon_choice);

        authorizeWeixin();
    }

    /**
     * 对话框样式的登录入口：铺满宽度，停在屏幕底部
     */
    private void setupWindow() {
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void initViews() {
        setupWindow();
        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.sign_weixin_btn).setOnClickListener(this);
        findViewById(R.id.sign_other_btn).setOnClickListener(this);
        findViewById(R.id.user_statement).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);

        choiceIcon = (ImageView) findViewById(R.id.m_choice_iv);
        choiceIcon.setOnClickListener(this);
        // shareApi is obtained here, and onActivityResult relies on it having been set.
        shareApi = UMShareAPI.get(this);
    }
}
