package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.AppSettings;
import com.telnelia.cuxiaopeiyin.anchor.history.TextInfo;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.anchor.remote.ApiClient;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.CouponSelection;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.Callback.Callback.DelayController;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.dialog.ProgressDialog2;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.RxBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import toolkit.bridge.command.CommandBridge;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import toolkit.util.util.text.StringUtils;

@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.SynthesizeListener, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {
    List<VoicePerson> voicePersons = new ArrayList<>();

    private SpeechController callback;
    private boolean isSpeaking = false;
    private boolean counting = false;
    @BindView(R.id.mdelayPanel)
    LinearLayout mDelayPanel;
    @BindView(R.id.mtTSPanel)
    LinearLayout mTTSPanel;
    @BindView(R.id.multi_lv)
    ListView mMultiLv;
    @BindView(R.id.root_view)
    LinearLayout mRootView;
    private TextInfo currentTextInfo = null;
    /**
     * Default delay tag, restored whenever the keyboard closes.
     */
    String delayText = "[0.5秒]";
    float delaySeconds;
    float leadingPauseSec;
    private DelayController delayHelper;
    private ProgressDialog2 dialog;
    ControlQueue controlQueue;
    boolean anchorOpened = false;
    int currentIndex = 0;
    int chunkIndex = 0;
    int completedCount;
    //是否在播放
    private boolean isPlaying;

    /**
     * Pending handler messages 102 and 103 are dropped first, so queued steps cannot run after
     * this stop request.
     */
    private void speakInput(String inputText) {
        mHandler.removeMessages(102);
        mHandler.removeMessages(103);
        if (StringUtils.isBlank(inputText)) {
            Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        // Nothing to stop when neither this fragment nor the synthesizer is working.
        if (!isSpeaking && !(SynthesizerManage.instance(getContext())).isWorking) {
            return;

        }
        isSpeaking = false;
        //终止正在执行的合成任务
        (SynthesizerManage.instance(getContext())).cancel();
        callback.splitByProductType();
        //重置
        if (callback != null) {
            delayHelper.reset();
        }


    }

    /**
     * Stops the background player service, queues every voice index in order, then starts
     * synthesis for only the first non-blank input.
     */
    private void playAll() {
        RxBus.get().post("refresh", new CouponSelection("stop_play"));
        Intent player = new Intent(getContext(), PlayerService.class);
        getContext().stopService(player);
        CommonUtils.setupListView(getContext(), mMultiLv);
        counting = true;
        controlQueue.clear();
        // Indices 0 to size-1 are queued, so an empty list queues nothing and starts nothing.
        for (int i = 0; i < voicePersons.size(); i++) {
            controlQueue.enQueue(i);
        }
        trimSilence();
        for (int i = 0; i < voicePersons.size(); i++) {
            // Each pass peeks and then dequeues in both branches, so exactly one entry is consumed
            // per pass.
            int p = (Integer) controlQueue.QueuePeek();
            if (StringUtils.isBlank(voicePersons.get(p).input)) {
                controlQueue.deQueue();
                continue;
            } else {
                controlQueue.deQueue();

                if (voicePersons.get(i).issvip) {
                    HashMap<String, String> param = new HashMap<>();
                    if (ChargeCacheManager.getInstance((getContext())).isSpecialEnabled()) {
                        //  如果是vip则取全部字符数
                        currentTextInfo.text = voicePersons.get(p).input;
                        currentTextInfo.length = currentTextInfo.text.length();
                        param.put("isSvip", "1");
                    } else {
                        //  非vp  超过最大长度之前的字符
                        param.put("isSvip", "0");
                        int valueMax = RemoteConfig.getInstance(getContext()).getMaxLength();
                        int length = voicePersons.get(p).input.length();
                        String input = voicePersons.get(p).input;
                        // Only the first valueMax characters are used without the special flag.
                        // With valueMax 300, a 500-character input sends 300 characters.
                        if (length > valueMax) {
                            currentTextInfo.text = input.substring(0, valueMax);
                        } else {
                            currentTextInfo.text = input;
                        }
                        currentTextInfo.length = currentTextInfo.text.length();
                    }

                    AppSettings.load(getContext());
                    param.put("userId", AppSettings.userId);
                    param.put("appid", "peiyinapp");
                    param.put("voiceName", voicePersons.get(p).name);
                    param.put("type", "muilt");
                    // textSize reports the length actually synthesized, after any cut.
                    param.put("textSize", currentTextInfo.length + "");
                    ApiClient.request(this.getContext(), "PLAY_SVIP", param);

                } else {
                    currentTextInfo.text = voicePersons.get(p).input;
                    currentTextInfo.length = currentTextInfo.text.length();
                }
                SynthesizerManage.instance(getContext()).clearPcmFile();
                selectSegment(p, currentTextInfo.text);

                // Returns after the first non-blank entry, and the remaining indices stay queued.
                return;
            }
        }
    }

    /**
     * Confirm cancels synthesis, clears the cache and resets state, while cancel leaves everything
     * running.
     */
    ProgressDialog2.ProgressDialogListener cancelCallback = new ProgressDialog2.ProgressDialogListener() {
        @Override
        public void onConfirm() {
            (SynthesizerManage.instance(getContext())).cancel();
            CommandBridge.execute("clearCache()");
            resetState();
        }

        @Override
        public void onCancel() {

        }
    };
    List<TextInfo> historyList = new ArrayList<>();
    int baseHeight;

    /**
     * Joins non-blank inputs in list order, names with ";" and texts with "|&|". For inputs
     * A:"hi", B:"", C:"yo" this gives name "A;C" and text "hi|&|yo".
     */
    private void openSettings() {
        currentTextInfo.name = "";
        currentTextInfo.text = "";
        for (int i = 0; i < voicePersons.size(); i++) {
            if (StringUtils.isBlank(currentTextInfo.text)) {
                if (!StringUtils.isBlank(voicePersons.get(i).input)) {
                    currentTextInfo.name = voicePersons.get(i).name;
                    currentTextInfo.text = voicePersons.get(i).input;
                } else {
                    currentTextInfo.name = "";
                    currentTextInfo.text = "";
                }
            } else {
                if (!StringUtils.isBlank(voicePersons.get(i).input)) {
                    currentTextInfo.name = currentTextInfo.name + ";" + voicePersons.get(i).name;
                    currentTextInfo.text = currentTextInfo.text + "|&|" + voicePersons.get(i).input;
                }
            }
        }
        isPlaying = false;
        currentIndex = 0;
        chunkIndex = 0;
        completedCount = 0;
        // The dialog must be non-null here, because it is dismissed and then cleared.
        dialog.dismiss();
        dialog = null;
        Intent it = new Intent();
        it.setClass(getContext() ,TTsSettingsActivity2.class);
        it.putExtra("key_tts_data", currentTextInfo);
        // The leading pause goes as "start" and the trailing delay as "end".
        it.putExtra("start",leadingPauseSec);
        it.putExtra("end",delaySeconds);
        startActivity(it);
        stopPlayback();

    }
    //监听键盘高度变化
    private void watchKeyboard() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The first layout pass sets the baseline. A later rise of more than 20dp
                        // over it (e.g. baseline 100px at density 3 gives 100 + 60 = 160px) counts
                        // as the keyboard being open.
                        int rootInvisibleHeight = mRootView.getRootView().getHeight() - mRootView.getHeight();
                        if (baseHeight == 0) {
                            baseHeight = rootInvisibleHeight;
                        }

                        // While the keyboard is open the delay panel replaces the TTS panel.
                        if (rootInvisibleHeight > baseHeight + DensityProvider.dp2px(20.0F,getContext())) {
                            isDelayPanelShown = true;
                            mTTSPanel.setVisibility(View.GONE);
                            mDelayPanel.setVisibility(View.VISIBLE);
                        } else {
                            // The flag lets the reset run once per keyboard close, not on every
                            // layout pass.
                            if (isDelayPanelShown) {
                                isDelayPanelShown = false;
                                delayText = "[0.5秒]";
                                mTTSPanel.setVisibility(View.VISIBLE);
                                mDelayPanel.setVisibility(View.GONE);
                            }
                        }
                    }
                });

    }
    private boolean isDelayPanelShown = false;
}
