/*
 * Drives the user-center screen: it inflates and binds the layout, builds a three-item menu grid,
 * and paints the login, user-ID and VIP state from the UserInfo and PayManager singletons. Bus
 * events tagged "refresh" never touch views directly. Instead onRefresh turns each event type into
 * a delayed message for the shared handler, whose cases redraw the profile, show or close the
 * login loading dialog, or clear the container. Click handlers open other activities, confirm
 * cache clearing or logout, and run a ten-second countdown on the refresh button through that same
 * handler, so the teardown override removes both the runnable and every pending message.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.member.pay.VipInfo;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.ui.adapter.PowerAdapter;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AboutUsActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AddGroupActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.BillsActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.FeedBackTypeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.InviteToEarnCashActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.MyPointActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.SettingsActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.TaskCenterActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.UserInfoActivity;
import com.telnelia.widget.GradientView;
import com.telnelia.widget.GridViewForScrollView;
import com.telnelia.widget.RoundImageView;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.mingyang.jni.curl.utils.CryptographicUtils;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

/**
 * Fragment whose views are bound by ButterKnife in onCreateView. Every method that touches those
 * views must run only after that binding.
 */
public class UserCenterFragment extends Fragment {
    @BindView(R.id.m_head_iv)
    RoundImageView mHeadIv;
    @BindView(R.id.m_name_tv)
    TextView mNameTv;
    @BindView(R.id.m_userinfo_tv)
    TextView mUserinfoTv;
    @BindView(R.id.menu_gv)
    GridViewForScrollView mMenuGv;
    PowerAdapter menuAdapter;
    @BindView(R.id.m_vip_iv)
    ImageView mVipIv;
    @BindView(R.id.m_charge_iv)
    ImageView mChargeIv;
    @BindView(R.id.m_viptime_tv)
    TextView mVipTimeTv;
    @BindView(R.id.buy_character_pack_tv)
    TextView mBuyCharacterPackTv;
    @BindView(R.id.m_refresh_tv)
    GradientView mRefreshTv;
    @BindView(R.id.container)
    FrameLayout container;
    @BindView(R.id.report_ll)
    LinearLayout mReportLl;
    @BindView(R.id.m_bind_account)
    GradientView mBindAccount;

