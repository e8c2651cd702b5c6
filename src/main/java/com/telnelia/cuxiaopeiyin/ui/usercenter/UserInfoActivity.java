/*
 * Shows the signed-in user's name, phone and WeChat fields for editing, saves edits locally and to
 * the server, and signs the user out. The ButterKnife binding injects the views, initView fills
 * them from UserInfo, and onViewClicked sends the back, confirm and right-title taps to finish,
 * saveUserInfo or logout. The save result comes back through a callback and is passed as a Message
 * to messageHandler, which shows it as a toast. Logout clears the stored user and returns to the
 * home screen.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.api.auth.UserInfoSaver;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;
import com.hwangjr.rxbus.RxBus;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class UserInfoActivity extends BaseActivity {
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_right_tv)
    TextView mRightTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.username)
    EditText mUserNameEt;
    @BindView(R.id.phonenm)
    EditText mPhoneEt;
    @BindView(R.id.wx)
    EditText mWeixinEt;

    /**
     * All three ids share this one method. The binding class gives each view a debounced listener,
     * so rapid repeat taps are filtered out before they reach here.
     */
    @OnClick({R.id.m_back_iv, R.id.confirm,R.id.m_right_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.confirm:
                saveUserInfo();
                break;
            case R.id.m_right_tv:
                logout();
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_userinfo;
    }

    @Override
    protected void initViews(){
        mTitleTv.setText("用户资料");
        mRightTv.setText("退出");

        CommonUtils.applyStatusBar(this, mRootLl);

        // Null stored values are shown as empty strings, so the boxes never receive a null.
        mUserNameEt.setText(UserInfo.getInstance(this).name ==null?"": UserInfo.getInstance(this).name);
        mPhoneEt.setText(UserInfo.getInstance(this).phone ==null?"": UserInfo.getInstance(this).phone);
        mWeixinEt.setText(UserInfo.getInstance(this).weixin !=null? UserInfo.getInstance(this).weixin:"");

        // When the stored phone fails StringUtils.isPhoneNumber, the phone box cannot take focus
        // and so cannot be edited. A valid number leaves it editable.
        if(!StringUtils.isPhoneNumber(UserInfo.getInstance(this).phone)){
            mPhoneEt.setFocusable(false);
        }

    }

    public void saveUserInfo(){
        // Text is copied exactly as entered, with no trimming or checks, so an empty box stores an
        // empty string. The local record is saved before UserInfoSaver is created and asked to
        // send.
        UserInfo.getInstance(this).name = mUserNameEt.getText().toString();
        UserInfo.getInstance(this).phone = mPhoneEt.getText().toString();
        UserInfo.getInstance(this).weixin = mWeixinEt.getText().toString();
        UserInfo.getInstance(this).save();

        UserInfoSaver userInfoSaver = new UserInfoSaver(this);

        userInfoSaver.save(new UserInfoSaver.Callback() {
            @Override
            public void onSuccess(String msg) {
                // Success and failure both use what = 0, so the handler shows the returned text
                // the same way in either case.
                Message message = new Message();
                message.what = 0;
                message.obj = msg;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.what = 0;
                message.obj = msg;
                messageHandler.sendMessage(message);
            }
        });
    }

    // Shows the result text of the save request on the main thread
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
        // The Handler is created along with the activity on its thread, so this method runs there
        // whichever thread delivered the save callback.
        @Override
        public void handleMessage(Message msg) {
            String obj;
            switch (msg.what){
                case 0:
                    obj = (String)msg.obj;
                    Toast.makeText(UserInfoActivity.this,obj,Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    obj = (String)msg.obj;
                    Toast.makeText(UserInfoActivity.this,obj,Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    public void logout(){
        PayManager.getInstance(UserInfoActivity.this).logout(new PayManager.PayCallback(){

            @Override
            public void onSuccess() {
                // The WeChat authorization is removed only when the account is not bound to
                // WeChat. Passing null as the listener means the result of the removal is not
                // reported back.
                if(!UserInfo.getInstance().isBound()) {
                    UMShareAPI.get(UserInfoActivity.this).deleteOauth(UserInfoActivity.this, SHARE_MEDIA.WEIXIN, null);
                }
                // The user is cleared first. Subscribers of the "refresh" tag then get a
                // BusEvent labelled "userinfo", and finally HomeActivity is opened.
                UserInfo.getInstance().clearAccount(UserInfoActivity.this);
                RxBus.get().post("refresh", new BusEvent("userinfo"));
                HomeActivity.openHome(UserInfoActivity.this);
            }

            @Override
            public void onFailed(String msg) {
                // On failure the user stays signed in and on this screen; only the message is
                // shown.
                Toast.makeText(UserInfoActivity.this,msg,Toast.LENGTH_SHORT).show();
            }

        });
    }

}
