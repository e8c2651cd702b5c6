/*
 * Runs a login screen with two paths: an SMS code login and a WEIXIN authorization. Both paths
 * need the terms to be accepted first, and when the screen was opened to bind a guest,
 * checkGuestBinding must also pass. On the SMS path, SmsCodeSender returns a code, which is stored
 * with its phone number while a 60-second countdown runs on the main-thread handler; doLogin then
 * checks the typed values against them before calling LoginManager.loginBySms. On the WEIXIN path,
 * weixinAuthPending is set, platform info is fetched through UMShareAPI, and the result goes to
 * LoginManager.login as a ParamInfo. Both paths report through onSuccess and onFailed, which may
 * bind an invite code before the screen finishes.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ParamInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.auth.SmsCodeSender;
import com.telnelia.cuxiaopeiyin.auth.AccountService;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.account.LoginUtils;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

public class OtherLoginActivity extends BaseActivity implements LoginManager.LoginCallback {
    @BindView(R.id.m_phone_et)
    EditText phoneField;
    @BindView(R.id.m_code_et)
    EditText codeField;
    @BindView(R.id.m_invite_et)
    EditText inviteField;
    @BindView(R.id.m_code_tv)
    TextView sendCode;
    @BindView(R.id.m_choice_iv)
    ImageView consentIcon;
    @BindView(R.id.m_title_tv)
    TextView title;
    /**
     * Only setConsent changes this flag, so it always matches the consent icon.
     */
    private boolean consented;
    /**
     * Tied to the main looper, so countdown ticks and the finish calls posted from bind callbacks
     * run on the UI thread; onDestroy clears every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int countdown;
    /**
     * lastPhone and expectedCode are set together only after a successful send and cleared at each
     * new request, so a code is accepted only for the phone it was sent to.
     */
    private String lastPhone = "", expectedCode = "", inviteCode = "";
    private boolean loginInProgress;
    private boolean weixinAuthPending;
    /**
     * Each run shows the current count and then decrements it. Starting at 60 it shows 60s, 59s …
     * 1s; the next run finds 0 and restores the label and clickability, about 61 seconds after the
     * send.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown <= 0) {
                sendCode.setText("获取验证码");
                sendCode.setClickable(true);
                return;
            }
            sendCode.setText("获取验证码(" + countdown-- + "s)");
            handler.postDelayed(this, 1000);
        }
    };

    private void doLogin() {
        String phone = phoneField.getText().toString().trim();
        String code = codeField.getText().toString().trim();
        if (!CommonUtils.isValidPhone(phone)) {
            ToastUtils.show(this, "请输入正确的手机号");
            return;
        }
        // This rejects a phone that changed since the send, an empty field, or a code that
        // differs. The empty check also rejects input while no code has been received.
        if (!phone.equals(lastPhone) || code.isEmpty() || !code.equals(expectedCode)) {
            ToastUtils.show(this, "请输入该手机号收到的验证码");
            return;
        }
        // inviteCode is used later in onSuccess; the WEIXIN paths reset it so that no invite
        // binding follows them.
        inviteCode = inviteField == null ? "" : inviteField.getText().toString().trim();
        // Setting this before the call makes onResume skip the guest check and makes further taps
        // do nothing until onFailed clears it.
        loginInProgress = true;
        LoginManager.create(this).loginBySms(phone, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_other_login;
    }

    private void onUserStatementClick(View view) {
        openUserAgreement();
    }

    @Override
    public void initViews() {
        applyImmersionView(findViewById(R.id.m_root_ll));
        title.setText("登录");
        findViewById(R.id.privacy).setOnClickListener(this::onPrivacyClick);
        findViewById(R.id.user_statement).setOnClickListener(this::onUserStatementClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the guest binding when the user returns, which finishes the screen if the
        // guest changed; this is skipped while a login is running.
        if (!loginInProgress) checkGuestBinding();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @OnClick({R.id.m_back_iv, R.id.m_choice_iv, R.id.m_code_tv, R.id.m_confirm_btn, R.id.wx})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;

            case R.id.m_choice_iv:
                setConsent(!consented);
                break;

            case R.id.m_code_tv:
                onSendCodeClick();
                break;

            case R.id.m_confirm_btn:
                confirmLogin();
                break;

            case R.id.wx:
                runWeixinAction(this::startWeixinAuth);
                break;

            default:
                break;
        }
    }

    private void confirmLogin() {
        if (!loginInProgress && !weixinAuthPending) requireConsentThen(this::doLogin);
    }

    private void onSendCodeClick() {
        String phone = phoneField.getText().toString().trim();
        if (!CommonUtils.isValidPhone(phone)) {
            ToastUtils.show(this, "请输入正确的手机号");
            return;
        }
        // The phone number is captured now, so edits made while the consent dialog is open do not
        // change where the code is sent.
        requireConsentThen(() -> requestSmsCode(phone));
    }

    private void requestSmsCode(String phone) {
        // Clearing these first means a code from an earlier send cannot be used while this request
        // is outstanding or after it fails.
        expectedCode = "";
        lastPhone = "";
        // Blocks repeated sends; the button is re-enabled by onFailed or when the countdown ends.
        sendCode.setClickable(false);
        new SmsCodeSender(this).sendCode(new ResultCallback() {
            @Override
            public void onSuccess(String code) {
                // Callbacks can arrive after the screen has closed, and in that case the view
                // updates are skipped.
                if (!isActivityAlive()) return;
                lastPhone = phone;
                expectedCode = code;
                countdown = 60;
                countdownTask.run();
                ToastUtils.show(OtherLoginActivity.this, "验证码已发送");
            }

            @Override
            public void onFailed(String message) {
                if (!isActivityAlive()) return;
                sendCode.setClickable(true);
                ToastUtils.show(OtherLoginActivity.this, message);
            }

            @Override
            public void onFailed(String title, String message) {
                ResultCallback.super.onFailed(title, message);
            }
        }, phone);
    }

    @Override
    public void onSuccess() {
        if (!isActivityAlive()) return;
        // With no invite code the login is complete, so the screen closes at once.
        if (inviteCode.isEmpty()) {
            finish();
            return;
        }
        new AccountService(this).bindUser(new AccountService.PayCallback() {
            @Override
            public void onSuccess(String message) {
                // Home shows the inviter after the login
                UserInfo.getInstance().needLoadInvitors = true;
                // Finishing through the main-thread handler keeps the call on the UI thread,
                // whichever thread delivers this callback.
                handler.post(OtherLoginActivity.this::finish);
            }

            @Override
            public void onFailed(String message) {
                // A failed bind still closes the screen, because the login itself has already
                // succeeded.
                handler.post(OtherLoginActivity.this::finish);
            }
        }, inviteCode);
    }

    @Override
    public void onFailed(String message) {
        // Clears the flag so the user can retry; the toast is skipped once the screen is closing.
        // The WEIXIN path also uses this for incomplete data.
        loginInProgress = false;
        if (isActivityAlive()) ToastUtils.show(this, message);
    }

    final void runWeixinAction(Runnable action) {
        // The flags are checked here and again in runWeixinAuth, because the consent dialog can
        // sit between the two calls while another login starts.
        if (loginInProgress || weixinAuthPending) return;
        requireConsentThen(() -> runWeixinAuth(action));
    }

    private void runWeixinAuth(Runnable action) {
        if (loginInProgress || weixinAuthPending) return;
        weixinAuthPending = true;
        action.run();
    }

    private void startWeixinAuth() {
        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, weixinAuthListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI so it can deliver the WEIXIN outcome to
        // weixinAuthListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void onPrivacyClick(View view) {
        openPrivacyPolicy();
    }

    /**
     * Opens VisitorBindActivity with the current guestId and a flag telling that screen whether it
     * must finish once binding is done.
     */
    public static void startVisitorBind(Activity activity, boolean finishAfterBind) {
        Intent intent = new Intent(activity, VisitorBindActivity.class);
        intent.putExtra("binding_guest", UserInfo.getInstance().guestId);
        intent.putExtra("binding_required", finishAfterBind);
        activity.startActivity(intent);
    }

    // Runs the action at once if the terms were accepted, otherwise after the consent dialog
    private void requireConsentThen(Runnable authenticated) {
        // A false result means the screen is finishing or already finished, so the action is
        // dropped.
        if (!checkGuestBinding()) return;
        if (consented) authenticated.run();
        else CommonUtils.showAgreement(this, () -> afterConsent(authenticated));
    }

    private void afterConsent(Runnable authenticated) {
        // Checked again after the dialog, because the guest state may have changed while the
        // dialog was open.
        if (!checkGuestBinding()) return;
        setConsent(true);
        authenticated.run();
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }
    void openUserAgreement() {
        HelpActivity.open(this, "用户服务条款", "http://www.voiceover.example/newapp/default/#/?app=促销广告配音&c=示例网络工作室&type=py&abb=示例网络");
    }

    void openPrivacyPolicy() {
        HelpActivity.open(this, getString(R.string.app_name) + "隐私政策", "http://www.voiceover.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例网络工作室&type=py&abb=示例网络&appid=YOUR_APP_ID");
    }

    private final UMAuthListener weixinAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Ignores callbacks for other platforms and callbacks with no pending request, such as
            // after onCancel or a repeat delivery. It also ignores callbacks that arrive once the
            // guest binding no longer holds.
            if (platform != SHARE_MEDIA.WEIXIN || !weixinAuthPending || !checkGuestBinding())
                return;
            weixinAuthPending = false;
            // A null map ends the attempt through the same onFailed path that a login failure
            // uses.
            if (data == null) {
                onFailed("授权信息不完整，请重试");
                return;
            }
            ParamInfo info = new ParamInfo();
            info.authtype = "weixin";
            info.authname = info.name = data.get("name");
            info.authpassword = data.get("openid");
            info.authunionid = data.get("unionid");
            // Any gender value other than the one compared, including a missing one, maps to "f".
            info.sex = "男".equals(data.get("gender")) ? "m" : "f";
            info.photo = data.get("iconurl");
            SharedPrefs.put(OtherLoginActivity.this, "isWeixinInstalled", Boolean.TRUE);
            inviteCode = "";
            loginInProgress = true;
            LoginManager.create(OtherLoginActivity.this).login(info, OtherLoginActivity.this);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable error) {
            weixinAuthPending = false;
            if (isActivityAlive()) ToastUtils.show(OtherLoginActivity.this, "授权失败，请重试");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            // A cancel only clears the flag and shows no message.
            weixinAuthPending = false;
        }
    };

    private void setConsent(boolean value) {
        consented = value;
        consentIcon.setImageResource(value ? R.mipmap.icon_choice : R.mipmap.icon_unchoice);

    }

    final void resetWeixinPending() {
        weixinAuthPending = false;
    }

    // When opened to bind a guest account, finishes unless that guest is still the current user
    final boolean checkGuestBinding() {
        if (!isActivityAlive()) return false;
        // Without this extra the screen is a plain login, so the check passes.
        if (!getIntent().hasExtra("binding_guest")) return true;
        UserInfo user = UserInfo.getInstance();
        String bindingGuest = getIntent().getStringExtra("binding_guest");
        bindingGuest = LoginUtils.normalize(bindingGuest);
        // Passes only while the current user still needs a guest bind and is the same guest, after
        // normalizing, that the screen was opened for. Otherwise the screen finishes and false
        // tells callers to stop.
        if (user.needsGuestBind() && bindingGuest.equals(user.guestId))
            return true;
        finish();
        return false;
    }

    final void onWeixinCodeReceived(String code) {
        // Like onComplete, this uses up the pending flag once, so a second delivery is ignored; it
        // then passes the code to loginBySms.
        if (!weixinAuthPending || !checkGuestBinding()) return;
        weixinAuthPending = false;
        inviteCode = "";
        loginInProgress = true;
        LoginManager.create(this).loginBySms(code, this);
    }
}
