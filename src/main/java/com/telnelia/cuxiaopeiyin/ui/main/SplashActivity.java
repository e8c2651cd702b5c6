/*
 * Splash screen that gets privacy consent, starts services and then moves on to the home screen.
 * initView reruns onAgreePrivacy at once when the stored "version" equals the current version
 * code; otherwise it shows the startup privacy dialog. Refusing that dialog goes through onRefresh
 * and message 2000 to a second statement dialog, and refusing that one closes the activity. After
 * consent, onAgreePrivacy and checkPermissions each post message 1 with a 1500 ms delay, and the
 * shared handler turns it into goToHome. Link clicks inside the dialogs also go through the
 * handler, as message 2.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.DeviceInfoCollector;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.ui.personal.PrivacyUtil;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.liulishuo.filedownloader.FileDownloader;
import com.mingyang.jni.curl.utils.CryptographicUtils;
import com.umeng.commonsdk.UMConfigure;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class SplashActivity extends BaseActivity{
    /**
     * Read from the launching intent's "justShowAd" extra; when true, goToHome only finishes this
     * screen and skips login and HomeActivity.
     */
    public boolean justShowAd = false;
    private TextView skipView;
    /**
     * One main-thread handler holds all deferred work: what 1 leaves the splash, 2 opens an
     * agreement page, 2000 shows the fallback statement dialog.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    goToHome();
                    break;
                case 2:
                    // arg1 carries the LinkSpan type, so 1 opens the terms page; any other value,
                    // in practice 2, opens the privacy page titled with the app name.
                    if (msg.arg1 == 1){
                        HelpActivity.start(SplashActivity.this, "用户服务条款", (String) msg.obj);
                    }else{
                        HelpActivity.start(SplashActivity.this, getString(R.string.app_name)+"隐私政策", (String) msg.obj);
                    }
                    break;
                case 2000:
                    showStatement();
                    break;
            }
            return false;
        }
    });

    /**
     * Can be reached from both the loadSamples and the checkPermissions delayed posts, so it first
     * clears every pending message to stop a queued duplicate.
     */
    private void goToHome(){
        PrivacyUtil.isAgreePrivacy = true;
        handler.removeMessages(1);
        handler.removeCallbacksAndMessages(null);
        MyApplication.getApp().init();
        String logodata;
        // The first initAppinfo argument comes from the config's miniProgramStartPath or from the
        // help URL, depending on getMaxTextSize; an empty result is replaced by "1".
        if(RemoteConfig.getInstance(SplashActivity.this).getMaxTextSize()){
            logodata = RemoteConfig.getInstance(SplashActivity.this).miniProgramStartPath;
        }else{
            logodata = CommonUtils.getHelpUrl(SplashActivity.this);
        }
        CryptographicUtils cry=new CryptographicUtils();
        cry.initAppinfo(
                StringUtils.isEmpty(logodata)?"1":logodata,
                DeviceInfoCollector.getInstance().deviceId,
                DeviceInfoCollector.getInstance().deviceInfo,
                RemoteConfig.getInstance(SplashActivity.this).recordPrice, SplashActivity.this);
        // In ad-only mode this screen closes without starting login or opening HomeActivity.
        if (!justShowAd){
            LoginManager2.getInstance().startLogin();
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        }
        finish();
    }

    /**
     * Reached either from a dialog's agree button or directly from initView when consent for this
     * version code is already stored.
     */
    private void onAgreePrivacy() {
        SharedPrefs.put(SplashActivity.this, "agree_permission", true);
        MyApplication.getApp().initServices();
        PrivacyUtil.isAgreePrivacy = true;
        // Device info collection, the FileDownloader call and the ad check run only when this
        // XXPermissions check passes; checkPermissions below runs either way.
        if (XXPermissions.isGranted(SplashActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
            DeviceInfoCollector.getInstance().collectDeviceInfo();
            FileDownloader.setup(MyApplication.getApp());
            RemoteConfig.getInstance(SplashActivity.this).checkStoreVerifyAd(new RemoteConfig.VerifyCallback() {
                @Override
                public void finish() {
                    // Samples load only after checkStoreVerifyAd reports back, and loadSamples
                    // then queues another delayed exit.
                    loadSamples();
                }
            });
        }
        checkPermissions();
    }

    private void loadSamples(){
        SamplesManager.instance().onRefresh("record");
        SamplesManager.instance().onRefresh("text");
        AnchorManager.instance();
        // A second post of message 1 on top of the one checkPermissions already queued; goToHome
        // clears the queue, so the first to fire wins.
        handler.sendEmptyMessageDelayed(1, 1500);
    }

    private void checkPermissions(){
        // Records storage-permission state both in SubscriptionAgreementConfig and in
        // "permissionsOk" prefs; only the missing case touches the static flag.
        if (!XXPermissions.isGranted(SplashActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
            com.telnelia.cuxiaopeiyin.bl.common.SubscriptionAgreementConfig.permissionsOk = false;
            SharedPrefs.put(this, "permissionsOk", false);
        }else{
            SharedPrefs.put(this, "permissionsOk", true);
        }
        DeviceInfoCollector.getInstance().collectDeviceInfo();

        handler.sendEmptyMessageDelayed(1, 1500);
        // Shows the splash view and hides the ad text and skip view while the 1500 ms delay runs.
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
        findViewById(R.id.tx_ad).setVisibility(View.GONE);
        skipView.setVisibility(View.INVISIBLE);
    }

    private void showStatement(){
        showAgreementDialog(false);
    }

    private void showPrivacy(){
        showAgreementDialog(true);
    }

    /**
     * A true argument builds the startup privacy layout with a welcome title and a width cap;
     * false builds the plainer statement layout with hardcoded text. Both refuse back and
     * outside-touch dismissal, so one of the two buttons must be pressed.
     */
    private void showAgreementDialog(boolean startupPrivacy){
        Dialog dialog = new Dialog(this, R.style.DialogStyle);
        dialog.setContentView(startupPrivacy ? R.layout.dialog_startup_privacy : R.layout.dialog_statement);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (startupPrivacy){
            TextView titleView = (TextView) dialog.findViewById(R.id.startup_privacy_title);
            titleView.setText(getString(R.string.startup_privacy_welcome, getString(R.string.app_name)));
        }

        String content;
        if (startupPrivacy){
            content = getString(R.string.startup_privacy_summary);
        }else{
            content = "感谢您使用配音软件，在使用我们的软件前请您仔细阅读《隐私政策》及《用户协议》、" +
                    "为保证您可以正常使用本软件所有功能，请同意我们的协议。";
        }
        TextView contentView = (TextView) dialog.findViewById(R.id.content);
        SpannableString spanStr = new SpannableString(content);

        // Every occurrence of the bracketed title is linked; searching again from usPos + 1 moves
        // past the match, and 6 is the title's length including both brackets. Flag 33 is
        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        int usPos = content.indexOf("《用户协议》");
        while (usPos != -1){
            //用户协议
            spanStr.setSpan(new LinkSpan(1, "http://www.dubbing-portal.example/newapp/default/#/?app=促销广告配音&c=示例企业&type=py&abb=示例"), usPos, usPos + 6, 33);
            usPos = content.indexOf("《用户协议》", usPos + 1);
        }
        int psPos = content.indexOf("《隐私政策》");
        while (psPos != -1){
            //隐私政策
            spanStr.setSpan(new LinkSpan(2, "http://www.dubbing-portal.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例企业&type=py&abb=示例&appid=YOUR_APP_ID"), psPos, psPos + 6, 33);
            psPos = content.indexOf("《隐私政策》", psPos + 1);
        }

        contentView.setText(spanStr);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Storing the current version code is what lets initView skip the dialog on later
                // launches until the version code changes.
                SharedPrefs.put(SplashActivity.this, "version", CommonUtils.getVersionCode(SplashActivity.this));
                onAgreePrivacy();
            }
        });
        dialog.findViewById(R.id.disagreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Refusing the startup dialog falls back to the statement dialog through
                // onRefresh; refusing the statement dialog closes the splash.
                if (startupPrivacy){
                    onRefresh(new BusEvent("refuse_xieyi"));
                }else{
                    finish();
                }
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        if (startupPrivacy && window != null){
            float density = getResources().getDisplayMetrics().density;
            // Width is 420 dp capped at screen width minus 48 dp; e.g. density 3 on a 1080 px
            // screen gives min(1260, 1080 - 144) = 936 px.
            int dialogWidth = Math.min(Math.round(420 * density), getResources().getDisplayMetrics().widthPixels - Math.round(48 * density));
            window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Clickable link in a dialog text that posts its type and URL to the handler as message 2
     * instead of opening the page itself.
     */
    private class LinkSpan extends ClickableSpan{
        private final int linkType;
        private final String url;

        LinkSpan(int linkType, String url){
            this.linkType = linkType;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Message msg = handler.obtainMessage(2);
            msg.arg1 = this.linkType;
            msg.obj = this.url;
            msg.sendToTarget();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the link in the theme color with no underline, replacing the default link
            // look.
            ds.setColor(getResources().getColor(R.color.theme_color));
            ds.setUnderlineText(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.get().unregister(this);
        // Drops any queued goToHome so a destroyed splash never starts HomeActivity or calls
        // finish again.
        handler.removeCallbacksAndMessages(null);
    }

    // 启动页屏蔽返回键和Home键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so the splash and its modal dialogs cannot be left by key
        // press.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Receives BusEvents tagged "refresh" on the main thread; the dialog's disagree button
     * also calls it directly with "refuse_xieyi".
     */
    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("refresh")
    })
    public void onRefresh(BusEvent event){
        String action = event.code;
        // "agree_xieyi" does the same as the agree button: store the version code, then continue
        // through onAgreePrivacy.
        if (action.equals("agree_xieyi")){
            SharedPrefs.put(SplashActivity.this, "version", CommonUtils.getVersionCode(SplashActivity.this));
            onAgreePrivacy();
        }else if(action.equals("refuse_xieyi")){
            // Refusal queues the statement dialog and reports a refused policy grant to
            // UMConfigure.
            handler.sendEmptyMessage(2000);
            UMConfigure.submitPolicyGrantResult(this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        applyDefaultImmersion();
        RxBus.get().register(this);
        justShowAd = getIntent().getBooleanExtra("justShowAd", false);
        if (!justShowAd){
            // Only outside ad-only mode is a splash that was brought to the front of an existing
            // task closed at once.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
                // 如果Activity在栈中,则直接结束当前Activity
                finish();
                return;
            }
        }
        skipView = (TextView) findViewById(R.id.skip_view);

        justShowAd = getIntent().getBooleanExtra("justShowAd", false);

        // SharedPrefs.get returns 0 when nothing is stored, so a first launch never matches a real
        // version code and always shows the privacy dialog.
        if ((Integer)SharedPrefs.get(SplashActivity.this, "version", 0) == CommonUtils.getVersionCode(SplashActivity.this)){
            onAgreePrivacy();
        }else{
            showPrivacy();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }
}
