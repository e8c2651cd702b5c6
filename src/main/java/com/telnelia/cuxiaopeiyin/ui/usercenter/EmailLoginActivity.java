/*
 * Email-and-password sign-in screen: initViews wires its buttons to onClick, and the confirm
 * button runs attemptLogin only once the agreement is ticked, either through the tick box or by
 * accepting the agreement dialog. attemptLogin sends the account through LoginApi. Its results
 * come back as Messages to a Handler created inside attemptLogin, so closing the progress dialog,
 * showing toasts and finishing happen on the thread that started the login. A second Handler,
 * messageHandler, receives the ThirdPartyLogin.LoginListener callbacks and finishes the screen on
 * either outcome. The agreed flag is shared by the tick box and the confirm button.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.auth.LoginApi;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.data.thirdparty.ThirdPartyLogin;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;
import com.umeng.socialize.UMShareAPI;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener , ThirdPartyLogin.LoginListener {
    private EditText emailEt;
    private EditText passwordEt;
    RelativeLayout rootLayout;
    /**
     * Starts false, so the first confirm tap shows the agreement dialog unless the tick box was
     * tapped first; the tick box and the dialog's onAgree both change it.
     */
    boolean agreed = false;
    ImageView choiceIv;
    /**
     * A new instance is created and stored here on every login attempt.
     */
    LoginApi loginApi;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_email_login;
    }

    /**
     * Each clickable view, including the tick box once it has been looked up, is routed to onClick
     * below.
     */
    @Override
    protected void initViews() {

        findViewById(R.id.skip).setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.user_statement).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);
        findViewById(R.id.forget_pd).setOnClickListener(this);

        emailEt = (EditText) findViewById(R.id.input_email);
        passwordEt = (EditText) findViewById(R.id.input_pd);
        choiceIv = (ImageView) findViewById(R.id.m_choice_iv);
        rootLayout = (RelativeLayout) findViewById(R.id.m_root_rl);
        CommonUtils.applyStatusBar(this,rootLayout);
        choiceIv.setOnClickListener(this);
        // Obtains the Umeng share instance for this activity; the returned value is not kept.
        UMShareAPI.get(this);
    }


    /**
     * Reads both inputs, rejects empty ones with a toast, stores the credentials in UserInfo, then
     * starts the request and shows a blocking progress dialog until a callback arrives.
     */
    private void attemptLogin(){
        String account = emailEt.getText().toString();
        String code = passwordEt.getText().toString();
        // The email is checked before the password, so if both are empty only the email prompt
        // appears and no request is sent.
        if(StringUtils.isEmpty(account)){
            Toast.makeText(this,"请输入您的邮箱",Toast.LENGTH_LONG).show();
            return;
        }
        if(StringUtils.isEmpty(code)){
            Toast.makeText(this,"请输入您的密码",Toast.LENGTH_LONG).show();
            return;
        }
        // Credentials and the login type are written to the shared UserInfo singleton before the
        // request, so they are already set whether or not the login succeeds.
        UserInfo.getInstance(this).name = account;
        UserInfo.getInstance(this).password =code;
        UserInfo.getInstance(this).loginType = "email";

        final ProgressDialog progressDialog = ProgressDialog.show(this,null,"登录中...");
        // Created on the calling thread, which is the UI thread when reached through onClick, so
        // handleMessage runs there wherever LoginApi calls back from; what 0 means success and 1
        // means failure.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        progressDialog.dismiss();
                        String resJsonStr = (String) msg.obj;
                        Toast.makeText(EmailLoginActivity.this, resJsonStr, Toast.LENGTH_SHORT).show();
                        // An empty userId after login opens BindMobileActivity with type "weixin",
                        // and this screen still finishes right after.
                        if(StringUtils.isEmpty(UserInfo.getInstance(EmailLoginActivity.this).userId)){
                            Intent intent = new Intent();
                            intent.setClass(EmailLoginActivity.this,BindMobileActivity.class);
                            intent.putExtra("type","weixin");
                            startActivity(intent);
                        }
                        // Subscribers to the "refresh" tag are told a login happened, then
                        // PayManager.payWithReporter is called with an empty string and null.
                        RxBus.get().post("refresh",new BusEvent("login"));
                        PayManager.getInstance(EmailLoginActivity.this).payWithReporter("",null);
                        EmailLoginActivity.this.finish();
                        break;
                    case 1:
                        progressDialog.dismiss();
                        String fail =  (String) msg.obj;
                        Toast.makeText(EmailLoginActivity.this, fail, Toast.LENGTH_SHORT).show();
                    default:
                        break;
                }
            }
        };

        loginApi = new LoginApi(EmailLoginActivity.this);
        // After the callback, the type "email" and the account and password read above are passed.
        loginApi.login(new LoginApi.LoginCallback() {
            @Override
            public void onFailed(String result) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String result) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        },"email",account,code);


    }


    /**
     * Dispatches every click registered in initViews by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm: {
                if (agreed) {
                    attemptLogin();
                } else {
                    // If the user has not yet agreed, onAgree ticks the box (flag and icon) and
                    // then logs in, so one confirm tap plus acceptance is enough.
                    CommonUtils.showAgreement(this, new AgreementListener() {
                        @Override
                        public void onAgree() {
                            agreed = true;
                            choiceIv.setImageResource(R.mipmap.icon_choice);
                            attemptLogin();
                        }
                    });
                }
                break;
            }
            // Both this case and the privacy case open HelpActivity with a title and a fixed web
            // page address.
            case R.id.user_statement:{
                String url = "http://www.voiceapp.example/newapp/default/#/?app=促销广告配音&c=示例工作室&type=py&abb=示例";
                HelpActivity.start(this,"用户服务条款",url);
                break;
            }
            case R.id.privacy:{
                String url = "http://www.voiceapp.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例工作室&type=py&abb=示例&appid=APP_ID";
                HelpActivity.start(this,getString(R.string.app_name) + "隐私政策",url);
                break;
            }
            // Opens RegisterActivity and closes this screen, so pressing back there does not
            // return here.
            case R.id.skip:{
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                break;
            }
            case R.id.back:
                finish();
                break;
            // Each tap flips the flag and swaps the icon to match, keeping the two in step.
            case R.id.m_choice_iv:{
                if (agreed) {
                    agreed = false;
                    choiceIv.setImageResource(R.mipmap.icon_unchoice);
                } else {
                    agreed = true;
                    choiceIv.setImageResource(R.mipmap.icon_choice);
                }
                break;
            }
            case R.id.forget_pd:
                //跳转找回密码界面
                startActivity(new Intent(this, FindpasswordActivity.class));
                // Like skip, this closes the login screen after opening the next one.
                EmailLoginActivity.this.finish();
                break;
            default:
                break;
        }

    }

    /**
     * Handles the ThirdPartyLogin results: for what 1 it shows the failure text after a fixed
     * prefix, and for every message, success or failure, it then finishes the activity.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    String fail = (String) msg.obj;
                    Toast.makeText(EmailLoginActivity.this, "登录失败，请稍候重试:" + fail, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                break;
            }
            EmailLoginActivity.this.finish();
        }
    };

    /**
     * Sends a what 0 message with no payload, which in messageHandler only leads to finish.
     */
    @Override
    public void onSuccess() {
        Logger.d("ThirdPartLogin","onSuccess LoginActivity");

        Message msg = new Message();
        msg.what = 0;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onFailed(String result) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        messageHandler.sendMessage(msg);
    }

}
