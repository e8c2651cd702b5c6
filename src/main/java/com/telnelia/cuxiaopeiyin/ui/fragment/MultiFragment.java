/*
 * Runs a screen where the user edits a list of voice entries, each with its own text and speaker,
 * and either previews them or merges them into one audio work. Preview-all (playAll()) puts every
 * entry index in controlQueue and synthesizes one non-blank entry at a time through handler
 * messages 105 and 106. Segment files named by getSegmentPath are then played in order alongside
 * looping background music. Full synthesis (synthesize()) chains entries through onSynthesizeFile
 * until historyList holds one record per entry, then joins the segment files and opens the
 * settings screen. The mode string defaultValue, flags such as isSpeaking, isPaused and counting,
 * and indices such as leadingIndex, endIndex, errorCode and playingSegment carry state between
 * synthesizer callbacks, background scan threads and mHandler. Before any text is synthesized,
 * scanTextContent runs on a new thread and can stop it with a warning dialog.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.green.model.v20180509.TextScanRequest;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import app.lrc.core.LyricPatterns;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.media.MediaFiles;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.points.ApiHosts;
import com.telnelia.cuxiaopeiyin.auth.VersionChecker;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.core.music.SongRepository;
import com.telnelia.cuxiaopeiyin.dialog.CoinNotEnoughDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.dialog.VipDialog;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SeleteMusicActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SpeedActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.TaskCenterActivity;
import com.telnelia.widget.DelayTimeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * 多人配音
 * <p>
 * Deprecated. The class takes callbacks from the voice list adapter, the speech controller, the
 * synthesizer manager and the delay view.
 * <p>
 * Multi-voice editing screen. It plays or synthesizes every voice item, plays a single item,
 * inserts pause tags at the cursor, and shows the pause length chosen on the delay view.
 */
@Deprecated
public class MultiFragment extends Fragment  implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.SpeechListener, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {

    /**
     * Handler code sent from onSynthesizeBufferProgress on the first buffer report while neither
     * speaking nor paused. Its case dismisses the loading dialog, schedules segment playback (108)
     * one second later, and may start the background music.
     */
    private static final int MSG_POLLING_TO_TTS_TEXT = 102;
    /**
     * Last input that the remote scan blocked. scanTextContent returns 1 for any later text
     * containing it without making a network call, for as long as the fragment lives.
     */
    private String flaggedText;
    // 待合成文本总长度
    int speakerIndex;
    /**
     * ButterKnife fields must not be private and stay null until the view is bound.
     */
    //region views
    @BindView(R.id.root_view)
    LinearLayout mRootView;
    /**
     * FIFO of entry indices used by preview-all. playAll() fills it with 0..size-1 and removes
     * indices as entries are sent to synthesis. A length of exactly size-1 therefore means only
     * the first index has been taken, and that test marks the first segment.
     */
    ControlQueue controlQueue;
    @BindView(R.id.m_speed_tv)
    TextView mSpeedTv;
    @BindView(R.id.m_progress_tv)
    TextView mProgressTv;
    @BindView(R.id.play_btn)
    TextView mPlayBtn;
    @BindView(R.id.m_music_name_tv)
    TextView mMusicNameTv;
    @BindView(R.id.m_multi_lv)
    ListView mMultiLv;
    @BindView(R.id.tts_panel)
    LinearLayout mTTSPanel;
    @BindView(R.id.delay_panel)
    LinearLayout mDelayPanel;
    //endregion
    //region params
    MultiVoiceAdapter adapter;//多发音人适配器
    /**
     * Total seconds of pause tags at the end of the last non-blank entry, filled by
     * measureEdgePauses. playNext waits this long before sending 107, and openSettings passes it
     * as the "end" extra.
     */
    float delaySeconds;
    /**
     * Background track chosen by loadBackgroundMusic from the saved music name, or null when none
     * matches. Handler case 102 reads its path to start the looping player.
     */
    private MusicInfo currentTask;
    /**
     * Speech controller built in initData with this fragment as its listener. stopAll is called on
     * it wherever preview audio must stop, so it must exist before any play or stop path runs.
     */
    private SpeechController callback;
    /**
     * Height gap between the window root and the fragment root, captured on the first layout pass
     * while the keyboard is closed. The keyboard counts as open once the gap grows more than 20dp
     * past it.
     */
    int baseHeight;
    /**
     * The default delay marker, 0.5 seconds, in bracketed form.
     * <p>
     * Default delay tag, restored whenever the keyboard closes.
     * <p>
     * Pause tag inserted at the cursor by the insert button. updateProgress rewrites it whenever
     * the delay view moves, so this value only holds until the first move.
     */
    String delayText = "[0.5秒]";
    /**
     * Looping background-music player. Case 109 stops and nulls it, and case 102 creates a new one
     * when it is null, so code that uses it must null-check.
     */
    private LoopingMusicPlayer musicPlayer;
    @BindView(R.id.delay)
    DelayTimeView delayView;
    /**
     * Progress dialog for full synthesis. showProgressDialog reuses it while it is set, and
     * openSettings dismisses it and sets it to null, so the next synthesis builds a fresh one.
     */
    private LoadingDialog dialog;
    /**
     * Total seconds of pause tags at the start of the first non-blank entry, filled by
     * measureEdgePauses and passed as the "start" extra to the settings screen.
     */
    float leadingPauseSec;
    /**
     * Spinner dialog created lazily by handler case 104 and dismissed by case 102 when the first
     * buffer arrives.
     */
    LoadingDialog2 loadingDialog;

    /**
     * Row whose speaker onAnchorClick sent the user to change. The "anchor2" event writes the
     * newly chosen speaker into this row.
     */
    int selectedRow = -1;

    /**
     * Entries shown by the adapter and loaded from SettingsStore. A position in this list is also
     * the value stored in controlQueue and the number in that entry's segment file name.
     */
    List<VoicePerson> voicePersons = new ArrayList<>();
    //endregion
    //region param2

    //是否在播放
    private boolean isPlaying;
    /**
     * Set by playAll(WorkRecord) before a full-synthesis step, and cleared by
     * synthesizeInBackground and case 102. While it is true, buffer progress does not start
     * segment playback, and case 109 skips the "preview finished" dialog.
     */
    private boolean isPaused = false;
    /**
     * 是否在合成中
     * <p>
     * Gates resource cleanup in 103. It is cleared by 103, 107 and 109.
     */
    private boolean isSpeaking = false;
    /**
     * True in preview-all mode (set by playAll()), false after onPlayClick. It gates play-button
     * text changes, the finished dialog, the pageIndex count and the first-segment check for music
     * in case 102.
     */
    private boolean counting = false;
    /**
     * Set once the pay dialog has been shown. Later calls to synthesize skip the dialog and go
     * straight to the coin check.
     */
    private boolean dialogShown = false;
    /**
     * Tracks whether the keyboard layout with the delay panel is active, so the panels and
     * delayText are reset only once when the keyboard closes, not on every layout pass.
     */
    private boolean isDelayPanelShown = false;
    /**
     * Shared record that is rewritten with an entry's text, length and speaker before each
     * synthesis. initData fills its charge fields through applyChargeState, and the merge step
     * gives it the final file tag and path.
     */
    private WorkRecord currentTextInfo = null;

    /**
     * Character-count threshold read from RemoteConfig in onCreateView. When the summed input
     * length is at or below it, synthesize skips pricing. The pay dialog text also prints it.
     */
    private int delayMillis = 5000;


    // 已完成合成的文本长度
    int completedCount;
    /**
     * Index of the next entry whose full length onSynthesizeBufferProgress adds to completedCount
     * once historyList shows that entry finished. synthesize and openSettings reset it to 0.
     */
    int currentIndex = 0;
    // 合成进度百分比
    int chunkIndex = 0;
    /**
     * True when the add-speaker button opened the speaker screen, so "anchor2" appends a new
     * entry. onAnchorClick sets it false so the same event overwrites selectedRow instead.
     */
    boolean anchorOpened = false;
    int count = 0;

    /**
     * Index of the first non-blank entry, set by measureEdgePauses. speakSegment strips leading
     * pause tags only from the entry at this index.
     */
    int leadingIndex = -1;

    /**
     * Index of the last non-blank entry, set by measureEdgePauses. speakSegment and
     * onSynthesizeFile strip trailing pause tags only from the entry at this index.
     */
    int endIndex = -1;
    /**
     * Count of preview segments started, increased in onSynthesizeBufferProgress only when
     * counting is true, and compared with leadingIndex in case 102.
     */
    int pageIndex = -1;
    /**
     * Mode string that onSynthesizeFile branches on: "0" after onPlayClick (single entry), "1"
     * after playAll() (preview all), "2" after synthesize (full work).
     */
    String defaultValue = "0";

