package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog2;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SeleteMusicActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SpeedActivity;
import com.telnelia.widget.DelayTimeView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionCallback;
import baselib.common.util.PatternUtils;
import baselib.common.util.SharedPrefs;
import baselib.common.util.ToastUtils;
import baselib.common.util.text.StringUtils;
import com.hwangjr.rxbus.RxBus;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.CouponSelection;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-voice editing screen. It plays or synthesizes every voice item, plays a single item,
 * inserts pause tags at the cursor, and shows the pause length chosen on the delay view.
 */
@Deprecated
public class MultiFragment extends Fragment implements SpeechController.SynthesizeListener,
        DelayTimeView.DelayListener, BaseSynthesizer.SynthesizerManageListener, MultiVoiceAdapter.OnVoiceItemListener {
    @BindView
    TextView mProgressTv;
    MultiVoiceAdapter adapter;//多发音人适配器
    /**
     * Pause tag inserted at the cursor by the insert button. updateProgress rewrites it whenever
     * the delay view moves, so this value only holds until the first move.
     */
    String delayText = "[0.5秒]";
    List<VoicePerson> voicePersons = new ArrayList<>();
    private boolean isSpeaking = false;
    private boolean counting = false;
    private int delayMillis = 5000;
    String defaultValue = "0";
    boolean anchorOpened = false;

    @OnClick
    public void onViewClicked(View view) {
        // Created for every click but only used by the music and anchor cases.
        Intent intent = new Intent();
        switch (view.getId()) {
            // Both play buttons share one path: confirm storage access if it is missing, then
            // playAll.
            case R.id.play_btn:
            case R.id.play:
                if (!XXPermissions.isGranted(getContext(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
                    dialog.setTitle("使用提示");
                    dialog.setMessage("存储权限用于将合成作品存储到存储卡,保存您的作品");
                    dialog.setNegativeButton("不同意", null);
                    dialog.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XXPermissions permission = XXPermissions.with(getContext());
                            permission.permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                            permission.interceptor(new StoragePermissionCallback());
                            permission.request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // The app-level setup runs before playback because it is
                                    // deferred until storage permission is granted.
                                    MyApplication.getInstance().initAfterPermissionGranted();
                                    playAll();
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    OnPermissionCallback.super.onDenied(permissions, never);
                                    // The first permanent denial only records a flag. From the
                                    // second permanent denial on, the settings tip is shown. The
                                    // toast below appears on every denial.
                                    if (never) {
                                        Boolean isDeniedStoragePermissionFirstTime = (Boolean) SharedPrefs.get(getContext(), "permanently_deny_storage_permission_first_time", Boolean.FALSE);
                                        if (isDeniedStoragePermissionFirstTime) {
                                            CommonUtils.showDeniedTip(getContext(), "存储权限");
                                        } else {
                                            SharedPrefs.put(getContext(), "permanently_deny_storage_permission_first_time", Boolean.TRUE);
                                        }
                                    }
                                    ToastUtils.show(getContext(), "您拒绝了文件存储权限，请设置中手动打开");
                                }
                            });
                        }
                    });
                    dialog.show();
                } else {
                    // With permission already held, the deferred setup runs here unless
                    // MyApplication.firstRun is set.
                    if (!MyApplication.firstRun) {
                        MyApplication.getInstance().initAfterPermissionGranted();
                    }
                    playAll();
                }
                break;
            case R.id.m_insert_tv://插入停顿
                adapter.insertAtCursor(delayText);
                break;
            case R.id.m_speed_ll:
                // Message 103 is sent before leaving for another screen, the same as the music and
                // anchor cases.
                mHandler.sendEmptyMessage(103);
                SpeedActivity.start(getActivity());//语速
                break;
            case R.id.m_music_ll:
                mHandler.sendEmptyMessage(103);
                intent.setClass(getActivity(), SeleteMusicActivity.class); //背景音乐
                startActivity(intent);
                break;
            case R.id.m_compose_tv://合成音频
                if (!CommonUtils.hasPermission(getActivity(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
                    dialog.setTitle("使用提示");
                    dialog.setMessage("存储权限用于将合成作品存储到存储卡,保存您的作品");
                    dialog.setNegativeButton("不同意", null);
                    dialog.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XXPermissions permission = XXPermissions.with(getContext());
                            permission.permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                            permission.interceptor(new StoragePermissionCallback());
                            permission.request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    MyApplication.getInstance().initAfterPermissionGranted();
                                    synthesize();
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    OnPermissionCallback.super.onDenied(permissions, never);
                                    if (never) {
                                        Boolean isDeniedStoragePermissionFirstTime = (Boolean) SharedPrefs.get(getContext(), "permanently_deny_storage_permission_first_time", Boolean.FALSE);
                                        if (isDeniedStoragePermissionFirstTime) {
                                            CommonUtils.showDeniedTip(getContext(), "存储权限");
                                        } else {
                                            SharedPrefs.put(getContext(), "permanently_deny_storage_permission_first_time", Boolean.TRUE);
                                        }
                                    }
                                    ToastUtils.show(getContext(), "您拒绝了文件存储权限，请设置中手动打开");
                                }
                            });
                        }
                    });
                    dialog.show();
                } else {
                    if (!MyApplication.firstRun) {
                        MyApplication.getInstance().initAfterPermissionGranted();
                    }
                    synthesize();
                }
                break;
            case R.id.m_add_anchor_ll:
                // Set before AnchorActivity opens. The "multi" extra tells that screen which
                // caller it serves.
                anchorOpened = true;
                mHandler.sendEmptyMessage(103);
                intent.setClass(getActivity(), AnchorActivity.class); //主播
                intent.putExtra("from", "multi");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onPlayClick(int position) {
        // Whatever is playing stops first: the player service stops, listeners get "stop_play",
        // and local play state and the button reset. This happens even when the item turns out to
        // be empty.
        SharedPrefs.put(getActivity(), "refuse_sdcard", Boolean.FALSE);
        RxBus.get().post("refresh", new CouponSelection("stop_play"));
        Intent intent = new Intent(getActivity(), PlayerService.class);
        getActivity().stopService(intent);
        counting = false;
        isSpeaking = false;
        defaultValue = "0";
        updatePlayButton(false);
        // An empty item only shows a toast. The PCM file is kept and nothing is queued.
        if (StringUtils.isEmpty(voicePersons.get(position).input)) {
            Toast.makeText(getActivity(), "请先输入文本!", Toast.LENGTH_SHORT).show();
        } else {
            SynthesizerManage.instance(getActivity()).clearPcmFile();
            // The item index travels as the message object with code 105, so the handler knows
            // which voice to synthesize.
            Message message = new Message();
            message.obj = position;
            message.what = 105;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void updateProgress(int percent) {
        // Anything above 97 snaps to 100, so the top of the slider reaches exactly 10 seconds.
        if (percent > 97) percent = 100;
        mProgressTv.setVisibility(View.VISIBLE);
        String p = percent + "";
        // Percent is divided by 10 to get seconds. For example, 50 gives 5, so the tag becomes
        // "[5秒]" and the label reads "停顿5.0秒".
        float result = PatternUtils.divide(p, "10", 2);//停顿时长
        delayText = "[" + CommonUtils.format("#.##", result + "") + "秒]";
        // Below 10 seconds the label shows one decimal. At 100 percent it shows the fixed "10秒"
        // text instead.
        if (result < 10) {
            mProgressTv.setText("停顿" + CommonUtils.format("0.0", result + "") + "秒");
        } else {
            mProgressTv.setText("停顿" + "10秒");
        }
    }

    @Override
    public void hideProgress() {
        mProgressTv.setVisibility(View.GONE);
    }

}
