/*
 * Settings screen that toggles clipboard auto-paste, clears cached or all stored data, routes
 * subscription management and logs the user out. Views are bound by ButterKnife, and every tap
 * goes through one click handler that switches on the view id. The controls that depend on login
 * are recomputed by updateLoginViews on every resume. They are also recomputed whenever a refresh
 * event of the userinfo or login type arrives on the RxBus, which the activity joins in initViews
 * and leaves in onDestroy. Logout runs through PayManager and, only on success, clears the local
 * session, broadcasts a refresh and returns to the home screen.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;

import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.suke.widget.SwitchButton;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

/**
 * 设置界面
 */
public class SettingsActivity extends BaseActivity {

    @BindView(R.id.clipboard_btn)
    SwitchButton clipboardBtn;
    @BindView(R.id.m_reset_tv)
    TextView mResetTv;
    @BindView(R.id.clipboard_sw_title)
    TextView mClipTipTv;
    @BindView(R.id.m_unregister_ll)
    RelativeLayout mUnregisterLl;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.tip)
    TextView tip;
    @BindView(R.id.quit_btn)
    Button mQuitBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    /**
     * Quit is shown for any logged-in user. The unregister row needs a logged-in non-VIP user, so
     * a VIP or a guest never sees it.
     */
    private void updateLoginViews() {
        UserInfo info = UserInfo.getInstance();
        boolean login = info.isLoggedIn();
        if (login) {
            mQuitBtn.setVisibility(View.VISIBLE);
        } else {
            mQuitBtn.setVisibility(View.GONE);
        }
        mUnregisterLl.setVisibility((login && !info.isVip()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initViews; without it the bus would keep delivering
        // refresh events to a destroyed activity.
        RxBus.get().unregister(this);
    }

    @Subscribe(
            thread = EventThread.MAIN_THREAD,
            tags = {
                    @Tag("refresh")
            }
    )
    public void onRefresh(BusEvent event) {
        // Events of other types on the same tag are ignored. The logout path below posts a
        // userinfo event, so it also lands here while this activity is alive.
        if ("userinfo".equals(event.code) || "login".equals(event.code)) {
            updateLoginViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume because login or VIP state can change while other screens are
        // open.
        updateLoginViews();
    }


    @Override
    protected void initViews() {
        RxBus.get().register(this);
        mTitleTv.setText("设置");
        CommonUtils.applyStatusBar(this, mRootLl);

        boolean clipboardEnabled = SettingsStore.getInstance().isClipboardEnable();
        // On Android 10 and later the stored flag is overwritten with false and the switch is
        // locked. The local value is forced to false too, so the later setChecked call and tip
        // text follow the disabled state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SettingsStore.getInstance().setClipboardEnable(false);

            tip.setText("安卓手机最新系统，谷歌为了安全性考虑，关闭了自动粘贴功能，防止应用粘贴用户密码，自动粘贴功能没法再使用了！");
            clipboardBtn.setChecked(false);
            clipboardBtn.setEnabled(false);
            mClipTipTv.setTextColor(getColor(R.color.third_txt));
            clipboardEnabled = false;
        }

        // Set before the listener is attached, so restoring the saved state does not pass back
        // through the listener and rewrite the config.
        clipboardBtn.setChecked(clipboardEnabled);
        clipboardBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                clipboardBtn.setChecked(isChecked);
                // Each user toggle is persisted right away, and the tip text is switched to match
                // the new state.
                SettingsStore.getInstance().setClipboardEnable(isChecked);
                if (isChecked) {
                    mClipTipTv.setText(getText(R.string.clipboard_open));
                } else {
                    mClipTipTv.setText(getText(R.string.clipboard_closed));
                }
            }
        });

        if (clipboardEnabled) {
            mClipTipTv.setText(getText(R.string.clipboard_open));
        } else {
            mClipTipTv.setText(getText(R.string.clipboard_closed));
        }
    }

    @OnClick({R.id.m_back_iv, R.id.m_clear_ll, R.id.m_unregister_ll, R.id.manage_subscription, R.id.quit_btn, R.id.m_reset_ll})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_unregister_ll:
                UnregisterActivity.start(this);
                break;
            case R.id.manage_subscription:
                // Order matters: a VIP goes to the login page with true, a guest goes to
                // pre-login, and only a logged-in non-VIP user reaches the subscription screen.
                if (UserInfo.getInstance().isVip()) {
                    LoginManager2.getInstance().showLoginPage(this, true);
                } else if (!UserInfo.getInstance().isLoggedIn()) {
                    PreLoginActivity.start(this);

                } else {
                    Intent intent = new Intent(this, AliSubscriptionActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.quit_btn:
                ConfirmDialog.showConfirm(this, "温馨提示", "确定要退出登录吗？", "退出登录",
                        "取消", new ConfirmDialog.Listener() {
                            @Override
                            public void onConfirm() {
                                logout();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                break;

            case R.id.m_clear_ll:
                ConfirmDialog.showConfirm(this, "温馨提示", "是否要清除缓存？", "清除",
                        "取消", new ConfirmDialog.Listener() {
                            @Override
                            public void onConfirm() {
                                // Removes the cache, download and log directories. Data outside
                                // them is kept, and the channel name is reset to its fixed default
                                // value.
                                FileUtils.deleteDir(AppPaths.getCacheDir());
                                FileUtils.deleteDir(AppPaths.getDownloadDir());
                                FileUtils.deleteDir(AppPaths.getLogDir());
                                SettingsStore.getInstance().setChannelName("免费音乐");
                                ToastUtils.show(SettingsActivity.this, "清除缓存成功!");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                break;
            case R.id.m_reset_ll:
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setTitle("是否要清除所有数据？");
                dialog.setMessage("数据清除后，我的作品将无法恢复， 请慎用此功能！");
                dialog.setNegativeButton("取消", null);
                dialog.setPositiveButton("确定", 0, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wipes the temp directory plus the cache, databases and shared-preference
                        // folders under a fixed data path, then lets the application clear the
                        // rest of its data. None of this can be undone, which is why the dialog
                        // warns the user first.
                        FileUtils.deleteDir(AppPaths.getTempDir());
                        FileUtils.deleteDir(getApplicationInfo().dataDir + "/cache");
                        FileUtils.deleteDir(getApplicationInfo().dataDir + "/databases");
                        FileUtils.deleteDir(getApplicationInfo().dataDir + "/shared_prefs");
                        MyApplication.getInstance().clearAllData();
                    }
                });
                dialog.show();
                break;
        }
    }


    /*
     *  退出登录
     * */
    public void logout() {
        final UserInfo userInfo = UserInfo.getInstance();
        // Guests return at once, so calling logout again after a logout has finished does nothing.
        if (!userInfo.isLoggedIn()) {
            return;
        }
        // VIP state is read before the asynchronous logout, because the local session is only
        // cleared later inside the success callback.
        final boolean isVip = userInfo.isVip();

        // 非VIP用户退出时解除微信授权
        PayManager.getInstance(SettingsActivity.this).logout(new PayManager.PayCallback() {
            @Override
            public void onSuccess() {
                if (!isVip) {
                    UMShareAPI.get(SettingsActivity.this).deleteOauth(SettingsActivity.this, SHARE_MEDIA.WEIXIN, null);
                }
                // Local logout happens only after the remote call succeeds. The refresh post then
                // updates any subscribed screen before home is opened.
                UserInfo.getInstance().clearAccount(SettingsActivity.this);
                RxBus.get().post("refresh", new BusEvent("userinfo"));
                HomeActivity.openHome(SettingsActivity.this);

            }

            @Override
            public void onFailed(String error) {

                // On failure the session is left intact and only the error message is shown.
                Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