    /**
     * Number of the segment file playSegment is playing. Case 108 resets it to 0, and each
     * completion that moves on increments it.
     */
    private int playingSegment = 0;
    /**
     * Last value passed to onSynthesizeFlameEnd. playSegment compares it with playingSegment to
     * decide whether to move to the next file and whether playback has finished. resetState sets
     * it back to 0.
     */
    private int errorCode = 0;
    /**
     * Records finished during full synthesis. Its size is the index of the next entry to
     * synthesize. When the size reaches the entry count, onSynthesizeFile merges the files, and
     * onSynthesizeEnd dismisses the progress dialog.
     */
    List<WorkRecord> historyList = new ArrayList<>();
    //endregion

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POLLING_TO_TTS_TEXT:
                    isPaused = false;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // All three branches post 108 after one second, so playback of segment files
                    // starts a second after the first buffer report whatever counting and
                    // pageIndex hold.
                    if (!counting) {
                        mHandler.sendEmptyMessageDelayed(108, 1000);
                    } else if (leadingIndex == pageIndex) {
                        mHandler.sendEmptyMessageDelayed(108, 1000);
                    } else {
                        mHandler.sendEmptyMessageDelayed(108, 1000);
                    }
                    // Because && binds tighter than ||, preview-all mode starts music only for the
                    // first segment (queue length size-1). Single-entry mode starts it whenever a
                    // track with a path is set. A null track or path always skips the music.
                    if (counting && controlQueue.QueueLength() != voicePersons.size() - 1
                            || currentTask == null || currentTask.path == null) {
                        break;
                    }
                    if (musicPlayer == null) {
                        musicPlayer = new LoopingMusicPlayer();
                    }
                    // A path naming the default free track, or one containing "diamond.wav", is
                    // redirected to diamond.mp3 in the music directory before the existence check.
                    if (currentTask.path.contains("免费音乐") || currentTask.path.contains("diamond.wav")) {
                        currentTask.path = AppPaths.getMusicDir() + "diamond.mp3";
                    }
                    // If the file is missing, the music is skipped without any message and speech
                    // playback goes on alone.
                    if (FileUtils.exists(currentTask.path)) {
                        musicPlayer.start(currentTask.path);
                    }
                    break;
                // Stops all audio. Media players are released, the music is stopped and PCM files
                // are cleared only while isSpeaking is true, but stopSpeaking and the flag reset
                // run every time. The speed, music and add-speaker buttons send it, as does
                // resetSynthesizer.
                case 103:
                    if (isSpeaking) {
                        MediaPlayerUtils.release();
                        if (musicPlayer != null) {
                            musicPlayer.stop();
                        }
                        SynthesizerManage.instance(getActivity()).clearPcmFile();
                    }
                    stopSpeaking(false);
                    isSpeaking = false;
                    break;
                case 104:
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog2(getActivity());
                    }
                    loadingDialog.show();
                    break;
                // Single-entry play sent by onPlayClick, with the row index in msg.obj. Empty text
                // shows a toast and returns. For premium voices without special access, a
                // VipDialog appears and synthesis waits for onAgree. With access, the full text is
                // used and isSvip "1" is logged.
                case 105:
                    int index = (int) msg.obj;
                    if (StringUtils.isEmpty(voicePersons.get(index).input)) {
                        Toast.makeText(getActivity(), "请输入内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (voicePersons.get(index).issvip) {
                        if (!ChargeCacheManager.getInstance(getActivity()).isSpecialEnabled()) {
                            VipDialog vipDialog = new VipDialog(getActivity());
                            vipDialog.setContent(voicePersons.get(index).input);
                            vipDialog.setListener(new AgreementListener() {
                                @Override
                                public void onAgree() {
                                    int limit = RemoteConfig.getInstance(getActivity()).getMaxTextLength();
                                    int lenght = voicePersons.get(index).input.length();
                                    String natural = voicePersons.get(index).input;
                                    // Without special access the text is cut to the remote
                                    // maximum. Example: limit 300 and an input of 500 characters
                                    // gives the first 300 characters, and textSize is logged as
                                    // 300.
                                    if (lenght > limit) {
                                        currentTextInfo.text = natural.substring(0, limit);
                                    } else {
                                        currentTextInfo.text = natural;
                                    }
                                    currentTextInfo.length = currentTextInfo.text.length();

                                    Map<String, String> map = new HashMap<>();
                                    map.put("appid", "peiyinapp");
                                    map.put("isSvip", "0");
                                    UserInfo.getInstance(getActivity());
                                    map.put("userId", UserInfo.userId);
                                    map.put("voiceName", voicePersons.get(index).name);
                                    map.put("type", "muilt");
                                    map.put("textSize", "" + currentTextInfo.length);
                                    EventTracker.logEvent(getActivity(), "PLAY_SVIP", map);
                                    selectSegment(index, currentTextInfo.text);
                                }
                            });
                            vipDialog.show();
                            // This break skips the selectSegment call below, so for locked premium
                            // voices synthesis starts only from onAgree.
                            break;
                        }
                        currentTextInfo.text = voicePersons.get(index).input;
                        currentTextInfo.length = voicePersons.get(index).input.length();

                        Map<String, String> map = new HashMap<>();
                        map.put("appid", "peiyinapp");
                        map.put("isSvip", "1");
                        UserInfo.getInstance(getActivity());
                        map.put("userId", UserInfo.userId);
                        map.put("voiceName", voicePersons.get(index).name);
                        map.put("type", "muilt");
                        map.put("textSize", "" + currentTextInfo.length);
                        EventTracker.logEvent(getActivity(), "PLAY_SVIP", map);
                    } else {
                        currentTextInfo.text = voicePersons.get(index).input;
                        currentTextInfo.length = voicePersons.get(index).input.length();
                    }
                    selectSegment(index, currentTextInfo.text);
                    break;
                // Next entry in preview-all mode, sent by playNext and onSynthesizeFile with the
                // row index in msg.obj. Unlike 105 it shows no dialog: a locked premium voice's
                // text is trimmed to the remote maximum without asking, and the event is logged
                // with isSvip "0".
                case 106:
                    int position = (int) msg.obj;
                    currentTextInfo.text = voicePersons.get(position).input;
                    currentTextInfo.length = voicePersons.get(position).input.length();
                    if (voicePersons.get(position).issvip) {
                        Map<String, String> map = new HashMap<>();
                        if (ChargeCacheManager.getInstance(getActivity()).isSpecialEnabled()) {
                            currentTextInfo.text = voicePersons.get(position).input;
                            currentTextInfo.length = voicePersons.get(position).input.length();
                            map.put("isSvip", "1");
                        } else {
                            map.put("isSvip", "0");
                            int limit = RemoteConfig.getInstance(getActivity()).getMaxTextLength();
                            int length = voicePersons.get(position).input.length();
                            String input = voicePersons.get(position).input;
                            if (length > limit) {
                                currentTextInfo.text = input.substring(0, limit);
                            } else {
                                currentTextInfo.text = input;
                            }
                            currentTextInfo.length = currentTextInfo.text.length();
                        }
                        map.put("appid", "peiyinapp");
                        UserInfo.getInstance(getActivity());
                        map.put("userId", UserInfo.userId);
                        map.put("voiceName", voicePersons.get(position).name);
                        map.put("type", "muilt");
                        map.put("textSize", "" + currentTextInfo.length);
                        EventTracker.logEvent(getActivity(), "PLAY_SVIP", map);
                    } else {
                        currentTextInfo.text = voicePersons.get(position).input;
                        currentTextInfo.length = voicePersons.get(position).input.length();
                    }
                    selectSegment(position, currentTextInfo.text);
                    break;
                // End of preview-all. playNext sends it delaySeconds after the queue empties, so
                // the trailing pause is heard before the music stops and the button goes back to
                // "play".
                case 107:
                    isSpeaking = false;
                    stopSpeaking(true);
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                    }
                    updatePlayButton(false);
                    break;
                // Starts segment playback from file 0. playSegment then chains through later files
                // on each completion.
                case 108:
                    playingSegment = 0;
                    playSegment(getSegmentPath(playingSegment));
                    break;
                // End of segment playback. playSegment sends it with Boolean true in msg.obj when
                // the last file finished after synthesis reached 100. The finished dialog appears
                // only in preview-all mode when not paused.
                case 109:
                    if (musicPlayer != null && musicPlayer.isRunning()) {
                        musicPlayer.stop();
                        musicPlayer = null;
                    }
                    boolean playFinish = (Boolean) msg.obj;
                    isSpeaking = false;
                    if (counting && !isPaused && playFinish) {
                        ConfirmDialog.show(getActivity(), "试听完成，请点击'立即合成'。");
                    }
                    if (mPlayBtn != null) {
                        mPlayBtn.setText(R.string.click_play);
                        mPlayBtn.invalidate();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Drops pending 102 and 103 messages first, so a stale buffer or stop message cannot act on
     * the new segment. Blank text only shows a toast. When neither this fragment nor the
     * synthesizer is working it returns; otherwise it cancels synthesis, stops the controller and
     * resets the music. selectSegment calls it before every background synthesis.
     */
    private void cancelSynthesis(String inputText) {
        mHandler.removeMessages(MSG_POLLING_TO_TTS_TEXT);
        mHandler.removeMessages(103);
        if (StringUtils.isBlank(inputText)) {
            Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        if (!isSpeaking && !(SynthesizerManage.instance(getContext())).isWorking) {
            return;

        }
        isSpeaking = false;
        //终止正在执行的合成任务
        (SynthesizerManage.instance(getContext())).cancel();
        callback.stopAll();
        //重置
        if (musicPlayer != null) {
            musicPlayer.reset();
        }


    }

    /**
     * Preview-all entry point. It stops any other player through RxBus and the service, scrolls
     * the list to the top, fills the queue with every index and measures the edge pauses. The loop
     * then removes indices until the first non-blank entry, synthesizes it and returns. Later
     * entries continue through playNext or onSynthesizeFile.
     */
    private void playAll() {
        RxBus.get().post("refresh", new BusEvent("stop_play"));
        Intent player = new Intent(getContext(), PlayerService.class);
        getContext().stopService(player);
        CommonUtils.scrollToTop(getContext(), mMultiLv);
        counting = true;
        defaultValue = "1";
        controlQueue.clear();
        for (int i = 0; i < voicePersons.size(); i++) {
            controlQueue.enQueue(i);
        }
        measureEdgePauses();
        // One index is removed per pass in queue order, so p equals i on every pass. Example:
        // entries "", "hi", "yo" remove 0 on the first pass, then remove 1 and synthesize "hi",
        // which leaves 2 queued.
        for (int i = 0; i < voicePersons.size(); i++) {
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
                        int valueMax = RemoteConfig.getInstance(getContext()).getMaxTextLength();
                        int length = voicePersons.get(p).input.length();
                        String input = voicePersons.get(p).input;
                        if (length > valueMax) {
                            currentTextInfo.text = input.substring(0, valueMax);
                        } else {
                            currentTextInfo.text = input;
                        }
                        currentTextInfo.length = currentTextInfo.text.length();
                    }

                    UserInfo.getInstance(getContext());
                    param.put("userId", UserInfo.userId);
                    param.put("appid", "peiyinapp");
                    param.put("voiceName", voicePersons.get(p).name);
                    param.put("type", "muilt");
                    param.put("textSize", currentTextInfo.length + "");
                    EventTracker.logEvent(this.getContext(), "PLAY_SVIP", param);

                } else {
                    currentTextInfo.text = voicePersons.get(p).input;
                    currentTextInfo.length = currentTextInfo.text.length();
                }
                // Old PCM files are cleared before the first preview segment so that files from an
                // earlier run are not picked up.
                SynthesizerManage.instance(getContext()).clearPcmFile();
                selectSegment(p, currentTextInfo.text);

                return;
            }
        }
    }

    /**
     * Cancel action of the progress dialog. It stops the synthesizer and, through resetState,
     * zeroes progress and deletes the temp directory.
     */
    ConfirmDialog.Listener cancelCallback = new ConfirmDialog.Listener() {
        @Override
        public void onConfirm() {
            (SynthesizerManage.instance(getContext())).cancel();
            Logger.d("clearCache()");
            resetState();
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Builds the combined record for the settings screen. Names are joined by ";" and texts by
     * "|&|", skipping blank entries; example: A "x", B "", C "y" gives "A;C" and "x|&|y". It then
     * resets the progress counters, dismisses the progress dialog (which showProgressDialog is
     * expected to have created), opens TTsSettingsActivity2 with the edge pauses and stops
     * playback.
     */
    private void openSettings() {
        currentTextInfo.anchorName = "";
        currentTextInfo.text = "";
        for (int i = 0; i < voicePersons.size(); i++) {
            // While no text has been collected yet, each blank entry resets both fields to "", so
            // leading blank entries add no separator.
            if (StringUtils.isBlank(currentTextInfo.text)) {
                if (!StringUtils.isBlank(voicePersons.get(i).input)) {
                    currentTextInfo.anchorName = voicePersons.get(i).name;
                    currentTextInfo.text = voicePersons.get(i).input;
                } else {
                    currentTextInfo.anchorName = "";
                    currentTextInfo.text = "";
                }
            } else {
                if (!StringUtils.isBlank(voicePersons.get(i).input)) {
                    currentTextInfo.anchorName = currentTextInfo.anchorName + ";" + voicePersons.get(i).name;
                    currentTextInfo.text = currentTextInfo.text + "|&|" + voicePersons.get(i).input;
                }
            }
        }
        isPlaying = false;
        currentIndex = 0;
        chunkIndex = 0;
        completedCount = 0;
        dialog.dismiss();
        dialog = null;
        Intent it = new Intent();
        it.setClass(getContext() ,TTsSettingsActivity2.class);
        it.putExtra("key_tts_data", currentTextInfo);
        it.putExtra("start",leadingPauseSec);
        it.putExtra("end",delaySeconds);
        startActivity(it);
        stopPlayback();

    }
    //监听键盘高度变化
    private void watchKeyboard() {
        // The global layout listener runs on every layout pass, so keyboard state is worked out
        // from view heights rather than from a keyboard callback.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int rootInvisibleHeight = mRootView.getRootView().getHeight() - mRootView.getHeight();
                        // The first measured gap becomes the baseline, which assumes the keyboard
                        // is closed on the first layout pass.
                        if (baseHeight == 0) {
                            baseHeight = rootInvisibleHeight;
                        }

                        // Example: baseline 100px with 20dp equal to 60px; a keyboard adding 800px
                        // gives 900 > 160, so the delay panel replaces the play panel.
                        if (rootInvisibleHeight > baseHeight + DisplayUtils.dp2px(20.0F)) {
                            isDelayPanelShown = true;
                            mTTSPanel.setVisibility(View.GONE);
                            mDelayPanel.setVisibility(View.VISIBLE);
                        } else {
                            // This acts only on the change from open to closed, so repeated layout
                            // passes with the keyboard closed leave the panels untouched.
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

    /**
     * 获得保存合成语音的完整路径
     */
    private String getSegmentPath(int position){
        // Example: position 2 gives the file prefix followed by ".2.mp3". The merge step in
        // onSynthesizeFile and playSegment rely on this same numbering.
        return AppPaths.getFilePrefix() + "." + position + ".mp3";
    }

    /**
     * Copies the entry's speaker name, id, emotion and degree into SettingsStore before starting,
     * then cancels any running synthesis and starts the scan-and-synthesize thread. The emotion
     * flag is only ever set to true here; an entry without emotion leaves it as it was.
     */
    private void selectSegment(int position, String text) {
        currentTextInfo.anchorName = voicePersons.get(position).name;
        SettingsStore.getInstance().setVoicePersonName(voicePersons.get(position).name);
        SettingsStore.getInstance().setVoicePersonId(voicePersons.get(position).id);
        if (!StringUtils.isEmpty(voicePersons.get(position).emotion)){
            SettingsStore.getInstance().setIsVoiceEmotion(true);
        }
        SettingsStore.getInstance().setVoiceEmotion(voicePersons.get(position).emotion);
        SettingsStore.getInstance().setVoiceDegree(voicePersons.get(position).degree);
        cancelSynthesis(text);
        synthesizeInBackground(text, position);
    }

    /**
     * 统计第一句有内容的文本开头、最后一句有内容的文本结尾的停顿标记（形如 [1.5秒]）的总秒数，
     * 并记下这两句的位置
     */
    private void measureEdgePauses() {
        // Entries are tested with isEmpty, not isBlank, so a whitespace-only entry counts as
        // content here. If every entry is empty, leadingIndex and leadingPauseSec keep their
        // earlier values because the reset happens only when a non-empty entry is found.
        int i = 0;
        while (i < voicePersons.size()) {
            if (StringUtils.isEmpty(voicePersons.get(i).input)) {
                i++;
                continue;
            }
            List<String> pauses = new ArrayList<>();
            String input = voicePersons.get(i).input;
            Matcher matcher = LyricPatterns.bracketPauseMatcher(input);
            while (matcher.find()) {
                pauses.add(matcher.group(1));
            }
            leadingPauseSec = 0.0f;
            leadingIndex = i;
            // Tags are stripped in the order they were found while the text still starts with the
            // next one; the +3 covers "[", "秒" and "]". Example: "[1秒][0.5秒]hi" finds "1" and
            // "0.5", strips 4 and then 6 characters, and gives 1.5 seconds.
            for (int j = 0; j < pauses.size() && input.startsWith("[" + pauses.get(j) + "秒]"); j++) {
                input = input.substring(pauses.get(j).length() + 3);
                leadingPauseSec += Float.parseFloat(pauses.get(j));
            }
            break;
        }
        int last = voicePersons.size() - 1;
        while (last > -1) {
            if (StringUtils.isEmpty(voicePersons.get(last).input)) {
                last--;
                continue;
            }
            List<String> pauses = new ArrayList<>();
            String input = voicePersons.get(last).input;
            Matcher matcher = LyricPatterns.bracketPauseMatcher(input);
            while (matcher.find()) {
                pauses.add(matcher.group(1));
            }
            delaySeconds = 0.0f;
            endIndex = last;
            // Trailing tags are checked from the last match backwards. Example: "hi[0.5秒][2秒]"
            // strips "[2秒]" and then "[0.5秒]", giving delaySeconds 2.5.
            for (int j = pauses.size() - 1; j > -1 && input.endsWith("[" + pauses.get(j) + "秒]"); j--) {
                input = input.substring(0, input.length() - pauses.get(j).length() - 3);
                delaySeconds += Float.parseFloat(pauses.get(j));
            }
            break;
        }
    }

    /**
     * 获取当前语速
     */
    private String getSpeedText() {
        // The stored speed is an integer string, and a non-numeric value would throw here. The
        // value 50 shows the default label; any other value v shows 0.6 + v/125 with two decimals.
        // Example: 100 gives "1.40X" and 0 gives "0.60X".
        int speedValue = Integer.parseInt(SettingsStore.getInstance().getVoiceSpeed());
        if (50 == speedValue){
            return getString(R.string.read_speed);
        }else {
            DecimalFormat df = new DecimalFormat("0.00");
            float speedF = 0.6f + (float) speedValue / 125f;
            return df.format(speedF) + "X";
        }
    }

    /**
     * 判断用户金币是否足够，不够时提示去赚取、充值或登陆
     *
     * @param coinsToDeduct 需要的金币数
     */
    private void checkCoinsAndPlay(int coinsToDeduct) {
        // When the balance covers the cost it does nothing, so callers start playAll themselves. A
        // logged-in user gets a dialog with earn, charge and close buttons. Otherwise a
        // CoinNotEnoughDialog appears whose confirm button opens login, or the charge screen if
        // the user has logged in by then.
        if (CoinAccount.getInstance(getActivity()).getCoinCount() < coinsToDeduct) {
            if (UserInfo.getInstance().isLoggedIn()){
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage("").create();
                dialog.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_get_coins, null));
                dialog.show();
                // The window is sized and its content replaced after show, and the buttons are
                // looked up in that window so the listeners attach to the views actually
                // displayed.
                dialog.getWindow().setLayout((int)(DisplayUtils.getScreenSize(getActivity())[0] * 1.0), WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setContentView(R.layout.dialog_get_coins);
                ImageButton cancelBtn = (ImageButton) dialog.getWindow().findViewById(R.id.cancelBtn);
                Button goChargeBtn = (Button) dialog.getWindow().findViewById(R.id.goChargeBtn);
                Button goEarnBtn = (Button) dialog.getWindow().findViewById(R.id.goEarnBtn);
                goEarnBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TaskCenterActivity.class);
                        startActivity(intent);
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                goChargeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ChargeActivity.class);
                        intent.putExtra("index", 1);
                        startActivity(intent);
                    }
                });
            }else {
                CoinNotEnoughDialog dialog = new CoinNotEnoughDialog(getActivity(), getActivity().getString(R.string.coin_not_enough),
                        "请登陆后购买金币", "登陆", "取消");
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        if (UserInfo.getInstance().isLoggedIn()){
                            Intent intent = new Intent(getActivity(), ChargeActivity.class);
                            intent.putExtra("index", 1);
                            startActivity(intent);
                        }else {
                            CommonUtils.startLogin(getActivity());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }

        }
    }

    /**
     * 开始合成文本
     */
    private void startSynthesis(WorkRecord textInfo) {
        // The progress dialog appears only for the first entry of a full synthesis (historyList
        // still empty). Later steps of the chain reuse it. This runs on the scan thread, and
        // showProgressDialog posts to the UI thread.
        if (historyList.size() == 0) {
            showProgressDialog();
        }
        //开始合成
        SynthesizerManage.instance(getActivity()).setSynthesizerManageListener(this);
        SynthesizerManage.instance(getActivity()).isMulti = true;
        SynthesizerManage.instance(getActivity()).start(textInfo);
    }

    /**
     * 更新试听按钮的文字
     * 点击暂停和点击试听
     * @param isSpeaking
     */
    private void updatePlayButton(final boolean isSpeaking) {
        // Posted to the UI thread because callers include speakSegment on the scan thread and
        // synthesizer callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isSpeaking) {
                    mPlayBtn.setText("点击试听");
                } else {
                    mPlayBtn.setText("点击暂停");
                }
            }
        });
    }
    /**
     * 停止合成与试听，恢复试听按钮
     */
    private void stopPlayback() {
        // Full stop: cancels synthesis, drops pending 102, 103, 108 and 107 so no queued step
        // restarts audio, stops the controller and the music, and resets the button text.
        SynthesizerManage.instance(getActivity()).cancel();
        mHandler.removeMessages(MSG_POLLING_TO_TTS_TEXT);
        mHandler.removeMessages(103);
        mHandler.removeMessages(108);
        mHandler.removeMessages(107);
        isSpeaking = false;
        callback.stopAll();
        if (null!= musicPlayer)  musicPlayer.stop();
        mPlayBtn.setText(R.string.click_play);
    }
    /**
     * One step of full synthesis. isPaused is set so that buffer progress does not start preview
     * playback. Synthesizer progress and the working flag are reset, then the text is scanned on a
     * new thread. A result of 0 starts synthesis on that thread; any other result shows the
     * sensitivity warning on the UI thread.
     */
    private void playAll(final WorkRecord textInfo) {
        isPaused = true;
        if (isSpeaking) {
            isSpeaking = false;
            callback.stopAll();
            if (null != musicPlayer) musicPlayer.stop();
        }
        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getActivity()).isWorking = false;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int identifier = MultiFragment.this.scanTextContent(textInfo.text);
                        if (0 == identifier) {
                            startSynthesis(textInfo);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog.show(getActivity(), new ConfirmDialog.Listener() {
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
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * Full-synthesis entry point. It resets history, sets mode "2" and sums every entry's length
     * into speakerIndex. Example: lengths 40, 0 and 80 give 120. A sum of 0 shows a toast and
     * stops. It then measures edge pauses, cancels the synthesizer and prepares the first
     * non-blank entry with its leading pause tags stripped.
     */
    private void synthesize() {
        this.historyList.clear();
        this.defaultValue = "2";
        this.speakerIndex = 0;
        this.mHandler.removeMessages(MSG_POLLING_TO_TTS_TEXT);
        this.mHandler.removeMessages(103);
        this.mHandler.removeMessages(108);
        this.mHandler.removeMessages(107);
        for (int i = 0; i < this.voicePersons.size(); ++i) {
            this.speakerIndex += this.voicePersons.get(i).input.length();
        }
        if (this.speakerIndex == 0) {
            Toast.makeText(this.getContext(), "\u8bf7\u8f93\u5165\u5185\u5bb9", 0).show();
            return;
        }
        this.currentIndex = 0;
        this.chunkIndex = 0;
        this.measureEdgePauses();
        SynthesizerManage.instance(this.getContext()).isMulti = true;
        SynthesizerManage.instance(this.getContext()).cancel();
        String input = "";
        // If every entry is blank but the sum is above 0 (whitespace only), first stays 0 and the
        // text stays "".
        int first = 0;
        for (int i = 0; i < this.voicePersons.size(); ++i) {
            if (StringUtils.isBlank(this.voicePersons.get(i).input)) continue;
            first = i;
            ArrayList<String> timeList = new ArrayList<String>();
            input = this.voicePersons.get(i).input;
            Matcher m = LyricPatterns.bracketPauseMatcher(input);
            while (m.find()) {
                timeList.add(m.group(1));
            }
            // Strip the leading pause markers from the first non-blank input
            int i2 = 0;
            while (i2 < timeList.size()) {
                if (!input.startsWith("[" + timeList.get(i2) + "\u79d2]")) break;
                input = input.substring(timeList.get(i2).length() + 3);
                ++i2;
            }
            break;
        }
        this.currentTextInfo.text = input;
        this.currentTextInfo.length = input.length();
        this.currentTextInfo.anchorName = this.voicePersons.get(first).name;
        SettingsStore.getInstance().setVoicePersonName(this.voicePersons.get(first).name);
        SettingsStore.getInstance().setVoicePersonId(this.voicePersons.get(first).id);
        if (!FileUtils.isStorageReady()) {
            Toast.makeText(this.getContext(), "\u5b58\u50a8\u5361\u52a0\u8f7d\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5", 0).show();
            return;
        }
        if (FileUtils.toMegabytes(FileUtils.getAvailableBytes()) <= 0L) {
            Toast.makeText(this.getContext(), "\u5b58\u50a8\u5361\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5", 0).show();
            return;
        }
        // Texts over the length limit are charged unless the text info is exempt
        if (this.currentTextInfo.enabled || this.speakerIndex <= this.delayMillis || this.currentTextInfo.isCached) {
            this.playAll(this.currentTextInfo);
        } else {
            // The price is looked up by the first entry's speaker name and the total length, and
            // price[0] is the number of coins required.
            int[] price = AnchorManager.instance().getAnchorPriceById(this.currentTextInfo.anchorName, this.speakerIndex);
            // After the first pay dialog, a null price returns without any action. Otherwise the
            // coin check runs directly.
            if (this.dialogShown) {
                if (price != null) {
                    int requiredCoins = price[0];
                    if (CoinAccount.getInstance(this.getContext()).getCoinCount() < requiredCoins) {
                        this.checkCoinsAndPlay(requiredCoins);
                    } else {
                        this.playAll(this.currentTextInfo);
                    }
                }
                return;
            }
            AlertDialog payDialog = new AlertDialog.Builder(this.getContext(), R.style.DialogStyle).create();
            payDialog.show();
            this.dialogShown = true;
            Window window = payDialog.getWindow();
            int[] screenSize = DisplayUtils.getScreenSize(this.getContext());
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = 17;
            lp.width = screenSize[0];
            lp.height = screenSize[1];
            window.setAttributes(lp);
            window.setContentView(R.layout.dialog_pay);
            TextView hintView = (TextView)window.findViewById(R.id.hint);
            hintView.setText(String.format(this.getString(R.string.pay_coins_total), price[0]));
            TextView contentView = (TextView)window.findViewById(R.id.content);
            // The threshold is written into both rules of the dialog text, so it always matches
            // the value used in the check above.
            contentView.setText("1.\u8d85\u8fc7" + this.delayMillis + "\u5b57\uff0c\u5408\u6210\u4fdd\u5b58\u540e\u81ea\u52a8\u6263\u8d39;\n2.\u4f4e\u4e8e" + this.delayMillis + "\u5b57\uff0c\u5408\u6210\u514d\u8d39\uff0c\u5bfc\u51famp3\u6587\u4ef6\u6536\u8d39\u3002");
            window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view2) {
                    payDialog.dismiss();
                }
            });
            // Confirming runs the same coin check as the shortcut path: too few coins opens
            // checkCoinsAndPlay, enough coins starts synthesis.
            window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view2) {
                    payDialog.dismiss();
                    int[] prices = price;
                    if (prices != null) {
                        int requiredCoins = prices[0];
                        if (CoinAccount.getInstance(MultiFragment.this.getContext()).getCoinCount() < requiredCoins) {
                            MultiFragment.this.checkCoinsAndPlay(requiredCoins);
                        } else {
                            MultiFragment.this.playAll(MultiFragment.this.currentTextInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns 1 to block the text and 0 to allow it. Text shorter than the remote minimum is
     * allowed at once. Text containing the last blocked input is blocked at once. Otherwise the
     * voice id picks a bit of the remote mask: bd_ 1, tx_ 2, xzs_ 4, al_ 8, soft_ 16, sbc_ 32. An
     * unknown prefix is allowed.
     */
    private int scanTextContent(String inputText) throws Exception {
        if (inputText.length() < RemoteConfig.getInstance(this.getContext()).getMinLength()) {
            return 0;
        }
        if (!StringUtils.isBlank(this.flaggedText) && inputText.contains(this.flaggedText)) {
            return 1;
        }
        // Each voice engine prefix has its own bit in the remote check flags
        int checkFlags = RemoteConfig.getInstance(this.getContext()).getCheckMask();
        String voicePersonId = SettingsStore.getInstance().getVoicePersonId();
        // Prefixes are tested in this order with contains, so an id holding several of them uses
        // the first match. Example: mask 5 scans bd_ and xzs_ voices and allows all others without
        // a request.
        if (voicePersonId.contains("bd_")) {
            if ((checkFlags & 1) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("xzs_")) {
            if ((checkFlags & 4) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("al_")) {
            if ((checkFlags & 8) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("tx_")) {
            if ((checkFlags & 2) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("soft_")) {
            if ((checkFlags & 16) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("sbc_")) {
            if ((checkFlags & 32) == 0) {
                return 0;
            }
        } else {
            return 0;
        }
        // Only very long text is cut: 12000 characters sends the first 8000, while exactly 10000
        // is sent whole.
        String scanText = inputText.length() > 10000 ? inputText.substring(0, 8000) : inputText;
        // Builds an Alibaba Cloud content-moderation client for region cn-shanghai, using the
        // Green endpoint host from ApiHosts, and a JSON POST text-scan request with the "antispam"
        // scene.
        DefaultProfile profile = DefaultProfile.getProfile("cn-shanghai", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        DefaultProfile.addEndpoint("cn-shanghai", "cn-shanghai", "Green", ApiHosts.GREEN);
        IAcsClient client = new DefaultAcsClient(profile);
        TextScanRequest textScanRequest = new TextScanRequest();
        textScanRequest.setAcceptFormat(FormatType.JSON);
        textScanRequest.setHttpContentType(FormatType.JSON);
        textScanRequest.setMethod(MethodType.POST);
        textScanRequest.setEncoding("UTF-8");
        textScanRequest.setRegionId("cn-shanghai");
        ArrayList<LinkedHashMap<String, String>> tasks = new ArrayList<LinkedHashMap<String, String>>();
        LinkedHashMap<String, String> task = new LinkedHashMap<String, String>();
        task.put("dataId", UUID.randomUUID().toString());
        // Before sending, "[0.5秒]" and "[1秒]" tags are removed whole, then any remaining brackets,
        // newlines and carriage returns, and the ends are trimmed. Example: "[2秒]你好\n" is sent as
        // "2秒你好".
        task.put("content", scanText.replaceAll("\\[0.5\u79d2]", "").replaceAll("\\[1\u79d2]", "").replaceAll("\\[", "").replaceAll("]", "").replaceAll("\n", "").replaceAll("\r", "").trim());
        tasks.add(task);
        JSONObject data = new JSONObject();
        data.put("scenes", Arrays.asList("antispam"));
        data.put("tasks", tasks);
        textScanRequest.setHttpContent(data.toJSONString().getBytes("UTF-8"), "UTF-8", FormatType.JSON);
        // Connect and read timeouts are 3 and 6 seconds. Any exception from the call is caught and
        // returns 0, so a failed request lets the text through.
        textScanRequest.setConnectTimeout(3000);
        textScanRequest.setReadTimeout(6000);
        try {
            HttpResponse httpResponse = client.doAction(textScanRequest);
            if (httpResponse.isSuccess()) {
                JSONObject scrResponse = JSON.parseObject(new String(httpResponse.getHttpContent(), "UTF-8"));
                // The outer code and each task's code must be 200; any other response returns 0.
                if (200 == scrResponse.getInteger("code").intValue()) {
                    JSONArray taskResults = scrResponse.getJSONArray("data");
                    for (Object object : taskResults) {
                        JSONObject taskResult = (JSONObject)object;
                        if (200 == taskResult.getInteger("code").intValue()) {
                            JSONArray sceneResults = taskResult.getJSONArray("results");
                            for (Object item : sceneResults) {
                                JSONObject sceneResult = (JSONObject)item;
                                String suggestion = sceneResult.getString("suggestion");
                                String label = sceneResult.getString("label");
                                String blockWords = RemoteConfig.getInstance(this.getContext()).getLabelWords();
                                // A blank label-word setting allows everything, even results whose
                                // suggestion is "block".
                                if (StringUtils.isBlank(blockWords)) {
                                    return 0;
                                }
                                String[] blockWordList = blockWords.split("\\|");
                                // Non-block results move on to the next result. A block result
                                // whose label contains any "|"-separated word is stored in
                                // flaggedText and returns 1. Example: words "a|b" and label "b_x"
                                // block the text. A block result with no matching word returns 0
                                // without checking later results.
                                if (!"block".equals(suggestion)) continue;
                                for (String blockWord : blockWordList) {
                                    if (!label.contains(blockWord)) continue;
                                    this.flaggedText = inputText;
                                    return 1;
                                }
                                return 0;
                            }
                        }
                    }
                    return 0;
                }
                return 0;
            }
            return 0;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Runs from onCreateView after binding, since it touches bound views. If every entry is empty,
     * the stored list is cleared and reloaded. It also restores the music name and track, speed
     * label and adapter, clears old PCM files, builds the controller and a music player at 0.3
     * volume, and creates the shared record with its charge state.
     */
    private void initData() {
        controlQueue = new ControlQueue();
        delayView.setProgressListener(this);
        voicePersons = SettingsStore.getInstance().getMultiVoiceList();

        //列表中没有任何有效文本时重置
        boolean save = true;

        for (int i = 0; i < voicePersons.size(); i++) {
            if (!StringUtils.isEmpty(voicePersons.get(i).input)) {
                save = false;
                break;
            }
        }

        if (save) {
            SettingsStore.getInstance().clearMultiVoiceList();
            voicePersons = SettingsStore.getInstance().getMultiVoiceList();
        }

        updateMusicName(SettingsStore.getInstance().getBackgroundMusicName());
        loadBackgroundMusic();
        mSpeedTv.setText(getSpeedText());
        adapter = new MultiVoiceAdapter(getActivity());
        adapter.setVoices(voicePersons);
        adapter.setListener(this);
        mMultiLv.setAdapter(adapter);
        SynthesizerManage.instance(getActivity()).clearPcmFile();
        callback = new SpeechController(this);
        musicPlayer = new LoopingMusicPlayer();
        musicPlayer.setVolume(0.3f);
        currentTextInfo = new WorkRecord();
        ChargeCacheManager.getInstance(getActivity()).applyChargeState(currentTextInfo);
        watchKeyboard();
    }

    private void stopSpeaking(boolean statusChanged) {
        // Pauses the synthesizer's speech. The play button goes back to "play" only in preview-all
        // mode; updatePlayButton posts to the UI thread itself.
        SynthesizerManage.instance(getActivity()).pauseSpeaking();
        isSpeaking = false;
        if (counting) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePlayButton(false);
            }
        });
    }

    /**
     * Runs on the UI thread because startSynthesis calls it from the scan thread. The dialog is
     * reused until openSettings clears it, and its progress restarts at 0 each time.
     */
    private void showProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = new LoadingDialog(cancelCallback);
                }
                dialog.setMessage("合成中，请稍候", "取消");
                dialog.show();
                dialog.setProgress(0);
            }
        });
    }

    /**
     * Preview synthesis with isMulti false. Leading pause tags are stripped only for leadingIndex
     * and trailing ones only for endIndex, since those pauses are handled as delays elsewhere.
     * Other entries use the text the handler already put in the shared record. When one entry is
     * both first and last, only its leading tags are stripped.
     */
    private void speakSegment(String txt, int currentIndex) {
        SynthesizerManage.instance(getActivity()).setSynthesizerManageListener(this);
        SynthesizerManage.instance(getActivity()).isMulti = false;
        if (currentIndex == leadingIndex) {
            //判断开头是否有需要跳过的秒数
            if (!StringUtils.isEmpty(txt))
            {
                List<String> timeText = new ArrayList<>();
                Matcher matcher = LyricPatterns.bracketPauseMatcher(txt);
                while (matcher.find())
                {
                    timeText.add(matcher.group(1));
                }
                int index = 0;
                // Example: "[1秒]hi" finds "1" and strips 4 characters, leaving "hi".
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
            Matcher matcher = LyricPatterns.bracketPauseMatcher(txt);
            while (matcher.find())
            {
                timeText.add(matcher.group(1));
            }
            int index = timeText.size() - 1;
            // Example: "hi[2秒]" strips 4 characters from the end, leaving "hi".
            while (index > -1 && txt.endsWith("[" + timeText.get(index) + "秒]"))
            {
                txt = txt.substring(0,txt.length() - timeText.get(index).length() - 3);
                index--;
            }
            currentTextInfo.text = txt;
        }
        SynthesizerManage.instance(getActivity()).start(currentTextInfo);
        if (counting) {
            // In preview-all mode the button changes to "pause" only when starting the first
            // segment, detected when just one index has left the queue.
            if (controlQueue.QueueLength() == voicePersons.size() - 1) {
                updatePlayButton(true);
            }
        }

    }

    private void updateMusicName(final String name) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Besides the label, this stores a flag in SettingsStore: true when a music name
                // is present, false otherwise, in which case the label shows the empty-text
                // string.
                if (!StringUtils.isEmpty(name) && !"".equals(name)) {
                    SettingsStore.getInstance().setCounting(true);
                    mMusicNameTv.setText(name);
                } else {
                    mMusicNameTv.setText(getString(R.string.empty));
                    SettingsStore.getInstance().setCounting(false);
                }
            }
        });

    }

    /**
     * Runs after a failure. While speaking it posts 103 to release audio and pauses speech, then
     * always resets synthesizer progress and the working flag, cancels and clears PCM.
     * requireActivity throws if the fragment is detached.
     */
    private void resetSynthesizer() {

        if (isSpeaking) {
            mHandler.sendEmptyMessage(103);
            SynthesizerManage.instance(requireActivity()).pauseSpeaking();
        }

        SynthesizerManage.instance(requireActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(requireActivity()).isWorking = false;
        SynthesizerManage.instance(requireActivity()).cancel();
        SynthesizerManage.instance(requireActivity()).clearPcmFile();
    }

    /**
     * Clears isPaused so that the first buffer report of this preview segment can start playback.
     * The scan and speakSegment run on a new thread, and the warning dialog is posted to the UI
     * thread.
     */
    private void synthesizeInBackground(String txt, int currentIndex) {
        isPaused = false;

        try {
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
                                    ConfirmDialog.show(getActivity(), new ConfirmDialog.Listener() {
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
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Zeroes synthesizer progress and errorCode and deletes the temp directory. It runs when the
     * progress dialog is cancelled and on "save_file" or "stop_sysc_index" events.
     */
    private void resetState() {
        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getActivity()).isWorking = false;
        errorCode = 0;
        FileUtils.deleteDir(AppPaths.getTempDir());
    }

    /***
     * 逐段播放已合成的音频
     *
     * @param path
     */
    private void playSegment(final String path) {
        // Plays one segment and chains to the next on completion while the next file exists and
        // errorCode is above the current index. Example: errorCode 2 with files 0, 1 and 2 plays
        // 0, 1 and 2. At 2, if synthesis reached 100, 109 is sent; if it did not, the chain stops
        // without 109.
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
                            // Finishing requires both a complete synthesis (100) and errorCode
                            // equal to the current index; otherwise the completion does nothing
                            // more.
                            if (!FileUtils.exists(getSegmentPath(playingSegment + 1)) || errorCode <= playingSegment) {
                                if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress == 100 && errorCode == playingSegment) {
                                    Message message = new Message();
                                    message.obj = true;
                                    message.what = 109;
                                    mHandler.sendMessage(message);
                                }

                                return;
                            }
                            playingSegment++;
                            playSegment(getSegmentPath(playingSegment));
                        }
                    });
        }else {
            //音频文件为空时跳到下一段
            if (FileUtils.exists(getSegmentPath(playingSegment + 1)) && errorCode > playingSegment)
            {
                playingSegment ++;
                playSegment(getSegmentPath(playingSegment));
                return;
            }
            if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress == 100 && errorCode == playingSegment) {
                Message message = new Message();
                message.obj = true;
                message.what = 109;
                mHandler.sendMessage(message);
            }

        }

    }




    /**
     * Receives bus events tagged "refresh" on the main thread. The codes update a speaker row, the
     * speed label, the background music or the whole list, or clear temporary state after a save
     * or a stop signal with count 0.
     */
    @Subscribe(tags = @Tag("refresh"), thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent event) {
        String type = event.code;
        switch (type) {
            case "anchor2":
                // When anchorOpened is set, a new voice is appended. Otherwise the entry at
                // selectedRow is overwritten, so selectedRow must be a valid index, not its
                // initial -1.
                if (anchorOpened){
                    // 新增主播
                    VoicePerson voicePerson = new VoicePerson();
                    voicePerson.name = SettingsStore.getInstance().getVoicePersonName();
                    voicePerson.id = SettingsStore.getInstance().getVoicePersonId();
                    voicePerson.icon = SettingsStore.getInstance().getVoicePersonIcon();
                    voicePersons.add(voicePerson);
                    adapter.setVoices(voicePersons);
                    adapter.notifyDataSetChanged();
                }else {
                    //当前主播item
                    voicePersons.get(selectedRow).name = SettingsStore.getInstance().getVoicePersonName();
                    voicePersons.get(selectedRow).id = SettingsStore.getInstance().getVoicePersonId();
                    voicePersons.get(selectedRow).icon = SettingsStore.getInstance().getVoicePersonIcon();
                    adapter.setVoices(voicePersons);
                    adapter.notifyDataSetChanged();
                }

                break;
            case "speed":
                mSpeedTv.setText(getSpeedText());
                break;
            case "music":
                String musicName = SettingsStore.getInstance().getBackgroundMusicName();
                updateMusicName(musicName);
                loadBackgroundMusic();
                break;
            case "txtInput2":
                // The field is replaced by the list stored in SettingsStore, so later indices and
                // queue values refer to this new list.
                List<VoicePerson> voices = SettingsStore.getInstance().getMultiVoiceList();
                voicePersons = voices;
                adapter.setVoices(voices);
                adapter.notifyDataSetChanged();
                String input = SettingsStore.getInstance().getBackgroundMusicName();
                updateMusicName(input);
                loadBackgroundMusic();
                break;
            case "save_file":
                Logger.d("clearCache()");
                resetState();
                break;
            case "stop_sysc_index":
                if (event.getCount()==0){
                    stopPlayback();
                    Logger.d("clearCache()");
                    resetState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 合成缓冲进度回调
     */
    @Override
    public void onSynthesizeBufferProgress(int bufferPercentage) {
        // Updates the full-synthesis dialog only while it exists. When historyList shows more
        // entries finished than counted, one whole entry length is added. Otherwise the current
        // entry adds its share: total 120, completed 40, an 80-character entry at 50% gives (40 +
        // 80*50/100)/120*100 = 66.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    if (currentIndex < historyList.size()) {
                        completedCount+=voicePersons.get(currentIndex).input.length();
                        chunkIndex = (int) (completedCount * 1f/ speakerIndex * 1f* 100f);
                        currentIndex++;
                    }else {
                        chunkIndex = (int) ((completedCount + (voicePersons.get(currentIndex).input.length() * bufferPercentage / 100 )* 1f)/ speakerIndex * 1f* 100f);
                    }
                    dialog.setProgress(100,chunkIndex);
                }
            }
        });
        // In preview mode the first buffer report marks speaking and sends 102, which dismisses
        // the spinner and schedules playback. Full synthesis never reaches here because
        // playAll(WorkRecord) sets isPaused.
        if (!isSpeaking && !isPaused && !getActivity().isFinishing()) {
            isSpeaking = true;
            if (counting) {
                pageIndex++;
            }
            mHandler.sendEmptyMessage(MSG_POLLING_TO_TTS_TEXT);
        }
    }


    @Override
    public void onSynthesizeEnd(int what, String s) {

        // Runs on the UI thread. A nonzero result clears speaking and shows an error dialog whose
        // button cancels the synthesizer. A zero result marks progress 100, saves the PCM file,
        // and dismisses the progress dialog once every entry is recorded.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (what != 0) {
                        isSpeaking = false;
                        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                                .setTitle(null).setMessage("合成异常，请检查网络后或者切换其他发言人后重试！")
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onSynthesizePause();
                                        SynthesizerManage.instance(getActivity()).cancel();
                                    }
                                }).show();
                        return;
                    }
                    if (what == 0) {
                        //合成完成100
                        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 100;
                        SynthesizerManage.instance(getActivity()).savePcmFileAndDeleteSrcFile();//保存pcm文件并删除原始的pcm文件

                        if (historyList.size() == voicePersons.size()) {
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    @Override
    public void onSynthesizeFailed(String errorStr) {
        // Dismisses the progress dialog if one is shown, then fully resets the synthesizer.
        if (null != dialog) {
            dialog.dismiss();
        }
        resetSynthesizer();
    }

    @Override
    public void onSynthesizeFile(WorkRecord ttsData, int index) throws IOException {
        if (defaultValue.equals("2")) {

            historyList.add(ttsData);
            if (historyList.size() < voicePersons.size()) {//该音色还有字没合成
                WorkRecord record = new WorkRecord();

                if (historyList.size() == endIndex) {//该音色没有字了，下一个音色开始继续
                    String text;
                    if (!StringUtils.isEmpty(voicePersons.get(endIndex).input)) {
                        List<String> mStrings = new ArrayList<>();
                        text = voicePersons.get(endIndex).input;
                        Matcher matcher = LyricPatterns.bracketPauseMatcher(text);
                        while (matcher.find()) {
                            mStrings.add(matcher.group(1));
                        }
                        // 去掉末尾的 "[N秒]" 停顿标记
                        for (int i = mStrings.size() - 1; i > -1 && text.endsWith("[" + mStrings.get(i) + "秒]"); i--) {
                            text = text.substring(0, text.length() - mStrings.get(i).length() - 3);
                        }
                    } else {
                        text = "";
                    }
                    record.text = text;
                } else {//没到代表还有字没合成，下一个
                    record.text = voicePersons.get(historyList.size()).input;

                }
                record.length = record.text.length();
                record.anchorName = voicePersons.get(historyList.size()).name;

                SynthesizerManage.instance(getContext()).isMulti = true;
                SettingsStore.getInstance().setVoicePersonName(voicePersons.get(historyList.size()).name);
                SettingsStore.getInstance().setVoicePersonId(voicePersons.get(historyList.size()).id);
                if (!StringUtils.isEmpty(voicePersons.get(historyList.size()).emotion)) {
                    SettingsStore.getInstance().setIsVoiceEmotion(true);
                }
                SettingsStore.getInstance().setVoiceEmotion(voicePersons.get(historyList.size()).emotion);

                SettingsStore.getInstance().setVoiceDegree(voicePersons.get(historyList.size()).degree);
                // A storage failure only shows a toast, which ends the chain. The progress dialog
                // stays open until the user cancels it.
                if (!FileUtils.isStorageReady()) {
                    Toast.makeText(getContext(), "存储卡加载异常，请检查后重试", Toast.LENGTH_SHORT).show();
                } else if (FileUtils.getAvailableBytes(AppPaths.getRootDir()) <= 0) {
                    Toast.makeText(getContext(), "存储卡空间不足，请检查后重试", Toast.LENGTH_SHORT).show();
                } else {
                    playAll(record);
                }
            } else {
                currentTextInfo.fileTag = TimeUtils.getTimestamp();

                // The output is named from the base path, a timestamp tag and "raw.mp3". The work
                // file keeps the same tag with ".mykj".
                String outName = String.format("%s%sraw.mp3", AppPaths.getBasePath(), currentTextInfo.fileTag);
                List<File> srcList = FileUtils.listFiles(AppPaths.getFilePrefix());
                ArrayList<String> inputNames = new ArrayList<>();//输入文件路径
                for (int i = 0; i < srcList.size(); i++) {
                    // Paths are rebuilt by count, not taken from the listing, so they assume
                    // segments numbered from 0 without gaps. Example: 3 files give .0, .1 and .2.
                    inputNames.add(AppPaths.getFilePrefix() + "." + i + ".mp3");
                }

                // The segment paths and output name go to MediaFiles.downloadFiles, then that
                // output goes through MediaFiles.downloadFile to temp.mp3. The temp file is copied
                // to the ".mykj" work file and deleted, and the work path is handed to the
                // synthesizer before the settings screen opens.
                MediaFiles.downloadFiles(inputNames, outName, null);
                MediaFiles.downloadFile(outName, AppPaths.getBasePath() + "temp.mp3", null);

                FileUtils.copyFile(AppPaths.getBasePath() + "temp.mp3", AppPaths.getBasePath() + currentTextInfo.fileTag + ".mykj");
                FileUtils.delete(AppPaths.getBasePath() + "temp.mp3");
                currentTextInfo.ttsPath = AppPaths.getBasePath() + currentTextInfo.fileTag + ".mykj";
                SynthesizerManage.instance(getContext()).mTtsData = currentTextInfo;
                openSettings();


            }
        } else {
            /*
             * 跳过空字符串
             */
            if ("1".equals(defaultValue)) {
                // Preview-all mode only; mode "0" does nothing after a file. The loop bound only
                // limits the number of passes, and each pass reads the queue head again, removing
                // blank entries until one non-blank index is sent as 106.
                if (!controlQueue.QueueEmpty()) {

                    isSpeaking = false;
                    SynthesizerManage.instance(getContext()).pauseSpeaking();
                    for (int j = (int) controlQueue.QueuePeek(); j < voicePersons.size(); j++) {
                        int numk = (int) controlQueue.QueuePeek();
                        if (StringUtils.isEmpty(voicePersons.get(numk).input)) {
                            controlQueue.deQueue();
                        } else {
                            controlQueue.deQueue();
                            Message message = new Message();
                            message.obj = numk;
                            message.what = 106;
                            mHandler.sendMessage(message);
                            return;
                        }
                    }
                }
            }

        }

    }

    @Override
    public void onSynthesizeFlameEnd(int errorCode, String time) {
        // Stored for playSegment, which compares it with the segment index being played.
        this.errorCode = errorCode;
    }


    /**
     * Both play buttons and the compose button first need the storage-management permission.
     * Without it, an explanation dialog appears whose agree button requests the permission, and
     * once granted the app finishes its setup before starting. With the permission already
     * granted, that setup runs only when this is not the first run. The speed, music and
     * add-speaker buttons send 103 to stop audio first.
     */
    @OnClick({R.id.play_btn, R.id.play, R.id.m_insert_tv, R.id.m_add_anchor_ll, R.id.m_music_ll, R.id.m_speed_ll, R.id.m_compose_tv})
    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.play_btn:
            case R.id.play:
                if (!XXPermissions.isGranted(getContext(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.setTitle("使用提示");
                    dialog.setMessage("存储权限用于将合成作品存储到存储卡,保存您的作品");
                    dialog.setNegativeButton("不同意", null);
                    dialog.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XXPermissions permission = XXPermissions.with(getContext());
                            permission.permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                            permission.interceptor(new PermissionInterceptor());
                            permission.request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    MyApplication.getInstance().initAfterPermissionGranted();
                                    playAll();
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    OnPermissionCallback.super.onDenied(permissions, never);
                                    if (never) {
                                        // The first permanent denial only records a flag; later
                                        // permanent denials show the rationale screen. A denial
                                        // always ends with a toast.
                                        Boolean isDeniedStoragePermissionFirstTime = (Boolean) SharedPrefs.get(getContext(), "permanently_deny_storage_permission_first_time", Boolean.FALSE);
                                        if (isDeniedStoragePermissionFirstTime) {
                                            StoragePermissionHelper.showPermissionRationale(getContext(), "存储权限");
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
                    playAll();
                }
                break;
            case R.id.m_insert_tv://插入停顿
                // Inserts the current pause tag, which is 0.5 seconds unless the delay view has
                // moved since the keyboard opened.
                adapter.insertAtCursor(delayText);
                break;
            case R.id.m_speed_ll:
                mHandler.sendEmptyMessage(103);
                SpeedActivity.start(getActivity());//语速
                break;
            case R.id.m_music_ll:
                mHandler.sendEmptyMessage(103);
                intent.setClass(getActivity(), SeleteMusicActivity.class); //背景音乐
                startActivity(intent);
                break;
            case R.id.m_compose_tv://合成音频
                if (!XXPermissions.isGranted(getActivity(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.setTitle("使用提示");
                    dialog.setMessage("存储权限用于将合成作品存储到存储卡,保存您的作品");
                    dialog.setNegativeButton("不同意", null);
                    dialog.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XXPermissions permission = XXPermissions.with(getContext());
                            permission.permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                            permission.interceptor(new PermissionInterceptor());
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
                                            StoragePermissionHelper.showPermissionRationale(getContext(), "存储权限");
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
        // Single-entry mode: it stops other playback, resets the mode flags and the button, and
        // for non-empty text clears old PCM files and sends 105 with the row.
        SharedPrefs.put(getActivity(), "refuse_sdcard", Boolean.FALSE);
        RxBus.get().post("refresh", new BusEvent("stop_play"));
        Intent intent = new Intent(getActivity(), PlayerService.class);
        getActivity().stopService(intent);
        counting = false;
        isSpeaking = false;
        defaultValue = "0";
        updatePlayButton(false);
        if (StringUtils.isEmpty(voicePersons.get(position).input)) {
            Toast.makeText(getActivity(), "请先输入文本!", Toast.LENGTH_SHORT).show();
        } else {
            SynthesizerManage.instance(getActivity()).clearPcmFile();
            Message message = new Message();
            message.obj = position;
            message.what = 105;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void updateProgress(int percent) {
        // Values above 97 snap to 100. The pause is percent/10 to two decimals. Example: 35 gives
        // "[3.5秒]" and "停顿3.5秒"; 20 gives "[2秒]" with "停顿2.0秒"; 98 gives "[10秒]" with the fixed
        // "10秒" label.
        if (percent > 97) percent = 100;
        mProgressTv.setVisibility(View.VISIBLE);
        String p = percent + "";
        float result = CommonUtils.divide(p, "10", 2);//停顿时长
        delayText = "[" + CommonUtils.formatDecimal("#.##", result + "") + "秒]";
        if (result < 10) {
            mProgressTv.setText("停顿" + CommonUtils.formatDecimal("0.0", result + "") + "秒");
        } else {
            mProgressTv.setText("停顿" + "10秒");
        }
    }

    @Override
    public void hideProgress() {
        mProgressTv.setVisibility(View.GONE);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before initData, which reads them. The threshold is loaded and the bus
        // registered before initData, so refresh events reach this fragment once it is set up.
        View view = inflater.inflate(R.layout.fragment_multi, null);
        ButterKnife.bind(this, view);
        RemoteConfig.getInstance(getActivity()).isSVipVoicePerson();
        delayMillis = RemoteConfig.getInstance(getActivity()).getDelayMillis();
        RxBus.get().register(this);
        initData();
        return view;
    }

    /**
     * Looks up the saved music name, ignoring case, first among local songs and then online ones.
     * Failing both, the default free-track name maps to diamond.mp3 under the root directory; case
     * 102 later redirects it to the music directory. Any other unmatched or empty name clears the
     * track and sets the music flag false.
     */
    protected void loadBackgroundMusic() {
        ArrayList<MusicInfo> mFree = SongRepository.getInstance(MyApplication.getInstance()).getLocalSongs();
        ArrayList<MusicInfo> mVip = SongRepository.getInstance(MyApplication.getInstance()).getOnlineSongs();
        int size = mFree.size();
        boolean matched = false;
        String last = SettingsStore.getInstance().getBackgroundMusicName();
        if (StringUtils.isNotEmpty(last) && !"".equals(last)) {//既有背景音乐名（有默认背景音乐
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

            if (!matched && "免费音乐".equals(last)) {//默认背景音乐
                MusicInfo info = new MusicInfo();
                info.name = "免费音乐";
                info.id = "0";
                info.type = MusicInfo.Source.Raw;
                info.path = AppPaths.getRootDir()
                        + "diamond.mp3";
                currentTask = info;
                matched = true;
            }
            if (!matched) {//既有背景音乐名 无背景音乐
                currentTask = null;
                SettingsStore.getInstance().setIsBackgroundMusic(false);
            } else {
                SettingsStore.getInstance().setIsBackgroundMusic(true);
            }
        } else {//既无默认背景音乐
            currentTask = null;
            SettingsStore.getInstance().setIsBackgroundMusic(false);
        }

    }

    @Override
    public void onAnchorClick(int position) {
        // Playback and the player service are stopped before the anchor screen opens, so audio
        // does not keep playing behind it. The chosen row is kept in selectedRow.
        RxBus.get().post("refresh", new BusEvent("stop_play"));
        Intent stopIntent = new Intent(getActivity(), PlayerService.class);
        getActivity().stopService(stopIntent);

        selectedRow = position;
        anchorOpened = false;
        Intent intent = new Intent(getActivity(), AnchorActivity.class);
        intent.putExtra("from", "multi");
        startActivity(intent);
    }


    @Override
    public void onInputFocused(int position, EditText editText) {
        editText.setFocusable(true);
        adapter.notifyDataSetChanged();
        com.telnelia.cuxiaopeiyin.bl.common.CommonUtils.showKeyboard(getActivity(), editText);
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
        // Out-of-range positions are ignored. The adapter is given the same list again and
        // refreshed.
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
            // An empty queue ends preview after the trailing pause. Example: delaySeconds 2.5
            // sends 107 after 2500 ms.
            mHandler.sendEmptyMessageDelayed(107, (long) (delaySeconds * 1000));
            return;
        }
        isSpeaking = false;
        SynthesizerManage.instance(getActivity()).pauseSpeaking();
        // Example: queue [2, 3] with entry 2 blank removes 2, then removes 3 and sends 106 for it.
        // If the blank entry removed is the last row, 107 is scheduled instead.
        int i = (int) controlQueue.QueuePeek();
        for (; i < voicePersons.size(); i++) {
            int index = (int) controlQueue.QueuePeek();
            String text = voicePersons.get(index).input;
            if (!StringUtils.isBlank(text)) {
                controlQueue.deQueue();
                Message message = new Message();
                message.obj = index;
                message.what = 106;
                mHandler.sendMessage(message);
                break;

            } else {
                controlQueue.deQueue();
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
        // When the version check fails, a dialog is shown whose confirm button exits the whole
        // process.
        if (!new VersionChecker(getActivity()).isValid()) {
            ConfirmDialog.show(getActivity(), new ConfirmDialog.Listener() {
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
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button shows "pause" at the start of synthesis only in preview-all mode.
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
        // Drops every pending message and runnable, including delayed 108 and 107 and the scroll,
        // so none of them touch views after they are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus first so that no event arrives during teardown, then cancels
        // synthesis, stops the controller and the music, and pauses speech.
        RxBus.get().unregister(this);
        SynthesizerManage.instance(getActivity()).cancel();
        callback.stopAll();
        if (musicPlayer != null) {
            musicPlayer.cancel();
        }
        stopSpeaking(false);
        if (isPlaying) {
            WorkRecord data = SynthesizerManage.instance(getActivity()).mTtsData;
            if (data != null) {
                if (StringUtils.isNotEmpty(data.filePath1)) {
                    File file = new File(data.filePath1);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (StringUtils.isNotEmpty(data.filePath2)) {
                    File file = new File(data.filePath2);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (StringUtils.isNotEmpty(data.filePath3)) {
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
        // Delegates to the interface's default implementation without adding anything.
        BaseSynthesizer.SynthesizerManageListener.super.onSynthesizeCombine(progress);
    }

    @Override
    public void onSynthesizeEnd2() {

    }
}
