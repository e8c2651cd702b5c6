package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.Callback.Callback.DelayHelper;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.Callback.check.VersionCheck;
import com.telnelia.cuxiaopeiyin.Callback.music.MusicInfo;
import com.telnelia.cuxiaopeiyin.Callback.music.MusicStore;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.CouponSelection;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ProgressDialog2;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.RxBus;
import com.umeng.analytics.MobclickAgent;

import common.lang.text.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.SpeechListener,
        BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {

    @BindView(R.id.multi_lv)
    ListView mMultiLv;
    MultiVoiceAdapter adapter;

    private boolean isSpeaking = false;
    private boolean counting = false;
    private boolean dialogShown = false;

    private int delayMillis = 5000;
    float delaySeconds;
    private SpeechController callback;

    private DelayHelper delayHelper;
    ControlQueue controlQueue;
    int currentIndex3 = -1;
    List<VoicePerson> voicePersons = new ArrayList<>();
    private MusicInfo currentTask;
    private boolean isPlaying;

    boolean anchorOpened = false;
    int count = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi, null);
        ButterKnife.bind(this, view);
        RemoteConfig.getInstance(getActivity()).isSVipVoicePerson();
        // The remote value replaces the 5000 ms default.
        delayMillis = RemoteConfig.getInstance(getActivity()).getDelayMillis();
        RxBus.get().register(this);
        initData();
        return view;
    }

    /**
     * Resolves the saved background music name in a fixed order: the free list, then the VIP list,
     * then the built-in "免费音乐" entry. Matching ignores case, and the first match wins. The
     * music-available flag ends up true only when a track was found; otherwise currentTask is
     * null.
     */
    protected void loadVoiceList() {
        ArrayList<MusicInfo> mFree = MusicStore.getInstance(MyApplication.getInstance()).getFreeMusicList();
        ArrayList<MusicInfo> mVip = MusicStore.getInstance(MyApplication.getInstance()).getVipMusicList();
        int size = mFree.size();
        boolean matched = false;
        String last = SettingsStore.getInstance().getBackgroundMusicName();
        if (StringUtil.isValid(last) && !"".equals(last)) {//既有背景音乐名（有默认背景音乐
            for (int i = 0; i < size; i++) {
                MusicInfo task = mFree.get(i);
                if (task.name.equalsIgnoreCase(last)) {
                    currentTask = task;
                    matched = true;
                    break;
                }
            }
            if (!matched) {//收费列表里找
                for (int i = 0; i < mVip.size(); i++) {
                    MusicInfo task = mVip.get(i);
                    if (task.name.equalsIgnoreCase(last)) {
                        currentTask = task;
                        matched = true;
                        break;
                    }
                }
            }

            // The built-in entry is used only when neither list already holds a track with this
            // name.
            if (!matched && "免费音乐".equals(last)) {//默认背景音乐
                MusicInfo info = new MusicInfo();
                info.name = "免费音乐";
                info.id = 0;
                info.type = MusicInfo.Source.Raw;
                info.path = AppPaths.getRoot()
                        + "diamond.mp3";
                currentTask = info;
                matched = true;
            }
            if (!matched) {//既有背景音乐名 无背景音乐
                currentTask = null;
                SettingsStore.getInstance().setMusicAvailable(false);
            } else {
                SettingsStore.getInstance().setMusicAvailable(true);
            }
        } else {//既无默认背景音乐
            currentTask = null;
            SettingsStore.getInstance().setMusicAvailable(false);
        }

    }

    @Override
    public void onAnchorClick(int position) {
        // Playback and the player service are stopped before the anchor screen opens, so audio
        // does not keep playing behind it. The chosen row is kept in currentIndex3.
        RxBus.get().post("refresh", new CouponSelection("stop_play"));
        Intent stopIntent = new Intent(getActivity(), PlayerService.class);
        getActivity().stopService(stopIntent);

        currentIndex3 = position;
        anchorOpened = false;
        Intent intent = new Intent(getActivity(), AnchorActivity.class);
        intent.putExtra("from", "multi");
        startActivity(intent);
    }


    @Override
    public void onInputFocused(int position, EditText editText) {
        editText.setFocusable(true);
        adapter.notifyDataSetChanged();
        com.telnelia.cuxiaopeiyin.bl.common.CommonUtils.insertAtCursor(getActivity(), editText);
        // Scrolling waits 1000 ms so the list has redrawn after notifyDataSetChanged. The null
        // check covers the list being gone when the delayed run fires.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMultiLv != null) {
                    mMultiLv.setSelection(position);
                }
            }
        }, 1000);
    }

    @Override
    public void onDeleteClick(int position) {
        // Positions at or past the end of the list are ignored.
        if (position < voicePersons.size()) {
            voicePersons.remove(position);
            adapter.setVoices(voicePersons);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void playNext() {
        // 106 speaks the entry whose index is in msg.obj; 107 follows the delay once nothing is left to speak
        if (controlQueue.QueueEmpty()) {
            // The delay is converted from seconds to milliseconds, so 1.5 seconds waits 1500 ms.
            mHandler.sendEmptyMessageDelayed(107, (long) (delaySeconds * 1000));
            return;
        }
        // The flag is cleared and the synthesizer paused before the next entry is dispatched, so
        // the previous voice is not still marked as speaking.
        isSpeaking = false;
        SynthesizerManage.instance(getActivity()).pauseSpeaking();
        int i = (int) controlQueue.QueuePeek();
        // The loop variable only bounds how many entries are tried. The entry actually read is
        // always the current queue head, so blank inputs are dequeued and skipped until the first
        // non-blank one is sent.
        for (; i < voicePersons.size(); i++) {
            int index = (int) controlQueue.QueuePeek();
            String text = voicePersons.get(index).input;
            if (!StringUtil.isBlank(text)) {
                controlQueue.deQueue();
                Message message = new Message();
                message.obj = index;
                message.what = 106;
                mHandler.sendMessage(message);
                break;

            } else {
                controlQueue.deQueue();
                // Only a blank final entry schedules the end-of-list step. A blank entry elsewhere
                // just moves on to the next queue head.
                if (index == voicePersons.size() - 1) {//最后一个为空
                    mHandler.sendEmptyMessageDelayed(107, (long) (delaySeconds * 1000));
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
        if (!new VersionCheck(getActivity()).isValid()) {
            // When the version check fails, confirming the dialog ends the whole process.
            // Cancelling leaves the app running.
            ConfirmDialog.show(getActivity(), new ProgressDialog2.ProgressDialogListener() {
                @Override
                public void onConfirm() {
                    System.exit(0);
                }

                @Override
                public void onCancel() {

                }
            }, getString(R.string.invalid_version));
        }
    }

    @Override
    public void onSynthesizeBegin() {
        // The play button is updated on the main thread whatever thread the synthesizer calls back
        // from, and only while counting is set.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (counting) {
                    updatePlayButton(true);
                }
            }
        });
    }


    @Override
    public void onSynthesizeError(String message) {
    }

    @Override
    public void onSynthesizePause() {
    }

    @Override
    public void onSynthesizePlaying() {
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every pending message and runnable stops the 106/107 steps and the delayed
        // scroll from running after the views are released.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus that onCreateView registered with.
        RxBus.get().unregister(this);
        SynthesizerManage.instance(getActivity()).cancel();
        callback.stopAll();
        if (delayHelper != null) {
            delayHelper.cancel();
        }
        // The three synthesized output files are deleted only while playback is active. Paths that
        // are not valid, and files that do not exist, are skipped.
        stopSpeaking(false);
        if (isPlaying) {
            DensityProvider data = SynthesizerManage.instance(getActivity()).mTtsData;
            if (data != null) {
                if (StringUtil.isValid(data.filePath1)) {
                    File file = new File(data.filePath1);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (StringUtil.isValid(data.filePath2)) {
                    File file = new File(data.filePath2);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (StringUtil.isValid(data.filePath3)) {
                    File file = new File(data.filePath3);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onSynthesizePlayProgress(int i) {
    }

    @Override
    public void onSynthesizeRange(int start, int end) {
    }


    @Override
    public void onSynthesizeCombine(int progress) {
        BaseSynthesizer.SynthesizerManageListener.super.onSynthesizeCombine(progress);
    }

    @Override
    public void onSynthesizeEnd2() {

    }
}
