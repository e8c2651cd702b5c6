/*
 * Runs the visitor account-binding screen, which switches between two panels and performs one-key
 * phone authentication through PhoneNumberAuthHelper. A tap on the one-key button goes through
 * runWeixinAction into startOneKeyAuth, which configures the SDK and asks for a token. The token
 * is sent as request 10007, and the returned phone is passed to onWeixinCodeReceived. Every
 * asynchronous step captures requestId and a signature, and isValidRequest drops it when either
 * has changed. failOneKeyAuth is the common exit: it bumps requestId, releases the helper and
 * clears pending state.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.api.account.ResponseUtils;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

public class VisitorBindActivity extends com.telnelia.cuxiaopeiyin.ui.usercenter.OtherLoginActivity {

    private static final String KEY_PHONE_MODE = "visitor_bind_phone_mode";

    /**
     * Non-null only while an attempt holds the SDK; the token handlers treat null as "attempt
     * over" and return early.
     */
    private PhoneNumberAuthHelper authHelper;
    /**
     * Generation counter: each start, success and failure increments it, so callbacks carrying an
     * older value are ignored.
     */
    private int requestId;
    private boolean phoneMode;

    @Override
    protected boolean shouldMonitorAudio() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_visitor_bind;
    }

    @Override
    public void initViews() {
        title.setText(R.string.visitor_bind_title);
        // The hint text is replaced only when the extra is true; a missing extra defaults to false
        // and keeps the layout text.
        if (getIntent().getBooleanExtra("binding_required", false)) {
            ((TextView) findViewById(R.id.visitor_bind_hint)).setText(R.string.visitor_bind_required);
        }
        setupAgreementText();
        findViewById(R.id.visitor_bind_one_key).setOnClickListener(this::onPrivacyClick);
        findViewById(R.id.visitor_bind_switch_method).setOnClickListener(this::onUserStatementClick);
        // Always starts on the non-phone panel; onRestoreInstanceState reapplies a saved mode
        // afterwards.
        setBindMode(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_PHONE_MODE, phoneMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean yields false when the key is absent, so the non-phone panel is the fallback.
        setBindMode(savedInstanceState.getBoolean(KEY_PHONE_MODE));
    }

    @Override
    protected void onDestroy() {
        // Cancels any in-flight attempt without a toast, so late SDK or network callbacks find a
        // bumped requestId and a null helper.
        failOneKeyAuth(false);
        super.onDestroy();
    }

    private void onUserStatementClick(View view) {
        // Keyboard and focus are dropped only when leaving phone mode, so no input stays focused
        // behind the hidden panel.
        if (phoneMode) {
            CommonUtils.hideKeyboard(this, phoneField);
            phoneField.clearFocus();
            codeField.clearFocus();
        }
        setBindMode(!phoneMode);
    }

    private void onPrivacyClick(View view) {
        runWeixinAction(this::startOneKeyAuth);
    }

    /**
     * Shows one panel and hides the other, while the switch icon, label and content description
     * advertise the opposite method; in phone mode they point to weixin_login.
     */
    private void setBindMode(boolean usePhone) {
        phoneMode = usePhone;
        findViewById(R.id.visitor_bind_wechat).setVisibility(usePhone ? View.GONE : View.VISIBLE);
        findViewById(R.id.visitor_bind_phone).setVisibility(usePhone ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.visitor_bind_switch_icon)).setImageResource(
                usePhone ? R.mipmap.weixin_login : R.drawable.bg_visitor_bind_phone_icon);
        ((TextView) findViewById(R.id.visitor_bind_switch_label)).setText(
                usePhone ? R.string.visitor_bind_wechat_label : R.string.visitor_bind_phone_label);
        findViewById(R.id.visitor_bind_switch_method).setContentDescription(
                getString(usePhone ? R.string.visitor_bind_wechat_action : R.string.visitor_bind_phone_action));
    }

    private void setupAgreementText() {
        String terms = getString(R.string.visitor_bind_terms);
        String privacy = getString(R.string.visitor_bind_privacy);
        SpannableString agreement = new SpannableString(
                getString(R.string.visitor_bind_agreement, terms, privacy));
        // Both links are found by text search in the formatted string, so the terms and privacy
        // strings must appear verbatim in the result.
        setClickableSpan(agreement, terms, this::openUserAgreement);
        setClickableSpan(agreement, privacy, this::openPrivacyPolicy);
        TextView textView = findViewById(R.id.visitor_bind_agreement);
        textView.setText(agreement);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setClickableSpan(SpannableString text, String anchor, Runnable action) {
        // Only the first occurrence is linked, and a missing anchor leaves the text plain. For
        // "Agree to Terms and Privacy" with anchor "Terms", start is 9 and the span covers 9 to
        // 14.
        int start = text.toString().indexOf(anchor);
        if (start < 0) {
            return;
        }
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Links take the theme colour and drop the default underline.
                textPaint.setColor(ContextCompat.getColor(VisitorBindActivity.this, R.color.theme_color));
                textPaint.setUnderlineText(false);
            }
        }, start, start + anchor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void startOneKeyAuth() {
        CommonUtils.hideKeyboard(this, phoneField);
        phoneField.clearFocus();
        codeField.clearFocus();
        // Captured together with the signature so each callback can check that it still belongs to
        // this attempt.
        int currentRequest = ++requestId;
        String signature = RequestSigner.buildSignature(this);
        TokenResultListener tokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenFailed(String msg) {
                // Both outcomes are handled on the UI thread, where requestId and authHelper are
                // also changed.
                runOnUiThread(() -> handleTokenFailure(currentRequest, signature, msg));
            }

            @Override
            public void onTokenSuccess(String msg) {
                runOnUiThread(() -> handleTokenSuccess(currentRequest, signature, msg));
            }

            private void handleTokenSuccess(int request, String signature, String msg) {
                // A null helper means the attempt was already released, so stale SDK callbacks
                // stop here.
                if (authHelper == null || !isValidRequest(request, signature)) {
                    return;
                }
                try {
                    TokenRet tokenRet = TokenRet.fromJson(msg);
                    // Only code 600000 moves on to server verification; any other code in a
                    // success message does nothing.
                    if ("600000".equals(tokenRet.getCode())) {
                        verifyOneKeyToken(request, signature, tokenRet.getToken());
                    }
                } catch (RuntimeException e) {
                    // A payload that fails to parse ends the attempt with the failure toast.
                    failOneKeyAuth(true);
                }
            }

            private void handleTokenFailure(int request, String signature, String msg) {
                if (authHelper == null || !isValidRequest(request, signature)) {
                    return;
                }
                // Stays empty when the message can't be parsed, and that case counts as a failure
                // that shows the toast.
                String code = "";
                try {
                    code = TokenRet.fromJson(msg).getCode();
                } catch (RuntimeException e) {
                    // 无法解析时按未知错误处理
                }
                // Codes 700000 and 700001 end the attempt silently; any other code, including the
                // empty default, also shows the toast.
                failOneKeyAuth(!"700000".equals(code)
                        && !"700001".equals(code));
            }
        };
        try {
            // The listener is passed both at creation and through setAuthListener;
            // releaseAuthHelper later detaches it with null.
            authHelper = PhoneNumberAuthHelper.getInstance(getApplicationContext(), tokenResultListener);
            authHelper.setAuthListener(tokenResultListener);
            authHelper.getReporter().setLoggerEnable(false);
            authHelper.setAuthSDKInfo("YOUR_AUTH_SDK_INFO");
            authHelper.setUIClickListener(null);
            // Any earlier click listener and custom register configs are removed before the new UI
            // config is applied.
            authHelper.removeAuthRegisterXmlConfig();
            authHelper.removeAuthRegisterViewConfig();
            int navigationColor = ContextCompat.getColor(this, R.color.theme_color);
            authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                    .setAppPrivacyOne(getString(R.string.visitor_bind_privacy),
                            "http://www.app-site.example/newapp/default/#/pages/privacy/py/privacy?app=\u4fc3\u9500\u5e7f\u544a\u914d\u97f3&c=ExampleCo&type=py&abb=Example&appid=YOUR_APP_ID")
                    .setAppPrivacyTwo(getString(R.string.visitor_bind_terms),
                            "http://www.app-site.example/newapp/default/#/?app=\u4fc3\u9500\u5e7f\u544a\u914d\u97f3&c=ExampleCo&type=py&abb=Example")
                    .setLogBtnText(getString(R.string.visitor_bind_one_key_confirm))
                    .setNavColor(navigationColor)
                    .setStatusBarColor(navigationColor)
                    .setWebViewStatusBarColor(navigationColor)
                    .setLogoImgPath("mytel_app_launcher")
                    .setSwitchAccHidden(true)
                    .setScreenOrientation(Build.VERSION.SDK_INT == 26
                            ? ActivityInfo.SCREEN_ORIENTATION_BEHIND
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    .create());
            // Requests the token with a 5000 timeout; the result arrives through
            // tokenResultListener.
            authHelper.getLoginToken(this, 5000);
        } catch (RuntimeException e) {
            // Any runtime exception during setup ends the attempt with the failure toast.
            failOneKeyAuth(true);
        }
    }

    private void verifyOneKeyToken(int currentRequest, String signature, String token) {
        // A null or blank token counts as failure without contacting the server.
        if (token == null || token.trim().isEmpty()) {
            failOneKeyAuth(true);
            return;
        }
        // Releasing here closes the SDK page and nulls authHelper, so further SDK callbacks for
        // this attempt are ignored while the server check runs.
        releaseAuthHelper();
        showLoadingDialog(getString(R.string.visitor_bind_one_key_checking));
        JsonObject object = new JsonObject();
        object.addProperty("accesstoken", token);
        // Sends the token as accesstoken in request 10007. The callback is guarded only by
        // isValidRequest, because authHelper is already null.
        ApiClient.sendAppRequest(this, ApiPath.BASE_API.getPath(), "10007", object.toString(),
                new ResultCallback() {
                    @Override
                    public void onSuccess(String json) {
                        if (!isValidRequest(currentRequest, signature)) {
                            return;
                        }
                        String phone;
                        try {
                            // A response that parseTelephone rejects ends the attempt with a
                            // toast, as does a phone that fails isValidPhone.
                            phone = ResponseUtils.parseTelephone(json);
                        } catch (IllegalArgumentException e) {
                            failOneKeyAuth(true);
                            return;
                        }
                        if (!CommonUtils.isValidPhone(phone)) {
                            failOneKeyAuth(true);
                            return;
                        }
                        // Bumps the generation before handing off, so a duplicate response for
                        // this attempt is discarded.
                        requestId++;
                        dismissDialog();
                        onWeixinCodeReceived(phone);
                    }

                    @Override
                    public void onFailed(String msg) {
                        ResultCallback.super.onFailed(msg);
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        // Failures for a superseded attempt are dropped without a toast.
                        if (isValidRequest(currentRequest, signature)) {
                            failOneKeyAuth(true);
                        }
                    }
                });
    }

    private boolean isValidRequest(int currentRequest, String signature) {
        // A request is valid only when its generation still matches and checkGuestBinding passes;
        // then the signature is rebuilt and compared. Example: an attempt starts with requestId 3,
        // a second tap makes it 4, and the late callback carrying 3 returns false.
        if (currentRequest == requestId && checkGuestBinding()) {
            if (signature.equals(RequestSigner.buildSignature(this))) {
                return true;
            }
            // A matching generation with a changed signature cancels the attempt silently.
            failOneKeyAuth(false);
        }
        return false;
    }

    private void failOneKeyAuth(boolean showMessage) {
        // Incremented first, so every callback already in flight becomes stale.
        requestId++;
        releaseAuthHelper();
        dismissDialog();
        resetWeixinPending();
        if (showMessage) {
            ToastUtils.show(this, getString(R.string.visitor_bind_one_key_failed));
        }
    }

    private void releaseAuthHelper() {
        // The field is cleared before the SDK calls, so a re-entrant call sees null and returns
        // early.
        PhoneNumberAuthHelper helper = authHelper;
        authHelper = null;
        if (helper == null) {
            return;
        }
        helper.setAuthListener(null);
        helper.hideLoginLoading();
        helper.quitLoginPage();
    }
}
