/*
 * Runs the app's main screen: a ViewPager of four fragments steered by a bottom bar of four tabs,
 * which selectTab keeps in step. On creation it registers for RxBus "refresh" events, builds the
 * pages and calls initAppData. initAppData prepares files and cached data, and clears cached data
 * files whenever the stored reset flag is false. It also handles daily state and speech engine
 * setup. Results from the PayManager and InviteApi callbacks become Messages on mHandler, so their
 * dialogs open on the thread that built the activity. Every resume rechecks the app version and
 * may show a blocking dialog that ends the process.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.InviteInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.data.api.DailyStateApi;
import com.telnelia.cuxiaopeiyin.data.api.InviteApi;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.export.player.ConsumeQueueManager;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.data.engine.EngineConfig;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ExpiryDialog;
import com.telnelia.cuxiaopeiyin.dialog.InviteListDialog;
import com.telnelia.cuxiaopeiyin.dialog.UserTipDialog;
import com.telnelia.cuxiaopeiyin.ui.adapter.FragmentTabAdapter;
import com.telnelia.cuxiaopeiyin.ui.fragment.FinishRecordFragment;
import com.telnelia.cuxiaopeiyin.ui.fragment.MyRecordFragment;
import com.telnelia.cuxiaopeiyin.ui.fragment.TTSFragment2;
import com.telnelia.cuxiaopeiyin.ui.fragment.UserCenterFragment;
import com.telnelia.cuxiaopeiyin.auth.VersionChecker;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.mingyang.jni.curl.utils.CryptographicUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

public class HomeActivity extends BaseActivity {

    @BindView(R.id.m_view_pager)
    ViewPager mViewPager;
    /**
     * Icon and label pairs for tabs 0 to 3; selectTab recolors all of them together, so exactly
     * one pair shows the checked state.
     */
    @BindView(R.id.m_home_iv)
    ImageView mHomeIv;
    @BindView(R.id.m_home_tv)
    TextView mHomeTv;
    @BindView(R.id.m_finished_recording_iv)
    ImageView mFinishedRecordingIv;
    @BindView(R.id.m_finished_recording_tv)
    TextView mFinishedRecordingTv;
    @BindView(R.id.m_work_iv)
    ImageView mWorkIv;
    @BindView(R.id.m_work_tv)
    TextView mWorkTv;
    @BindView(R.id.m_mine_iv)
    ImageView mMineIv;
    @BindView(R.id.m_mine_tv)
    TextView mMineTv;
    /**
     * Whole bottom bar, hidden on a "keyboard_open" event and shown again on "keyboard_close".
     */
    @BindView(R.id.m_bottom_ll)
    LinearLayout mBottomLl;
    FragmentTabAdapter mAdapter;
    /**
     * Index of the highlighted tab, 0 to 3. selectTab reads it before overwriting it, to tell when
     * the user is leaving the home tab.
     */
    int mCurrentIndex = 0;
    /**
     * Order matters: position i is the page for tab index i, as used by onViewClicked, selectTab
     * and the "index" extra.
     */
    ArrayList<Fragment> mFragments = new ArrayList<>();
    VersionChecker mVersionChecker;

    /**
     * Maps each bottom-bar container to its tab index 0 to 3. selectTab already moves the pager,
     * so the setCurrentItem that follows lands on the same page without animation.
     */
    @OnClick({R.id.m_home_ll, R.id.m_finished_recording_ll, R.id.m_work_ll, R.id.m_mine_ll})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_home_ll:
                selectTab(0);
                mViewPager.setCurrentItem(0, false);
                break;
            case R.id.m_finished_recording_ll:
                selectTab(1);
                mViewPager.setCurrentItem(1, false);
                break;
            case R.id.m_work_ll:
                selectTab(2);
                mViewPager.setCurrentItem(2, false);
                break;
            case R.id.m_mine_ll:
                selectTab(3);
                mViewPager.setCurrentItem(3, false);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    /**
     * Brings the home screen back to the top on the home tab, closing the screens above it; used
     * after logging out. A running HomeActivity gets the tab through onNewIntent.
     */
    public static void openHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // onNewIntent reads this extra with a default of 0.
        intent.putExtra("index", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // Registered before any page exists so no "refresh" event is missed; onDestroy unregisters
        // it.
        RxBus.get().register(this);
        AnchorManager.instance();
        mFragments.add(new TTSFragment2());
        mFragments.add(new FinishRecordFragment());
        mFragments.add(new MyRecordFragment());
        mFragments.add(new UserCenterFragment());
        shouldRequestPhoneState();
        mAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        mAdapter.setFragments(mFragments);
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 on each side keeps all four pages alive, so switching tabs never recreates
        // a fragment.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(0);
        // The listener is added after setCurrentItem(0), so the starting highlight comes from the
        // layout and mCurrentIndex's initial 0, not from selectTab.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swipes reach selectTab here; tab taps reach it through onViewClicked.
                selectTab(i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        });
        initAppData();
    }

    // what: 1/2 VIP/SVIP about to expire, 3/4 VIP/SVIP expired, 5 invitor list
    Handler mHandler = new Handler(new Handler.Callback() {
        // A Handler built with only a callback uses the Looper of the thread that constructs the
        // activity. Work posted from the API and pay callbacks therefore runs, and opens dialogs,
        // on that thread.
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
               // Cases 1 to 4 differ only in title, text and the last setData argument (0 for VIP,
               // 1 for SVIP). obj is the message string sent by the PayManager reporter in
               // initAppData.
               case 1:
                   String expire = (String)message.obj;
                   ExpiryDialog dialog = new ExpiryDialog(HomeActivity.this);
                   dialog.setData("VIP权益即将过期", "您的VIP会员到期时间为" + expire + ", 为了您可以正常使用VIP会员特权，请及时充值！", 0);
                    // Showing a dialog for an activity that is finishing can fail with a bad
                    // window token, so the dialog is only built and dropped.
                    if(!isFinishing()){
                        dialog.show();
                    }
                   break;
               case 2:
                   String expire2 = (String)message.obj;
                   dialog = new ExpiryDialog(HomeActivity.this);
                   dialog.setData("SVIP权益即将过期", "您的SVIP会员到期时间为" + expire2 + ", 为了您可以正常使用SVIP会员特权，请及时充值！", 1);
                   if(!isFinishing()){
                       dialog.show();
                   }
                   break;
                case 3:
                    expire = (String)message.obj;
                    dialog = new ExpiryDialog(HomeActivity.this);
                    dialog.setData("VIP权益已经过期", "您的VIP会员特权已失效，失效时间为" + expire + ",请及时充值！", 0);
                    if(!isFinishing()){
                        dialog.show();
                    }
                    break;
                case 4:
                    String expire3 = (String)message.obj;
                    dialog = new ExpiryDialog(HomeActivity.this);
                    dialog.setData("SVIP权益已经过期", "您的SVIP会员特权已失效，失效时间为" + expire3 + ",请及时充值！", 1);
                    if(!isFinishing()){
                        dialog.show();
                    }
                    break;
                case 5:
                    List<InviteInfo> list = (List<InviteInfo>)message.obj;
                    InviteListDialog inviteListDialog = new InviteListDialog(HomeActivity.this);
                    inviteListDialog.setInviteList(list);
                    if(!isFinishing()) {
                        // shown once: a later login of another account does not repeat it
                        UserInfo.getInstance(HomeActivity.this).needLoadInvitors = false;
                        inviteListDialog.show();
                    }
                   break;

            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    private void loadInvitors(){
        InviteApi api = new InviteApi(this);
        api.load(new InviteApi.InviteCallback() {
            @Override
            public void onSuccess(String response) {
                // The whole response is parsed as one InviteInfo, and only its invitor list is
                // kept.
                List<InviteInfo> invitor = new Gson().fromJson(response, InviteInfo.class).invitor;
                // With no list, no message is sent and needLoadInvitors stays true, so the next
                // "login" event loads the list again.
                if(invitor != null){
                    Message message = new Message();
                    message.obj = invitor;
                    message.what = 5;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    /**
     * Confirms the day with the server. It is called from initAppData only when the stored date
     * differs from today.
     */
    private void checkDailyState(String date){
        DailyStateApi api = new DailyStateApi(this);
        api.query(new DailyStateApi.StateCallback() {
            @Override
            public void onSuccess(String s) {
                // The date is stored only on success, so after a failed query the next start still
                // counts as the first of the day and asks again.
                SettingsStore.getInstance().setIsToday(date);
            }

            @Override
            public void onFailed(String s) {

            }
        });
    }

    // Asks again at most once a day
    private boolean shouldRequestPhoneState() {
        // This init runs on every call, before and whatever the permission check decides.
        MyApplication.getInstance().initAfterPermissionGranted();
        long timeStamp = (long) SharedPrefs.get(HomeActivity.this, "READ_PHONE_STATE", 0L);
        // Both values are in seconds. Example: stored 1000 and now 50000 give 49000 < 86400, so
        // the result is false without checking the permission.
        long now = System.currentTimeMillis() / 1000;
        if ((now - timeStamp) < 86400) {
            return false;
        }
        // After a day has passed, true only when READ_PHONE_STATE is not yet granted.
        return !XXPermissions.isGranted(MyApplication.getInstance(), "android.permission.READ_PHONE_STATE");
    }
    private void selectTab(int index) {
        // Posted whenever the old index is 0, including a reselect of tab 0, so sample playback on
        // the home page stops on any tab change.
        if (mCurrentIndex == 0) {
            RxBus.get().post("refresh", new BusEvent("stop_play_example"));
        }
        mCurrentIndex = index;
        mHomeTv.setTextColor(getResources().getColor(index == 0 ? R.color.theme_color : R.color.third_txt));
        mHomeIv.setImageResource(index == 0 ? R.mipmap.icon_home_checked : R.mipmap.icon_home_unchecked);
        mFinishedRecordingTv.setTextColor(getResources().getColor(index == 1 ? R.color.theme_color : R.color.third_txt));
        mFinishedRecordingIv.setImageResource(index == 1 ? R.mipmap.icon_finished_recording_checked : R.mipmap.icon_finished_recording_unchecked);
        mWorkTv.setTextColor(getResources().getColor(index == 2 ? R.color.theme_color : R.color.third_txt));
        mWorkIv.setImageResource(index == 2 ? R.mipmap.icon_work_checked : R.mipmap.icon_work_unchecked);
        mMineTv.setTextColor(getResources().getColor(index == 3 ? R.color.theme_color : R.color.third_txt));
        mMineIv.setImageResource(index == 3 ? R.mipmap.icon_mine_checked : R.mipmap.icon_mine_unchecked);

        // Keeps the pager in step when selectTab is reached from events rather than from the pager
        // itself.
        mViewPager.setCurrentItem(mCurrentIndex, false);
    }
    private void initAppData(){
        // All file and cache setup below needs full storage access; without it only the daily and
        // engine steps further down run.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            boolean resetData = false;
            // No root directory means fresh data. reset_data is set true and apiVersion 4 is
            // stored, so the version check below sees nothing to upgrade and the clearing block is
            // skipped.
            if (!FileUtils.exists(AppPaths.getRootDir())) {
                resetData = true;
                SharedPrefs.put(this, "reset_data", resetData);
                int mApiVersion = Integer.parseInt("4");
                SharedPrefs.put(this, "apiVersion", mApiVersion);
            }
            CommonUtils.clearCache();
            ChargeCacheManager.getInstance(this).onRefresh("");
            ConsumeQueueManager.getInstance(this).restoreFromCache();


            FileUtils.copyRawFile(this, R.raw.diamond,
                    "diamond.mp3", AppPaths.getMusicDir());
            FileUtils.copyRawFile(this, R.raw.samplebgm,
                    "samplebgm.mp3", AppPaths.getBasePath());
            CommonUtils.setMaxRecordLength(60);
            UserInfo.getInstance(this);
            WorkRepository.getInstance(this).startDownload(this);
            CryptographicUtils utils =  new CryptographicUtils();
            UserInfo.getInstance(this);
            utils.setUserId(UserInfo.userId);
            PayManager api = PayManager.getInstance(this);
            // The reporter's code becomes msg.what, so codes 1 to 4 pick an expiry dialog in
            // mHandler; any other code falls through the switch and shows nothing.
            api.payWithReporter("", new PayManager.ResultReporter() {
                @Override
                public void onResult(int code, String message) {
                    Message msg = new Message();
                    msg.what = code;
                    msg.obj = message;
                    mHandler.sendMessage(msg);
                }
            });
            // Trace for an upgrade: the root exists and the stored apiVersion is 0. Since 0 < 4,
            // reset_data becomes false and 4 is stored, so the block below clears data once. A
            // later start reads reset_data true and skips it.
            int realApiVersion = Integer.parseInt("4");
            int apiVersion = (int)SharedPrefs.get(this, "apiVersion", 0);
            if(apiVersion < realApiVersion){
                resetData = false;
                SharedPrefs.put(this, "reset_data", resetData);
                SharedPrefs.put(this, "apiVersion", realApiVersion);
            }
            // Reread from storage so a flag written by the fresh-data branch or the version branch
            // above is the one tested.
            resetData = (Boolean)SharedPrefs.get(this, "reset_data", false);
            // Pending reset: drop cached data files and reload them
            if(!resetData && FileUtils.exists(AppPaths.getRootDir())){
                FileUtils.delete(AppPaths.getRootDir() + "type.data");
                FileUtils.delete(AppPaths.getRootDir() + "anchors.data");
                FileUtils.delete(AppPaths.getRootDir() + "real_type.data");
                FileUtils.delete(AppPaths.getRootDir() + "real_anchors.data");
                FileUtils.delete(AppPaths.getRootDir() + "record_samples_type.data");
                FileUtils.delete(AppPaths.getRootDir() + "text_samples.data");
                FileUtils.delete(AppPaths.getRootDir() + "text_samples_type.data");
                FileUtils.delete(AppPaths.getRootDir() + "record_samples.data");
                FileUtils.delete(AppPaths.getRootDir() + "graycontrol.data");
                // The whole cache directory goes too. The music directory is then ensured before
                // diamond.mp3 is copied back, and charge_time is set to 0.
                FileUtils.delete(AppPaths.getCacheDir());

                FileUtils.ensureDir(AppPaths.getMusicDir());
                SharedPrefs.put(this, "charge_time", 0L);
                CommonUtils.clearCache();
                FileUtils. copyRawFile(this, R.raw.diamond,
                        "diamond.mp3", AppPaths.getMusicDir());
                SettingsStore.getInstance().setBackgroundMusicVersion(0);
                SamplesManager.instance().onRefresh("text");
                ChargeCacheManager.getInstance(this).onRefresh("");
                // Cached lists are reloaded after their .data files are deleted. reset_data is set
                // to true only after all steps, so a start that stops midway clears again.
                AnchorManager.instance().loadAnchors();
                resetData = true;
                SharedPrefs.put(this, "reset_data", resetData);

            }
        }
    

        // After this, isPrivacyAgreed is true whatever it was.
        if(!MyApplication.isPrivacyAgreed){
            MyApplication.isPrivacyAgreed = true;
        }
        // A missing stored date never equals today's date, so a first run counts as a new day.
        String preDate = SettingsStore.getInstance().getIsToday();
        String curDate = CommonUtils.formatDate(System.currentTimeMillis()/1000 + "", "yyyy-MM-dd");

        // First start of the day
        if(!curDate.equals(preDate)){
            // Sign-in and coupon flags start each day as false, before the server is asked about
            // the day.
            SharedPrefs.put(this, "SignStatus", false);
            SharedPrefs.put(this, "ShowCoupou", false);
            checkDailyState(curDate);
        }
        // isShowYZS is true only when the engine is enabled and READ_PHONE_STATE is granted.
        // SynthesizerManage is created for mode 1 in both permission cases.
        if(EngineConfig.getInstance(this).isEnabled()) {
            if (XXPermissions.isGranted(this, "android.permission.READ_PHONE_STATE")) {
                SharedPrefs.put(HomeActivity.this, "isShowYZS", true);

                if(EngineConfig.getInstance(this).getMode() == 1){
                        SynthesizerManage.instance(HomeActivity.this);
                }
            } else {
                SharedPrefs.put(HomeActivity.this, "isShowYZS", false);
                if(EngineConfig.getInstance(this).getMode() == 1){
                    SynthesizerManage.instance(HomeActivity.this);
                }
            }
        }else{
            SharedPrefs.put(HomeActivity.this, "isShowYZS", false);
        }

    }
    @Override
    public void onBackPressed() {
        // The first press only shows the toast; exit happens only when CommonUtils.isWithin(2000)
        // reports true.
        if (CommonUtils.isWithin(2000)) {
            super.onBackPressed();
        } else {
            toast("再按一次退出");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.get().unregister(this);
        // Drops pending expiry and invite messages and the delayed login runnable, so no dialog
        // opens after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without "index" goes to tab 0.
        int index = intent.getIntExtra("index", 0);
        selectTab(index);
        mViewPager.setCurrentItem(index, false);
    }

    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent data) {
        // After a login the tip and invite checks wait 3000 ms on mHandler, and onDestroy cancels
        // them with the handler's other work.
        if (data.code.equals("login")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String vipStatus = SettingsStore.getInstance().getVipStatus();
                    // Only a VIP status of exactly "1" skips the tip dialog.
                    if(!vipStatus.equals("1")){
                        new UserTipDialog(HomeActivity.this).show();
                    }
                    if(UserInfo.getInstance(HomeActivity.this).needLoadInvitors){
                        loadInvitors();
                    }
                }
            }, 3000);
        } else if (data.code.equals("keyboard_open")) {
            // Hiding the bar with GONE frees its space while the keyboard is up.
            mBottomLl.setVisibility(View.GONE);
        } else if (data.code.equals("keyboard_close")) {
            mBottomLl.setVisibility(View.VISIBLE);
        } else if (data.code.equals("home_index")) {
            // The tab index comes from the event's count and is not range-checked here.
            selectTab(data.count);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
            // The version is checked on every resume, not only at start: a version the server
            // blocked before is refused at once, and the server is asked again (1048), whose
            // answer shows the refusal only if it was not shown already.
            mVersionChecker = new VersionChecker(this);
            // A version the checker already refuses is blocked at once, without waiting for the
            // server.
            final boolean blocked = !mVersionChecker.check();
            if(blocked){
                showInvalidVersion();
            }
            mVersionChecker.checkVersion(new VersionChecker.VersionCallback() {
                @Override
                public void onFailed(String errorMsg) {
                    // The callback may not arrive on the UI thread, and the dialog must be shown
                    // there.
                    runOnUiThread(() -> {
                        // Shows the dialog only when it was not shown at the start of this resume
                        // and the checker refuses the version now.
                        if (!blocked && !mVersionChecker.check() && !isFinishing()) {
                            showInvalidVersion();
                        }
                    });
                }

                @Override
                public void onSuccess(String versionInfo) {
                }
            });

    }

    private void showInvalidVersion() {
        ConfirmDialog.show(this, new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                // Confirming ends the whole process; cancelling leaves the app running.
                System.exit(0);
            }

            @Override
            public void onCancel() {

            }
        }, getString(R.string.invalid_version));
    }

}
