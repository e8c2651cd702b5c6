/*
 * Shows a web page about account removal and, when the user confirms, asks the server to remove
 * the account and then wipes local user data. A confirm click disables the button and calls
 * sendVerifyCode, which picks the account id and starts AccountUnregister. Its callback posts
 * message 1 or 2 to messageHandler, so results are handled on the main thread. Message 1 leads to
 * unregisterAccount, which unbinds through PayManager, drops OAuth grants, clears directories,
 * logs out and finishes. userId holds the signature taken when the request started, and
 * isSessionValid checks it before each later step.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.auth.AccountUnregister;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.widget.GradientView;
import com.telnelia.widget.ProgressWheel;
import com.hwangjr.rxbus.RxBus;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 注销账户
 */
public class UnregisterActivity extends BaseActivity {

    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.webView1)
    WebView wv;
    @BindView(R.id.progress_wheel)
    ProgressWheel mProgressWheel;
    @BindView(R.id.loading_layout)
    RelativeLayout loadingLayout;
    @BindView(R.id.confirm)
    GradientView confirm;

    /**
     * Signature captured in sendVerifyCode; stays null until the first confirm that passes the
     * login check, so isSessionValid is false before then.
     */
    private String userId;

    /**
     * Built during field initialisation with no Looper argument, so it uses the main thread's
     * Looper and callbacks from AccountUnregister reach the views on the UI thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Drops the result if the screen is closing, or if the current signature no longer
            // equals the one captured when the request was sent.
            if (!isSessionValid()) {
                return false;
            }
            switch (message.what) {
                // Server accepted the removal; the local cleanup continues in unregisterAccount.
                case 1:
                    Toast.makeText(UnregisterActivity.this, "注销成功！", Toast.LENGTH_LONG).show();
                    unregisterAccount();
                    break;
                case 2: {
                    // Failure re-enables the confirm button that the click disabled, so the user
                    // can retry after the dialog.
                    confirm.setClickable(true);
                    ConfirmDialog.show(UnregisterActivity.this, "认证出错，请退出后重新登录，然后再试一次， 或者您也可以联系客服进行删除！");
                    break;
                }
            }
            return false;
        }
    });

    /**
     * Starting failures are caught and printed, so a bad context never crashes the caller.
     */
    public static void start(Activity mContext) {
        try {
            Intent intent = new Intent(mContext, UnregisterActivity.class);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSessionValid() {
        return this.userId != null && !isFinishing() && !isDestroyed() && this.userId.equals(RequestSigner.buildSignature(this));
    }

    /**
     * Requires a bound, unexpired login; otherwise it only re-enables the button and sends
     * nothing.
     */
    private void sendVerifyCode() {
        final UserInfo userInfo = UserInfo.getInstance();
        if (!userInfo.isBound() || userInfo.isExpired()) {
            confirm.setClickable(true);
            return;
        }
        // Stored before the request so results can later be matched against the same session.
        userId = RequestSigner.buildSignature(this);
        String targetId = userInfo.openId;
        // Id choice example: a weixin login with openId "o" and unionId "u" sends "u"; with an
        // empty unionId it keeps "o".
        if ("weixin".equals(userInfo.loginType) && !userInfo.unionId.isEmpty()) {
            targetId = userInfo.unionId;
        }
        // 短信登录且没有可用的 id 时，以手机号拼接后缀作为 id
        if ("SMS".equals(userInfo.loginType) && userInfo.isBound() && targetId.isEmpty()) {
            // Example: an SMS login with phone "p" and empty id sends "p" followed by the fixed
            // suffix.
            targetId = userInfo.phone + "andcxggpy";
        }
        AccountUnregister accountUnregister = new AccountUnregister(this);
        accountUnregister.unregister(new AccountUnregister.Callback() {
            @Override
            public void onSuccess(String zhuxiao) {
                messageHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailed(String error) {
                // Errors travel as message 2 with the error text in obj.
                Message message = messageHandler.obtainMessage(2);
                message.obj = error;
                message.sendToTarget();
            }
        }, userInfo.loginType, userInfo.phone, targetId, userInfo.password);
    }

    @Override
    protected void onDestroy() {
        // Removes queued messages so no result is handled after the activity is gone.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unregister;
    }

    @OnClick({R.id.confirm, R.id.m_back_iv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                // Back walks the WebView's history first and closes the screen only when no page
                // is left to return to.
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.confirm:
                // Disabled until a result arrives, so repeated taps cannot send several removal
                // requests.
                confirm.setClickable(false);
                sendVerifyCode();
                break;
        }
    }

    @Override
    protected void initViews() {
        mTitleTv.setText("注销账号");
        CommonUtils.applyStatusBar(this, mRootLl);
        //清空缓存
        wv.clearCache(true);
        //清空表单数据
        wv.clearFormData();
        //清空历史记录
        wv.clearHistory();
        //清空网页存储数据
        WebStorage.getInstance().deleteAllData();

        //支持js脚本
        wv.getSettings().setJavaScriptEnabled(true);
        mProgressWheel.setBarWidth(DisplayUtils.dp2px(1.5f));
        //支持插件
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //进度等于100的时候
                if (100 == newProgress) {
                    //进度条消失
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    if ((loadingLayout.getVisibility() != View.VISIBLE))
                        //进度条显示
                        loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only URLs starting with "http" are loaded into this same view; all other schemes
                // are ignored.
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                }
                // Always true, so the WebView never handles a link itself and no outside app is
                // opened.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        wv.loadUrl("http://www.voiceapp.example/app/default/unregister/cxpy_unregister.html");
    }

    /**
     * Runs after the server confirmed removal; the session is checked again here and again in the
     * callback because both steps are asynchronous.
     */
    public void unregisterAccount() {
        if (!isSessionValid()) {
            return;
        }
        PayManager.getInstance(this).logout(new PayManager.PayCallback() {
            @Override
            public void onSuccess() {
                if (!isSessionValid()) {
                    return;
                }
                //注销成功
                UMShareAPI.get(UnregisterActivity.this).deleteOauth(UnregisterActivity.this, SHARE_MEDIA.WEIXIN, null);
                UMShareAPI.get(UnregisterActivity.this).deleteOauth(UnregisterActivity.this, SHARE_MEDIA.QQ, null);
                // 清除用户相关数据,
                FileUtils.deleteDir(AppPaths.getUserDir());
                FileUtils.deleteDir(getApplicationInfo().dataDir + "/cache");
                FileUtils.deleteDir(getApplicationInfo().dataDir + "/databases");
                FileUtils.deleteDir(getApplicationInfo().dataDir + "/shared_prefs");
                UserInfo.getInstance().clearAccount(UnregisterActivity.this);
                // 通知刷新用户信息，并关闭当前界面
                RxBus.get().post("refresh", new BusEvent("userinfo"));
                finish();
            }

            @Override
            public void onFailed(String error) {
                // A failed unbind only shows the error; the local data stays in place.
                Toast.makeText(UnregisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