    /**
     * Created lazily by handler case 4 and set back to null after it is dismissed in cases 5 and
     * 6, so the next login builds a fresh dialog.
     */
    LoadingDialog2 loadingDialog;
    boolean refreshing;
    /**
     * Parallel to menuIcons. The index in both arrays is the position that onItemClick switches
     * on, so reordering one array without the other, or without the switch, mismatches the titles,
     * icons and targets.
     */
    String[] menuTitles = {"会员充值", "推广赚钱", "我的收藏"};
    int[] menuIcons = {R.mipmap.icon_user_member_recharge, R.mipmap.icon_user_gold_coin_recharge, R.mipmap.icon_user_my_collection};

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes are 0 avatar bitmap, 1 user info, 2 full login repaint, 3 clear
            // container, 4 show login dialog, 5 close dialog and repaint, and 6 close dialog only.
            switch (msg.what) {
                case 0:
                    // 更新头像
                    mHeadIv.setImageBitmap((Bitmap) msg.obj);
                    break;
                case 1:
                    updateUserInfo();
                    break;
                case 2:
                    refreshLoginState();
                    break;
                case 3:
                    container.removeAllViews();
                    break;
                case 4:
                    //login in
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog2(requireActivity(),
                                "登录中...");
                        // Tapping outside cannot close the dialog while login is still in
                        // progress.
                        loadingDialog.setCanceledOnTouchOutside(false);
                    }
                    loadingDialog.showLoading();
                    break;
                case 5:
                    // A dialog that exists but is not showing is kept rather than nulled, so the
                    // next case 4 reuses it.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    refreshLoginState();
                    break;
                case 6:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called once from onCreateView after binding, because it needs mMenuGv and mReportLl. It ends
     * with a login repaint so the first frame matches the stored state.
     */
    private void initMenu() {
        menuAdapter = new PowerAdapter(getActivity(), R.layout.adapter_power2);
        menuAdapter.setNames(menuTitles);
        menuAdapter.setIcons(menuIcons);
        menuAdapter.setListener(new PowerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                Intent intent = new Intent();
                switch (position) {
                    case 0:
                        intent.setClass(getActivity(), ChargeActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), InviteToEarnCashActivity.class);
                        startActivity(intent);
                        break;
                    case 2: // 我的收藏
                        intent.setClass(getActivity(), AnchorActivity.class);
                        intent.putExtra("type", "99");
                        intent.putExtra("from", "tts");
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        mMenuGv.setAdapter(menuAdapter);

        // The report entry is only ever made visible here, never hidden, so when reporting is
        // disabled the visibility set by the layout stays.
        if (SettingsStore.getInstance().isReportEnabled()) {
            mReportLl.setVisibility(View.VISIBLE);
        }

        refreshLoginState();
    }

    /**
     * 解析会员到期时间字符串，判断是否为终身会员
     */
    private String formatVipExpiry(String expireTime) {
        // The final substring(0, 10) needs ten characters, so shorter input returns the generic
        // label before any parsing happens.
        if (expireTime.length() < 10) return "会员";
        
        // 解析年份
        try {
            String yearStr = expireTime.substring(0, 4);
            int year = Integer.parseInt(yearStr);
            int currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
            
            // 如果年份超过当前年份+30年，认为是终身会员
            if (year > currentYear + 30) {
                return "终身会员";
            }
        } catch (NumberFormatException e) {
            // If the first four characters are not a number, the result is the generic label
            // rather than an exception.
            return "会员";
        }
        
        // Only the first ten characters are kept, which drops anything after the date part of a
        // longer timestamp.
        return "会员到期时间：" + expireTime.substring(0, 10);
    }

    /**
     * 刷新登录相关UI
     */
    private void refreshLoginState() {
        if (UserInfo.getInstance(getActivity()).isLoggedIn()) { // 已登录
            mRefreshTv.setVisibility(View.VISIBLE);
            mNameTv.setText(UserInfo.getInstance().name);

            updateUserInfo();

            // 头像
            final String headImg = UserInfo.getInstance(getActivity()).photo;
            // Loads the avatar URL into mHeadIv, and passes the default avatar resource to both of
            // the chained options.
            Glide.with(getActivity())
                    .load(headImg)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(mHeadIv);

            mUserinfoTv.setVisibility(View.VISIBLE);

            // 设置设备id，本地为空时取本机设备id
            CryptographicUtils cryptographicUtils = new CryptographicUtils();
            // An empty stored device ID falls back to the value from AppUtils.getDeviceId.
            if (StringUtils.isEmpty(UserInfo.getInstance().deviceId)) {
                cryptographicUtils.setDeviceId(CommonUtils.getDeviceId(getActivity()));
            } else {
                cryptographicUtils.setDeviceId(UserInfo.getInstance().deviceId);
            }

            // 查询会员状态
            VipInfo vipInfo = PayManager.getInstance(requireContext()).getCurrentUser();
            // A null VipInfo counts as not a member, so the code below only reads
            // vipInfo.vipEndTime once isMember has proved that vipInfo is non-null.
            boolean isMember = vipInfo != null && vipInfo.isVip();

            container.setVisibility(View.GONE);

            // 更新会员显示
            mVipIv.setVisibility(isMember ? View.VISIBLE : View.GONE);
            // The VIP icon resource is set even when the icon is hidden.
            mVipIv.setImageResource(R.mipmap.icon_vip);

            mVipTimeTv.setVisibility(View.VISIBLE);
            mBuyCharacterPackTv.setText("查看会员权益");
            mBuyCharacterPackTv.setClickable(true);

            // There are three outcomes. An active member gets the expiry text, and status "0" gets
            // the renewal prompt; both of these set the prompted flag. A null VipInfo or any other
            // status gets the invitation text, and the flag is left untouched.
            if (isMember) {
                mVipTimeTv.setText(formatVipExpiry(vipInfo.vipEndTime));
                SettingsStore.getInstance().setVipPrompted(true);
            } else if (vipInfo != null && "0".equals(vipInfo.vipStatus)) {
                mVipTimeTv.setText("会员已过期，请及时续费");
                // 会员过期也标记
                SettingsStore.getInstance().setVipPrompted(true);
            } else {
                mVipTimeTv.setText("开通会员，解锁更多权益");
            }

            // 显示举报入口
            if (SettingsStore.getInstance().isReportEnabled()) {
                mReportLl.setVisibility(View.VISIBLE);
            }
        } else {
            // The logged-out branch leaves mVipTimeTv at its current visibility and makes the
            // benefits text non-clickable.
            mRefreshTv.setVisibility(View.GONE);
            mNameTv.setText("未登录");
            mBuyCharacterPackTv.setText("查看会员权益");
            mBuyCharacterPackTv.setClickable(false);
            updateUserInfo();
            mVipIv.setVisibility(View.GONE);
            mVipTimeTv.setText("开通会员，解锁更多权益");
            mHeadIv.setImageResource(R.mipmap.avatar_default);
        }
    }

    /**
     * 展示用户信息
     */
    private void updateUserInfo() {
        // Returns without touching views when 挪匋儡濧鑰坜獙穃琧暩() yields null. This matters because the
        // method also runs from delayed handler messages.
        if (getActivity() == null) {
            return;
        }
        UserInfo info = UserInfo.getInstance();
        mUserinfoTv.setVisibility(info.isLoggedIn() ? View.VISIBLE : View.GONE);
        if (info.isLoggedIn()) {
            // The ID comes from the static UserInfo.userId, not from the info instance read above.
            mUserinfoTv.setText("用户ID：" + UserInfo.userId);
        }

        // The bind-account view is shown only to a logged-in visitor who still has to bind an
        // account.
        mBindAccount.setVisibility(info.needsGuestBind() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(
            thread = EventThread.MAIN_THREAD,
            tags = {@Tag("refresh")}
    )
    public void onRefresh(BusEvent meta) {
        String type = meta.code;
        // 个人信息改变
        if (type.equals("userinfo")) {
            //延迟1s
            handler.sendEmptyMessageDelayed(5, 1000);
            handler.sendEmptyMessageDelayed(2, 1000);
        } else if (type.equals("coin")) { // 钱包
            handler.sendEmptyMessageDelayed(1, 1000);
        } else if (type.equals("ad")) { // 广告
            handler.sendEmptyMessageDelayed(3, 1000);
        } else if (type.equals("logining")) { // 开始登陆
            // The short 200 ms delay lets the dialog appear almost at once, while the completion
            // and hide events wait one second.
            handler.sendEmptyMessageDelayed(4, 200);
        } else if (type.equals("login_complete")) { // 登陆完成
            handler.sendEmptyMessageDelayed(5, 1000);
        } else if (type.equals("hide_login")) { // 隐藏登陆
            handler.sendEmptyMessageDelayed(6, 1000);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.fragment_usercenter, null);
        ButterKnife.bind(this, view);
        // Passes the fragment to the bus so the @Subscribe method can receive events. The teardown
        // override passes it again before clearing the handler.
        RxBus.get().register(this);
        initMenu();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean state) {
        super.setUserVisibleHint(state);
        if (state && getView() != null) {
            refreshLoginState();
        }
    }

    @OnClick({R.id.m_bind_account, R.id.m_userinfo_ll, R.id.m_charge_iv, R.id.m_about_ll,  R.id.m_coin_ll, R.id.m_clear_ll, R.id.m_kefu_ll, R.id.m_my_points_ll, R.id.m_out_login_ll, R.id.m_set_ll, R.id.m_charge_ll, R.id.m_bills_ll, R.id.buy_character_pack_tv, R.id.m_refresh_tv, R.id.report_ll})
    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.m_bills_ll:
                intent.setClass(getActivity(), BillsActivity.class);
                startActivity(intent);
                break;
            case R.id.m_refresh_tv:
                // The countdown starts only for a logged-in user. Its label begins at "10s" and
                // the runnable takes over after one second.
                if (UserInfo.getInstance(getActivity()).isLoggedIn() && !refreshing) {
                    refreshing = true;
                    mRefreshTv.setText("10s");
                    handler.postDelayed(countdownRunnable, 1000);
                    // 刷新会员状态
                    PayManager.getInstance(getActivity()).payWithReporter("", null);
                }

                break;
            case R.id.m_set_ll:
                intent.setClass(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.report_ll:
                // 打开反馈界面
                intent.setClass(requireActivity(), FeedBackTypeActivity.class);
                startActivity(intent);
                break;

            // Both views share one routing. A logged-in visitor who still has to bind goes to
            // LoginManager2's bind page with false, any other logged-in user goes to
            // UserInfoActivity, and anyone logged out goes to the login activity.
            case R.id.m_bind_account:
            case R.id.m_userinfo_ll:
                if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
                    boolean isBind = UserInfo.getInstance().needsGuestBind();
                    if (isBind) {
                        // 游客尚未绑定
                        LoginManager2.getInstance().showLoginPage(requireActivity(), false);
                    } else {
                        intent.setClass(getActivity(), UserInfoActivity.class);
                        startActivity(intent);
                    }

                } else {
                    CommonUtils.startLogin(getActivity());
                }

                break;
            case R.id.m_charge_iv:
            case R.id.m_charge_ll:
                intent.setClass(getActivity(), ChargeActivity.class);
                startActivity(intent);
                break;
            case R.id.m_about_ll:
                intent.setClass(getActivity(), AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.m_kefu_ll:
                intent.setClass(getActivity(), AddGroupActivity.class);
                startActivity(intent);
                break;
            case R.id.m_coin_ll:
                intent.setClass(getActivity(), TaskCenterActivity.class);
                startActivity(intent);
                break;

            case R.id.m_clear_ll:
                ConfirmDialog.show(getActivity(), "温馨提示", "是否要清除缓存？", "清除", "取消", new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        // Confirming deletes the cache, audio and download directories, then
                        // resets the stored home tab to "免费音乐".
                        FileUtils.deleteDir(AppPaths.getCacheDir());
                        FileUtils.deleteDir(AppPaths.getFilePrefix());
                        FileUtils.deleteDir(AppPaths.getDownloadDir());
                        SettingsStore.getInstance().setHomeTab("免费音乐");
                        ToastUtils.show(getActivity(), "清除缓存成功!");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.m_out_login_ll:
                // Logout runs only from the confirm button; cancel does nothing.
                ConfirmDialog.show(requireActivity(), "温馨提示", "是否要退出？", "退出", "取消", new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        logout();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.m_my_points_ll:
                // The points page requires login, and otherwise the login activity opens instead.
                if (UserInfo.getInstance().isLoggedIn()) {
                    startActivity(new Intent(requireContext(), MyPointActivity.class));
                } else {
                    CommonUtils.startLogin(requireActivity());
                }
                break;
            case R.id.buy_character_pack_tv:
                // 跳转到 ChargeActivity 展示会员权益
                ChargeActivity.start2(requireContext(), 0);
                break;
        }
    }

    /**
     * Revokes through PayManager first. Only on success are the stored login state cleared and an
     * empty user ID set on a new CryptographicUtils; on failure the error message is shown as a
     * toast and the login state stays.
     */
    public void logout() {
        PayManager.getInstance(getActivity()).logout(new PayManager.PayCallback() {
            @Override
            public void onSuccess() {
                UserInfo.getInstance().clearAccount(requireContext());

                CryptographicUtils cryptographicUtils = new CryptographicUtils();
                cryptographicUtils.setUserId("");
                // The tab shows the signed-out state at once; the other screens hear of it as
                // after Settings' logout.
                refreshLoginState();
                RxBus.get().post("refresh", new BusEvent("userinfo"));
            }

            @Override
            public void onFailed(String errorMsg) {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared counter for countdownRunnable, which restores it to 10 only when a countdown
     * finishes.
     */
    int countdown = 10;
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace from a click: runs at seconds 1 to 10 show "9s" down to "0s" and post again,
            // and the run at second 11 takes the counter to -1, restores the label and resets the
            // counter to 10.
            countdown--;
            // 判断是否倒计时完成
            if (countdown >= 0) {
                mRefreshTv.setText(countdown + "s");
                // 每秒钟执行一次
                handler.postDelayed(this, 1000);
            } else {
                // 倒计时完成
                mRefreshTv.setText("刷新会员");
                countdown = 10;
                refreshing = false;
            }
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        RxBus.get().unregister(this);

        handler.removeCallbacks(countdownRunnable);
        handler.removeCallbacksAndMessages(null);
        refreshing = false;
        countdown = 10;
    }
}
