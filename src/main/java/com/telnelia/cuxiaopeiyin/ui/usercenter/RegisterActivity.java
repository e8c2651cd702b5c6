/*
 * Registers an account by email. attemptRegister checks the three inputs, calls UserRegistrar, and
 * on success signs in with the same credentials through LoginApi. Both callbacks pass their
 * outcome to a Handler as message code 0 for success or 1 for failure, with the failure text in
 * obj. On success the handler posts a refresh event, finishes, and opens UserInfoCompleteActivity.
 * Registering requires agreement: the confirm button shows the agreement dialog while `agreed` is
 * false, and accepting it sets the flag and continues.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.auth.LoginApi;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.data.MusicApi.UserRegistrar;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;
import com.umeng.socialize.UMShareAPI;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout rootLayout;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    ImageView choiceIcon;

    UserRegistrar registrar;
    /**
     * Kept in step with choiceIcon's image; the checkbox click toggles it and onAgree sets it.
     */
    boolean agreed = false;

    private void attemptRegister(){
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();

        if (StringUtils.isEmpty(email)){
            Toast.makeText(RegisterActivity.this, "请输入您的邮箱", Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(password)){
            Toast.makeText(RegisterActivity.this, "请输入您的密码", Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(confirmPwd)){
            Toast.makeText(RegisterActivity.this, "请确认您的密码", Toast.LENGTH_LONG).show();
            return;
        }
        // The comparison is exact and case-sensitive, with no trimming.
        if (!confirmPwd.equals(password)){
            Toast.makeText(RegisterActivity.this, "两次密码输入不一致", Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog is captured by the handler below and dismissed in both message branches.
        ProgressDialog progressDialog = ProgressDialog.show(RegisterActivity.this, null, "注册中...");
        //在Handler中处理UI
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: //成功的处理
                        progressDialog.dismiss();
                        RxBus.get().post("refresh", new BusEvent("login"));
                        // finish only schedules teardown, so the startActivity call after it still
                        // runs from this activity.
                        finish();
                        Intent intent = new Intent(RegisterActivity.this, UserInfoCompleteActivity.class);
                        startActivity(intent);
                        break;

                    case 1://异常的处理
                        progressDialog.dismiss();
                        // The cast holds because every failure path in this file, including login
                        // failure, sends a String as obj.
                        Toast.makeText(RegisterActivity.this, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        registrar = new UserRegistrar(this);
        registrar.register(new UserRegistrar.RegisterCallback() {
            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.what = 1;
                message.obj = msg;
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(String msg) {
                // The new account signs in, so the profile completion saves onto it and not onto
                // the visitor.
                UserRegistrar.RegisterCallback registered = this;
                new LoginApi(RegisterActivity.this).login(new LoginApi.LoginCallback() {
                    @Override
                    public void onFailed(String reason) {
                        registered.onFailed(reason);
                    }

                    @Override
                    public void onSuccess(String cookie) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = "注册成功,请前往登录";
                        handler.sendMessage(message);
                    }
                }, "email", email, password);
            }
        }, "email", email, password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm:
                if(agreed) {
                    attemptRegister();
                }else {
                    // Only onAgree is handled here: it marks agreement, updates the icon, and
                    // reruns attemptRegister.
                    CommonUtils.showAgreement(this, new AgreementListener() {
                        @Override
                        public void onAgree() {
                            agreed = true;
                            choiceIcon.setImageResource(R.mipmap.icon_choice);

                            attemptRegister();
                        }
                    });
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.m_choice_iv:
                // Each tap flips `agreed` and swaps the icon to match.
                if(agreed) {
                    agreed = false;
                    choiceIcon.setImageResource(R.mipmap.icon_unchoice);
                }else{
                    agreed = true;
                    choiceIcon.setImageResource(R.mipmap.icon_choice);
                }
                break;
            case R.id.user_statement:
                // Opens the help page with a title and a fixed terms URL.
                HelpActivity.open(this, "用户服务条款", "http://www.dubbing-docs.example/newapp/default/#/?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件");
                break;
            case R.id.privacy:
                HelpActivity.open(this, getString(R.string.app_name)+"隐私政策", "http://www.dubbing-docs.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件&appid=YOUR_APP_ID");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void initViews() {
        rootLayout = findViewById(R.id.m_root_ll);
        findViewById(R.id.back).setOnClickListener(this);
        emailInput = findViewById(R.id.input_mail);
        passwordInput = findViewById(R.id.input_pd);
        confirmPasswordInput = findViewById(R.id.confirm_pd);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.user_statement).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);
        choiceIcon = findViewById(R.id.m_choice_iv);

        CommonUtils.applyStatusBar(this, rootLayout);

        choiceIcon.setOnClickListener(this);

        // Called only for its effect; the returned instance is not kept.
        UMShareAPI.get(this);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }
}
