package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.media.MediaPlayer;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ProgressDialog2;
import com.telnelia.cuxiaopeiyin.Callback.Callback.DelayHelper;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.widget.DelayTimeView;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import util.text.text.PatternUtils;
import util.text.text.TextUtil;

@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.SynthesizeCallback, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {
    //region views

    @BindView(R.id.multi_mutivoice_list)
    ListView mMultiLv;
    @BindView(R.id.multi_speed)
    TextView mSpeedTv;
    @BindView(R.id.multi_music_name)
    TextView mMusicNameTv;
    @BindView(R.id.multi_delay_view)
    DelayTimeView delayView;
    //endregion
    //region params

    ControlQueue controlQueue;
    MultiVoiceAdapter adapter;
    List<VoicePerson> voicePersons = new ArrayList<>();
    //endregion
    //region param2

    private SpeechController callback;
    private DelayHelper delayHelper;
    private boolean isPaused = false;
    private boolean isSpeaking = false;
    private boolean counting = false;
    private ProgressDialog2 dialog;
    private boolean dialogShown = false;

    private DensityProvider currentTextInfo = null;

    int leadingIndex = -1;
    int endIndex = -1;
    private int currentIndex2 = 0;
    private int errorCode = 0;
    //endregion

    private void initData() {
        controlQueue = new ControlQueue();
        delayView.setProgressListener(this);
        voicePersons = SettingsStore.getInstance().getMultiVoiceList();

        //列表中没有任何有效文本时重置
        boolean save = true;

        // If no entry has input text, including when the list is empty, the stored list is cleared
        // and read again.
        for (int i = 0; i < voicePersons.size(); i++) {
            if (!TextUtil.Checks.isEmpty(voicePersons.get(i).input)) {
                save = false;
                break;
            }
        }

        if (save) {
            SettingsStore.getInstance().clearMultiVoiceList();
            voicePersons = SettingsStore.getInstance().getMultiVoiceList();
        }

        updateMusicName(SettingsStore.getInstance().getBackgroundMusicName());
        loadVoiceList();
        mSpeedTv.setText(getSpeedText());
        adapter = new MultiVoiceAdapter(getActivity());
        adapter.setVoices(voicePersons);
        adapter.setListener(this);
        mMultiLv.setAdapter(adapter);
        SynthesizerManage.instance(getActivity()).clearPcmFile();
        callback = new SpeechController(this);
        delayHelper = new DelayHelper();
        delayHelper.setDelay(0.3f);
        currentTextInfo = new DensityProvider();
        ChargeCacheManager.getInstance(getActivity()).applyChargeState(currentTextInfo);
        watchKeyboard();
    }

    private void stopSpeaking(boolean statusChanged) {
        SynthesizerManage.instance(getActivity()).pauseSpeaking();
        isSpeaking = false;
        // The button is updated only while counting, and the update is posted to the UI thread.
        if (counting) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePlayButton(false);
            }
        });
    }

    private void showProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused; every show starts its progress again at
                // 0.
                if (dialog == null) {
                    dialog = new ProgressDialog2(cancelCallback);
                }
                dialog.show("合成中，请稍候", "取消");
                dialog.setProgress(0);
            }
        });
    }

    private void speakSegment(String txt, int currentIndex) {
        SynthesizerManage.instance(getActivity()).setSynthesizerManageListener(this);
        // isMulti is set to false before every start.
        SynthesizerManage.instance(getActivity()).isMulti = false;
        // Only the segment at leadingIndex has leading markers removed, and only the one at
        // endIndex has trailing ones removed; currentTextInfo.text is assigned only in these two
        // branches.
        if (currentIndex == leadingIndex) {
            //判断开头是否有需要跳过的秒数
            if (!TextUtil.Checks.isEmpty(txt))
            {
                List<String> timeText = new ArrayList<>();
                Matcher matcher = PatternUtils.matcher(txt);
                while (matcher.find())
                {
                    timeText.add(matcher.group(1));
                }
                int index = 0;
                // Matches are collected in text order, so leading markers are the first matches,
                // and stripping stops at the first one not at the current start. The 3 covers "["
                // and "秒]": "[2秒]你好" loses 4 characters, leaving "你好".
                while (index < timeText.size() && txt.startsWith("[" + timeText.get(index) + "秒]"))
                {
                    txt = txt.substring(timeText.get(index).length() + 3);
                    index++;
                }
            }
            currentTextInfo.text = txt;
        }
        else if (currentIndex == endIndex)
        {
            //去掉结尾的秒数标记
            List<String> timeText = new ArrayList<>();
            Matcher matcher = PatternUtils.matcher(txt);
            while (matcher.find())
            {
                timeText.add(matcher.group(1));
            }
            int index = timeText.size() - 1;
            // Walks the matches from the last one backwards. With "你好[1.5秒]" the group is "1.5",
            // so 3 + 3 = 6 characters are trimmed, leaving "你好".
            while (index > -1 && txt.endsWith("[" + timeText.get(index) + "秒]"))
            {
                txt = txt.substring(0,txt.length() - timeText.get(index).length() - 3);
                index--;
            }
            currentTextInfo.text = txt;
        }
        SynthesizerManage.instance(getActivity()).start(currentTextInfo);
        // Only while counting, the play button is switched on when the queue holds one item fewer
        // than voicePersons.
        if (counting) {
            if (controlQueue.QueueLength() == voicePersons.size() - 1) {
                updatePlayButton(true);
            }
        }

    }

    private void updateMusicName(final String name) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtil.Checks.isEmpty(name) && !"".equals(name)) {
                    // The counting setting follows whether a background music name is present.
                    SettingsStore.getInstance().setCounting(true);
                    mMusicNameTv.setText(name);
                } else {
                    mMusicNameTv.setText(getString(R.string.empty));
                    SettingsStore.getInstance().setCounting(false);
                }
            }
        });

    }

    private void resetSynthesizer() {

        if (isSpeaking) {
            // Message 103 is sent and speech is paused only if speaking was running; the
            // synthesizer state below is reset either way.
            mHandler.sendEmptyMessage(103);
            SynthesizerManage.instance(脺棵豥惋阛匦蟕蒾()).pauseSpeaking();
        }

        SynthesizerManage.instance(脺棵豥惋阛匦蟕蒾()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(脺棵豥惋阛匦蟕蒾()).isWorking = false;
        SynthesizerManage.instance(脺棵豥惋阛匦蟕蒾()).cancel();
        SynthesizerManage.instance(脺棵豥惋阛匦蟕蒾()).clearPcmFile();
    }

    private void synthesizeInBackground(String txt, int currentIndex) {
        isPaused = false;

        try {
            // The scan runs on this worker thread, and so does speakSegment when the scan returns
            // 0. Any other result shows the sensitivity reminder instead, and both of its buttons
            // do nothing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int res = scanTextContent(txt);
                        if (res == 0) {
                            speakSegment(txt, currentIndex);
                        } else
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog.show(getActivity(), new ProgressDialog2.ProgressDialogListener() {
                                        @Override
                                        public void onConfirm() {

                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    }, getString(R.string.sensitivity_remind));
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Failures are only printed, so no progress or error state changes here.
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void resetState() {
        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getActivity()).isWorking = false;
        // errorCode goes back to 0, the value that playSegment compares against the segment index.
        errorCode = 0;
        FileUtils.deleteDir(AppPaths.getTempDir());
    }

    /***
     * 逐段播放已合成的音频
     *
     * @param path
     */
    private void playSegment(final String path) {
        long size = FileUtils.getFileSize(getActivity(),path);

        if (size != 0){
            MediaPlayerUtils.play(path, new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    },
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Playback moves to the next segment only when its file exists and
                            // errorCode is above the current index. Otherwise the chain stops
                            // here, and message 109 is posted only if buffering has reached 100
                            // and errorCode equals the current index.
                            if (!FileUtils.exists(getSegmentPath(currentIndex2 + 1)) || errorCode <= currentIndex2) {
                                if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress == 100 && errorCode == currentIndex2) {
                                    Message message = new Message();
                                    message.obj = true;
                                    message.what = 109;
                                    mHandler.sendMessage(message);
                                }

                                return;
                            }
                            currentIndex2++;
                            playSegment(getSegmentPath(currentIndex2));
                        }
                    });
        }else {
            //音频文件为空时跳到下一段
            if (FileUtils.exists(getSegmentPath(currentIndex2 + 1)) && errorCode > currentIndex2)
            {
                currentIndex2 ++;
                playSegment(getSegmentPath(currentIndex2));
                return;
            }
            if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress == 100 && errorCode == currentIndex2) {
                Message message = new Message();
                message.obj = true;
                message.what = 109;
                mHandler.sendMessage(message);
            }

        }

    }

}
