/*
 * A text-to-speech preview and synthesis screen: a main-thread Handler turns numbered messages
 * into UI and playback steps, and the delay markers parsed from the lyric drive both the preview
 * and the settings screen. Message 102 starts a preview by hiding the loading dialog, playing
 * background music and scheduling 104 after the leading delay; 104 plays the first speech segment;
 * 103 stops everything; 105 finishes a preview; 106 shows a loading dialog; 107 advances a timed
 * progress bar. The flags isPaused, isCancelled and isAudioPlaying are shared between these
 * handlers. parseDelayMarkers must run on currentTask before openSettings, which passes the
 * resulting startSeconds and delaySeconds on as the "start" and "end" extras.
 *
 * Drives text-to-speech from an edit box through the shared SynthesizerManage singleton.
 * startSpeaking stops any other playback, checks charge state, storage and input, and chooses
 * sync-only mode. It then either synthesizes at once or, for long text, asks for a coin payment
 * first. resetSynthesizer and stopSpeaking clear the singleton's state and drop pending handler
 * messages. pauseForDelay schedules message 105 after delaySeconds, and listenKeyboardLayout swaps
 * the TTS and delay panels as the soft keyboard opens and closes.
 *
 * Drives a text-to-speech screen. The typed text is checked and passed to a synthesizer on a
 * background thread, which writes numbered mp3 segments that are played in order as they become
 * ready. anchorId tracks the segment being played and bufferCount the segments written. Playback
 * moves on only while the next file exists and bufferCount is ahead of anchorId, and it reports
 * the end through uiHandler once synthesis progress reaches 100. Editing the text resets the
 * synthesizer, trims the input to the length limit and refreshes the counter, while coin,
 * membership and permission prompts lead to the charge, login or settings screens.
 *
 * Prepares and starts text-to-speech synthesis from a fragment. checkBalanceAndSynthesize stamps
 * the current task with the configured anchor and, for long uncached text, checks VIP status and
 * coin balance before parsing delay markers and calling startSynthesis. updateAnchorList keeps a
 * most-recent-first list of at most three anchors in SettingsStore and resets the synthesizer's buffer
 * state. State is shared through the SettingsStore, AnchorManager and SynthesizerManage singletons,
 * and the helper methods that touch the UI post that work to the activity's UI thread.
 *
 * Runs a text-to-speech screen: it binds a text box, an anchor grid, a play button and a delay
 * view, and drives the shared SynthesizerManage singleton together with a local AudioPlayer. A
 * play click first stops the background PlayerService and any other playback. It then either
 * cancels the current playback or starts synthesis of the entered text. Members whose quota is
 * unavailable go through a confirmation dialog that shortens the text first. stopSynthesis reads
 * the singleton's buffer progress and its isWorking, isOver and isComplete flags to choose between
 * saving the PCM output, dropping a partial segment and moving on, or starting the next segment.
 *
 * Hosts the single-text speech synthesis screen: it lets the user pick an anchor voice from a
 * list, starts synthesis of the current record through the shared SynthesizerManage singleton, and
 * reacts to app-wide "refresh" bus events by resetting or restoring synthesis state. Global
 * choices such as voice, anchor and progress live in the SettingsStore singleton, while buffer
 * progress, working flags and PCM files live on SynthesizerManage, so most handlers change both
 * together. The fragment registers itself as the synthesizer listener before each start, and the
 * buffer-progress and combine callbacks then drive the progress and loading dialogs.
 *
 * Fragment that drives text-to-speech: it plays synthesized audio segments in order as the
 * synthesizer reports them, reacts to synthesis end or failure with dialogs and a reset, and
 * handles button clicks. Those clicks edit the text, open related screens, or start synthesis or
 * playback once login, membership and storage-permission checks pass. The callbacks share the
 * flags isCancelled and isAudioPlaying and the counters anchorId and bufferCount. Segment
 * callbacks feed onSynthesizeFlameEnd, which starts the next file only while no playback is
 * running; onSynthesizePlaying marks playback as started and posts message 102 once.
 *
 * A text-to-speech screen that reacts to synthesizer callbacks, shows the chosen pause length, and
 * works out which background music track is selected. selectCurrentMusic resolves the saved track
 * name against the local songs, then the online songs, then a bundled fallback. It records whether
 * anything was found in SettingsStore and may re-normalize the raw audio file. onCreateView binds the
 * views and registers with RxBus, onPause saves the typed text, and onDestroy cancels synthesis,
 * unregisters and deletes the current result's audio files.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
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
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.charge.ChargeManager;
import com.telnelia.cuxiaopeiyin.api.member.MemberManager;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.audio.ffmpeg.AudioCommands;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastHost;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.core.music.SongRepository;
import com.telnelia.cuxiaopeiyin.dialog.ChargeCoinDialog;
import com.telnelia.cuxiaopeiyin.dialog.ChargeDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.text.TextConverter;
import com.telnelia.cuxiaopeiyin.ui.adapter.UseAnchorAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.PolyphonicActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.RecordSamplesActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SeleteMusicActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SingleSyncActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SpeedActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AddGroupActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.widget.DelayTimeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The listener interfaces let the synthesizer, the player, the delay view and the config source
 * call back into this fragment; the fields below are the state those callbacks and the click
 * handlers share.
 * <p>
 * One object receives synthesizer, player, delay-view and media callbacks, so all of them read and
 * write the same fields below.
 */
public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, AudioPlayer.Listener, DelayTimeView.DelayListener, ToastHost {


    @BindView(R.id.layout_root)
    LinearLayout mRoot;
    @BindView(R.id.layout_tts_panel)
    LinearLayout mTTSPanel;
    /**
     * Source text: sent as the "input" extra to other screens, changed by the insert button and
     * emptied by the delete confirmation.
     */
    @BindView(R.id.et_text)
    EditText mEditText;
    @BindView(R.id.layout_size)
    TextView mSizeTv;
    @BindView(R.id.id_anchor_gv)
    GridView mAnchorGv;
    @BindView(R.id.layout_speed)
    LinearLayout mSpeedLl;
    @BindView(R.id.tv_tts_speed)
    TextView mSpeedTv;
    @BindView(R.id.tv_txt)
    TextView mTxtTv;
    @BindView(R.id.tv_music_name)
    TextView mMusicNameTv;
    @BindView(R.id.tv_progress)
    TextView mProgressTv;
    @BindView(R.id.tv_play)
    TextView mPlayTv;
    @BindView(R.id.layout_delay)
    RelativeLayout delayLayout;
    @BindView(R.id.delay_view)
    DelayTimeView delayView;
    @BindView(R.id.delayPanel)
    LinearLayout mDelayPanel;
    /**
     * When non-null, dismissed as soon as a segment with data starts playing.
     * <p>
     * Hidden on playing, success or error end; the failure path calls dismiss instead.
     */
    LoadingDialog2 loadingDialog;
    /**
     * Counts the 107 ticks so far and is compared against chunkLength to decide when the timed
     * progress stops.
     */
    int segmentIndex;
    /**
     * Upper bound that the timed progress is scaled to, as a percentage of the dialog's range of
     * 100.
     */
    int maxProgress;
    /**
     * Null-checked before every use because it may never have been created when a callback
     * arrives.
     */
    private LoadingDialog progressDialog;//合成加载对话框
    private AudioPlayer player;
    private boolean isPaused;
    private MusicInfo currentMusic;
    private TextWatcher textWatcher;
    private boolean isPlaying;
    /**
     * Cleared at the start of every prepareSynthesis call.
     * <p>
     * Read on the UI thread in onSynthesizeBufferProgress: while true the progress dialog is
     * updated, and when false any buffer callback dismisses it.
     * <p>
     * Only the music button sets this here; once true it stops further segment playback and makes
     * a successful end call openSettings.
     */
    private boolean isCancelled = false;
    /**
     * When true, the next play click cancels playback instead of starting synthesis.
     * <p>
     * Guard so only one playback start is posted; cleared again on an error end so a later
     * onSynthesizePlaying can start playback.
     */
    private boolean isAudioPlaying = false;
    /**
     * Becomes true once the payment dialog has been shown, and stays true even if it is cancelled;
     * later long-text requests then skip the dialog and go straight to the balance check.
     * <p>
     * Set when the first over-length payment reminder is shown; after that, VIP users with long
     * text skip the reminder and go straight to the balance check.
     */
    private boolean isBusy = false;
    /**
     * Task being prepared; checkBalanceAndSynthesize writes its anchorId first, so it must be
     * non-null when that method runs.
     * <p>
     * Created and registered with MemberManager in initViews; its text and length are overwritten
     * before every startSynthesis, so it must exist before the first play click.
     * <p>
     * Must be non-null before startSynthesis runs, since its text length is read there without a
     * check.
     * <p>
     * Passed as the "data" extra to SingleSyncActivity and may still be null at that point.
     */
    private WorkRecord currentTask = null;
    /**
     * Holds the last known keyboard state so the close branch runs once per transition; the
     * listener's local variable of the same name shadows it.
     */
    private boolean isKeyboardShown = false;
    /**
     * Uses the same "[seconds秒]" form that parseDelayMarkers recognises at the ends of the lyric.
     * <p>
     * Marker text inserted at the cursor by the insert button.
     * <p>
     * Bracketed pause marker rebuilt by updateProgress; its starting value matches current 5.
     */
    String delayText = "[0.5秒]";
    /**
     * Upper bound on input characters, enforced by the text watcher and shown in the counter as
     * "n/5000".
     * <p>
     * Shown as the denominator of the character counter, so the counter starts as "0/5000".
     */
    private int maxTextLength = 5000;
    /**
     * Texts at or under this many characters synthesize with no coin check; the payment dialog also
     * shows this value twice.
     * <p>
     * Character count above which a non-empty, uncached task needs payment; it also fills both
     * placeholders of the payment reminder text.
     */
    private int defaultMaxLength = 5000;
    UseAnchorAdapter anchorAdapter;
    //主播相关属性，主播列表只保存最近使用的三个
    List<AnchorDetail.AnchorBean> anchorList = new ArrayList<>();
    /**
     * Compared with the current input on every edit; while it is null, empty or different, each
     * change resets the synthesizer.
     * <p>
     * Compared with the editor text in the "vip" event; when they match and it is non-empty, the
     * synthesizer is left as is.
     */
    private String lastInputText = null;

    /**
     * Leading and trailing pause totals in seconds, filled by parseDelayMarkers from the markers
     * at the start and end of the lyric.
     * <p>
     * Converted to milliseconds in pauseForDelay, so 0.5 gives a 500 ms delay.
     */
    float startSeconds;
    float delaySeconds;

    /**
     * Index of the segment currently being played; it only moves forward, one step per advance in
     * playAudioSegment.
     * <p>
     * anchorId is the number of the last segment handed to playback; bufferCount is the latest
     * finished segment reported by the synthesizer.
     */
    private int anchorId = 0;
    private int currentIndex = 0;
    /**
     * Count of segments buffered so far; playback may advance to anchorId + 1 only while this is
     * greater than anchorId.
     * <p>
     * Index passed to getAudioFilePath to find the segment file that stopSynthesis deletes when
     * synthesis is cut off before completion.
     */
    private int bufferCount = 0;
    /**
     * Number of 107 ticks before the timed progress stops; at one tick every 2 seconds, 20 ticks
     * span about 40 seconds.
     * <p>
     * The 20 here is only an initial value; startSynthesis replaces it with a value computed from
     * the text length.
     */
    private int chunkLength = 20;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * fragment, so every case below runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102:
                    isPaused = false;
                    isCancelled = false;
                    isAudioPlaying = true;
                    // The cast applies after the multiply, so the fraction is kept: 1.5 seconds
                    // becomes a 1500 ms delay and 0.5 seconds becomes 500 ms.
                    uiHandler.sendEmptyMessageDelayed(104, (long) (startSeconds * 1000L));
                    mPlayTv.setText(R.string.click_pause);
                    if (loadingDialog != null) {
                        loadingDialog.hide();
                        mRoot.setKeepScreenOn(false);
                    }
                    if (currentMusic != null && currentMusic.path != null) {
                        if (player == null) {
                            player = new AudioPlayer();
                        }
                        // A "diamond.wav" URL is rewritten to diamond.mp3 in the StoragePaths
                        // directory before the existence check.
                        if (currentMusic.path.contains("diamond.wav")) {
                            currentMusic.path = AppPaths.getMusicDir() + "diamond.mp3";
                        }
                        // When the file is absent, the preview goes on with speech only and no
                        // background music.
                        if (FileUtils.exists(currentMusic.path)) {
                            player.play(currentMusic.path);
                        }
                    }
                    break;
                case 103: {
                    // Audio is released and the player stopped only when a preview is playing; the
                    // delay pause and the flag reset run in every case.
                    if (isAudioPlaying) {
                        MediaPlayerUtils.release();
                        if (player != null) {
                            player.stop();
                        }
                    }
                    pauseForDelay(false);
                    isAudioPlaying = false;
                    break;
                }
                case 104:
                    // Resetting anchorId restarts the preview from the first segment's audio file.
                    anchorId = 0;
                    playAudioSegment(getAudioFilePath(anchorId));
                    break;

                case 105: {
                    // The player is dropped only when it is still playing, so the next 102 creates
                    // a new one; a player that already stopped is kept.
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        player = null;
                    }

                    // msg.obj must be a Boolean, because unboxing a null throws; true marks a
                    // preview that ran to its end, and the prompt is skipped when the user
                    // cancelled.
                    boolean auto = (Boolean) msg.obj;
                    isAudioPlaying = false;
                    if (!isCancelled && auto) {
                        ConfirmDialog.show(getHostActivity(), "试听完成，请点击'立即合成'。");
                    }
                    if (mPlayTv != null) {
                        mPlayTv.setText(R.string.click_play);
                        mPlayTv.invalidate();
                    }
                    break;
                }

                case 106:
                    String text = (String) msg.obj;
                    // The dialog is created once and then reused, so the text of the first 106
                    // message stays even when later messages carry different text.
                    if (loadingDialog == null && getHostActivity() != null) {
                        loadingDialog = new LoadingDialog2(getHostActivity(), text);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setCancelListener(new LoadingDialog2.CancelListener() {
                            @Override
                            public boolean onCancelRequest() {
                                return false;
                            }
                        });
                    }
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    break;


                case 107: {
                    // The pre-increment means ticks 1 to 20 update the bar; the 21st tick removes
                    // any pending 107 and stops rescheduling.
                    if (++segmentIndex > chunkLength) {
                        uiHandler.removeMessages(107);
                    } else {
                        if (progressDialog != null) {
                            // Multiplying before dividing keeps integer precision: maxProgress 100
                            // with segmentIndex 10 of 20 gives 50. The result is capped at 99, so
                            // the timer alone never shows the bar as full.
                            int p = maxProgress * segmentIndex / chunkLength;
                            if (p < 100) {
                                progressDialog.setProgress(100, p);
                            } else {
                                progressDialog.setProgress(100, 99);
                            }
                        }
                        uiHandler.sendEmptyMessageDelayed(107, 2000L);
                    }

                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Both callbacks clear the shared manager's buffer progress and working flag; only onCancel
     * also stops the synthesis in progress.
     */
    ConfirmDialog.Listener synthListener = new ConfirmDialog.Listener() {
        @Override
        public void onCancel() {
            SynthesizerManage.instance(getHostActivity()).cancel();
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
        }

        @Override
        public void onConfirm() {
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
        }
    };


    /**
     * Prefers the manager's finished data and falls back to currentTask. The settings screen opens
     * only when a URL exists; otherwise the user is told to synthesise again and speaking stops.
     */
    private void openSettings() {
        isPlaying = false;

        WorkRecord songInfo = SynthesizerManage.instance(getHostActivity()).mTtsData;
        if (songInfo == null) {
            songInfo = currentTask;
        }
        if (songInfo != null) {
            songInfo.shareUrl = SettingsStore.getInstance().getPrefixShareUrl();
        }
        resetSynthesizer();
        if (songInfo != null && songInfo.url != null) {
            Intent intent = new Intent();
            intent.setClass(getHostActivity(), TTsSettingsActivity2.class);
            intent.putExtra("key_tts_data", songInfo);
            intent.putExtra("start", startSeconds);
            intent.putExtra("end", delaySeconds);
            startActivity(intent);
        } else {
            ToastUtils.show(getAppContext(), "合成异常，请重新合成!");
            Logger.d("clearCache()");
            stopSpeaking();
        }
    }


    /**
     * Strips leading and trailing pause markers such as "[0.5秒]" from the lyric
     * and adds up their durations as start and end delays.
     */
    private void parseDelayMarkers() {
        // Keeps the editor text as it stood when the markers were parsed.
        lastInputText = mEditText.getText().toString();
        List<String> list = new ArrayList<String>();
        // Needs currentTask and its lyric to be non-null. Each marker's group 1 must hold exactly
        // the text between "[" and "秒]", because the marker is rebuilt from it and parsed with
        // Float.parseFloat, which throws on non-numeric text.
        Matcher matcher = LyricPatterns.bracketPauseMatcher(currentTask.text);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        String content = currentTask.text;
        startSeconds = 0;
        delaySeconds = 0;
        // Markers are tried in order of appearance and the loop stops at the first one not at the
        // front. For "[0.5秒][1秒]你好[2秒]" the list is 0.5, 1, 2; the first two are stripped,
        // startSeconds becomes 1.5 and "你好[2秒]" remains.
        for (int i = 0; i < list.size(); i++) {
            String str = "[" + list.get(i) + "秒]";
            if (content.startsWith(str)) {
                content = content.substring(str.length());
                startSeconds += Float.parseFloat(list.get(i));
            } else {
                break;
            }
        }
        // Walks the list backwards against the end of the remaining text; in the example "[2秒]" is
        // stripped, giving delaySeconds 2, then "[1秒]" no longer ends the text, so the lyric
        // becomes "你好".
        for (int i = list.size() - 1; i > -1; i--) {
            String str = "[" + list.get(i) + "秒]";
            if (content.endsWith(str)) {
                content = content.substring(0, content.length() - str.length());
                delaySeconds += Float.parseFloat(list.get(i));

            } else {
                break;
            }
        }
        currentTask.text = content;
    }


    /**
     * Passes any converter exception on to the caller.
     */
    private int convertText(String s) throws Exception {
        return TextConverter.convert(getAppContext(), s);
    }


    private void restoreCachedText() {
        // Fills the editor from the text saved under the "cache" key, leaving it unchanged when
        // nothing is saved.
        String content = (String) SharedPrefs.get(getHostActivity(), "cache", "");
        if (StringUtils.isNotEmpty(content)) {
            mEditText.setText(content);
        }
        // Places the cursor after the last character so typing continues at the end of the
        // restored text.
        int i = mEditText.getText().toString().length();
        if (i < 0) {
            i = 0;
        }
        mEditText.setSelection(i);
    }


    /**
     * The limit comes from the VIP or the standard config value, and the label reads as used over
     * allowed, for example "120/5000".
     */
    private void updateSizeLabel() {
        if (UserInfo.getInstance(getAppContext()).isVip()) {
            maxTextLength = RemoteConfig.getInstance(getAppContext()).getVipMaxTextSize();
        } else {
            maxTextLength = RemoteConfig.getInstance(getAppContext()).getMaxTextLength();
        }
        if (mSizeTv != null) {
            mSizeTv.setText(mEditText.getText().length() + "/" + maxTextLength);
        }
    }

  /**
   * 开始说话
   */
  private void startSpeaking() {
    // Only logged-in users are checked; if charging is not allowed they see the charge dialog and
    // nothing else runs.
    if (UserInfo.getInstance().isLoggedIn() && !ChargeManager.isChargeEnabled(getContext()).isChargeAllowed()) {
      new ChargeDialog(getContext()).show();
      return;
    }

    // Ends current playback, both through the bus event and by stopping PlayerService, before a
    // new synthesis starts.
    RxBus.get().post("refresh", new BusEvent("stop_play"));
    Intent intent = new Intent(getActivity(), PlayerService.class);
    getActivity().stopService(intent);

    SharedPrefs.put(getActivity(), "loop_index", -1);

    // currentTask is filled before the storage and empty-text checks, so a rejected request still
    // overwrites its text and length; "  你好 " becomes "你好" with length 2.
    currentTask.text = mEditText.getText().toString().trim();
    currentTask.length = currentTask.text.length();
    currentTask.anchorId = SettingsStore.getInstance().getPrefixShareUrl();

    // Drops queued messages 105 and 104, which includes a delayed resume posted by pauseForDelay,
    // so they do not fire into the new task.
    uiHandler.removeMessages(105);
    uiHandler.removeMessages(104);

    if (!FileUtils.isStorageReady()) {
      ToastUtils.show(getActivity(), "存储卡加载异常，请检查后重试");
      return;
    }

    if (FileUtils.getAvailableBytes(AppPaths.getRootDir()) <= 0L) {
      ToastUtils.show(getActivity(), "存储卡空间不足，请检查后重试");
      return;
    }

    if (!StringUtils.isNotEmpty(mEditText.getText().toString().trim())) {
      ToastUtils.show(getActivity(), "请输入内容");
      return;
    }

    // Sync-only is chosen when there are no saved records and the text is shorter than the
    // configured sync size; with a size of 200 and no records, 150 characters gives true. On
    // IOException the flag keeps its previous value.
    try {
      // 没有已合成的记录且文本较短时只做同步合成
      if (FileUtils.listFiles(AppPaths.getTempDir()).size() == 0
          && currentTask.text.length() < RemoteConfig.getInstance(getContext()).getSyncTextSize()) {
        SynthesizerManage.instance(getActivity()).isOnlySync = true;
      } else {
        SynthesizerManage.instance(getActivity()).isOnlySync = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Pending or stopped tasks, or texts of at most defaultMaxLength characters, skip pricing;
    // 5000 characters goes straight through, while 5001 is priced.
    if (currentTask.enabled || currentTask.length <= defaultMaxLength || currentTask.isCached) {
      parseDelayMarkers();
      stopSynthesis();
    } else {
      // coins[0] is the amount compared against the account balance below.
      int[] coins = AnchorManager.instance().getAnchorPriceById(currentTask.anchorId, currentTask.length);

      // A repeat request after the dialog has been shown checks the balance directly; if there is
      // no price, nothing happens.
      if (isBusy) {
        if (coins != null) {
          int balance = coins[0];
          // 金币不够
          if (CoinAccount.getInstance(getActivity()).getCoinCount() < balance) {
            showVipLimitDialog(balance);
          } else {
            parseDelayMarkers();
            stopSynthesis();
          }
        }
        return;
      }

      // Window size and content are set after show(), and the dialog fills the full screen size.
      final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).create();
      dialog.show();
      isBusy = true;

      Window window = dialog.getWindow();
      int[] screenDimens = DisplayUtils.getScreenSize(getActivity());

      WindowManager.LayoutParams lp = window.getAttributes();
      lp.gravity = Gravity.CENTER;
      lp.width = screenDimens[0];
      lp.height = screenDimens[1];
      window.setAttributes(lp);
      window.setContentView(R.layout.dialog_pay);

      ((TextView) window.findViewById(R.id.hint))
          .setText(String.format(getString(R.string.pay_coins_total), coins[0]));
      ((TextView) window.findViewById(R.id.content))
          .setText(String.format(getString(R.string.payment_remind), defaultMaxLength, defaultMaxLength));

      window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      // The balance is read again at click time, so it reflects any change made while the dialog
      // was open.
      window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          if (coins != null) {
            int balance = coins[0];
            // 金币不够
            if (CoinAccount.getInstance(getActivity()).getCoinCount() < balance) {
              showVipLimitDialog(balance);
            } else {
              parseDelayMarkers();
              stopSynthesis();
            }
          }
        }
      });
    }
  }

  /**
   * Stops all app playback, and pauses speaking and posts message 103 only while audio is playing.
   * Clears the singleton's progress, flags and task id before cancel(), then empties the record
   * cache and the speech frames, so the next text is synthesized anew, and records the raw PCM path.
   */
  private void resetSynthesizer() {
    MyApplication.getInstance().stopAllPlayback();
    if (isAudioPlaying) {
      uiHandler.sendEmptyMessage(103);
      SynthesizerManage.instance(getContext()).pauseSpeaking();
    }

    SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
    SynthesizerManage.instance(getActivity()).isWorking = false;
    SynthesizerManage.instance(getActivity()).isOnlySync = false;
    SynthesizerManage.instance(getActivity()).mTaskId = "";

    SynthesizerManage.instance(getActivity()).cancel();
    bufferCount = 0;

    FileUtils.deleteDir(AppPaths.getTempDir());
    SynthesizerManage.instance(getActivity()).clearPcmFile();
    FileUtils.deleteRawPcm(SynthesizerManage.instance(getActivity()).getRawPcmFilePath());
  }

  private void openAddGroup(View view) {
    Intent intent = new Intent();
    intent.setClass(getContext(), AddGroupActivity.class);
    startActivity(intent);
  }

  /**
   * Removes messages 102 to 104 but not 105, so a resume already queued by pauseForDelay can still
   * arrive.
   */
  private void stopSpeaking() {
    SynthesizerManage.instance(getActivity()).cancel();

    uiHandler.removeMessages(102);
    uiHandler.removeMessages(103);
    uiHandler.removeMessages(104);

    isAudioPlaying = false;
    MediaPlayerUtils.release();
    resetPlayButton();
  }

  /**
   * Speaking is always paused; the resume message, carrying pause as its obj, is posted only when
   * player is non-null.
   */
  private void pauseForDelay(boolean pause) {
    SynthesizerManage.instance(getActivity()).pauseSpeaking();
    if (player != null) {
      Message playMsg = new Message();
      playMsg.obj = pause;
      playMsg.what = 105;
      uiHandler.sendMessageDelayed(playMsg, (long) (delaySeconds * 1000));
    }
  }

  private void listenKeyboardLayout() {
    mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }

        /*
         * 1.获取主窗体的布局
         * 2.获取主窗体在屏幕中显示区域的高度(显示区域的高度=总显示高度-键盘高度)
         */
        View rootView = getActivity().getWindow().getDecorView();
        // Compares the decor view height with the bottom of the visible frame; for example, 2000
        // against 1200 gives a difference of 800 px, which is at least 50 dp, so the keyboard
        // counts as shown.
        int usableHeightSansKeyboard = rootView.getHeight();
        Rect rect = new Rect();
        // 获取主窗体在屏幕中的可视区域
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // 获取可视区域的高度
        int rectHight = rect.bottom;
        // 总高度与可视区域高度差不小于50dp判定为软键盘显示
        int heightDifference = usableHeightSansKeyboard - rectHight;

        // Equal heights, or a gap under 50 dp, count as no keyboard.
        boolean isKeyboardShown = !(usableHeightSansKeyboard == rectHight
            || heightDifference < DisplayUtils.dp2px(50.0F));

        // While the keyboard is open, every layout pass posts keyboard_open again; closing acts
        // only on the transition from the open state and resets delayText to its default.
        if (isKeyboardShown) {
          TTSFragment2.this.isKeyboardShown = true;
          mTTSPanel.setVisibility(View.GONE);
          mDelayPanel.setVisibility(View.VISIBLE);
          RxBus.get().post("refresh", new BusEvent("keyboard_open"));
        } else {
          if (TTSFragment2.this.isKeyboardShown) {
            delayText = "[0.5秒]";
            TTSFragment2.this.isKeyboardShown = false;
            mTTSPanel.setVisibility(View.VISIBLE);
            mDelayPanel.setVisibility(View.GONE);
            RxBus.get().post("refresh", new BusEvent("keyboard_close"));

          }
        }
      }
    });
  }


    private void requestStoragePermission() {
        // Requests MANAGE_EXTERNAL_STORAGE through XXPermissions, passing the request through
        // PermissionInterceptor.
        XXPermissions permissionRequest = XXPermissions.with(getHostActivity());//权限获取
        // Asks for all-files access through XXPermissions, with PermissionInterceptor placed in
        // front of the system request.
        permissionRequest.permission("android.permission.MANAGE_EXTERNAL_STORAGE");
        permissionRequest.interceptor(new PermissionInterceptor());
        permissionRequest.request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
                // A grant leads to MyApplication.initAfterPermissionGranted.
                MyApplication.getInstance().initAfterPermissionGranted();
            }

            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                // Delegates to the interface default first, then adds the handling below.
                OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                // On the first permanent denial a flag is only stored; later permanent
                // denials also show the AppUtils toast, and the toast below follows every
                // denial.
                if (doNotAskAgain) {
                    // A stored flag separates the first permanent denial, which only records the
                    // flag, from later ones, which also show the storage toast.
                    boolean isFirst = (Boolean) SharedPrefs.get(getHostActivity(), "permanently_deny_storage_permission_first_time", Boolean.FALSE);
                    if (isFirst){
                        StoragePermissionHelper.showPermissionRationale(getHostActivity(),"存储权限");
                    } else {
                        SharedPrefs.put(getHostActivity(), "permanently_deny_storage_permission_first_time", Boolean.TRUE);
                    }
                }
                // Shown on every denial, whether or not it is permanent.
                ToastUtils.show(getHostActivity(), "您拒绝了文件存储权限，请设置中手动打开");
            }
        });
    }

    /**
     * Explains why storage access is needed, then asks for it once the user agrees.
     */
    private void showPermissionRationale() {
        StoragePermissionHelper.showAgreementDialog(getHostActivity(), "存储权限用于将合成作品存储到存储卡,保存您的作品", new AgreementListener() {
            @Override
            public void onAgree() {
                requestStoragePermission();
            }
        });
    }

    private String getSpeedText() {
        String speedText;
        // Parses the stored speed string, so a non-numeric value throws NumberFormatException
        // here.
        int speed = Integer.parseInt(SettingsStore.getInstance().getVoiceSpeed());
        // The value 50 uses the default label; the formula below would give 0.6 + 50/125 = 1.00X
        // for it anyway.
        if (50 == speed) {
            speedText = getString(R.string.read_speed);
        } else {
            DecimalFormat fmt = new DecimalFormat("0.00");
            float speed2 = (float) speed;
            // Maps the setting linearly to a multiplier, e.g. 100 gives 0.6 + 0.8 = "1.40X" and 0
            // gives "0.60X".
            speedText = fmt.format(0.6f + (speed2 / 125.0f)) + "X";
        }
        return speedText;
    }

    private void prepareSynthesis() {
        // The loading dialog is shown on the calling thread before the work moves to a background
        // thread.
        showLoading(getHostActivity());
        isCancelled = false;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // TTS开始启动之前，验证文本内容是否通过
                        if (convertText(mEditText.getText().toString()) == 0) {
                            uiHandler.sendEmptyMessage(106);

                            // 如果当前不是完成语音合成，则删除上一次最后一个缓存文件
                            if (!SynthesizerManage.instance(getHostActivity()).isComplete) {
                                // Removes the segment just past the last buffered one, so a
                                // partial file from an unfinished run is not later taken as ready.
                                FileUtils.delete(getAudioFilePath(bufferCount + 1));
                            }
                            startSynthesis(true);
                        } else {
                            // Dialogs must be shown on the UI thread, so the rejection prompt is
                            // posted back to it; both callbacks do nothing.
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog.show(getHostActivity(), new ConfirmDialog.Listener() {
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
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.hide();
                                }
                                mRoot.setKeepScreenOn(false);
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the screen on and shows the loading dialog (message 106) until the first segment
     * plays.
     */
    private void showLoading(Activity activity) {
        if (activity == null) {
            return;
        }
        mRoot.setKeepScreenOn(true);
        Message message = new Message();
        message.what = 106;
        message.obj = "正在合成...";
        uiHandler.sendMessage(message);
    }

    private String getAudioFilePath(int bufferCount) {
        // Builds a hidden-style name from the segment index, e.g. index 3 gives the audio
        // directory followed by ".3.mp3"; writer and player must use the same scheme.
        return AppPaths.getFilePrefix() + "." + bufferCount + ".mp3";
    }

    private void showVipLimitDialog(int coin) {
        // Does nothing when the balance already covers the cost.
        if (CoinAccount.getInstance(getHostActivity()).getCoinCount() < coin) {
            if (UserInfo.getInstance().isVip()) {
                // 币不足
                ChargeCoinDialog dialog = new ChargeCoinDialog(getHostActivity());
                dialog.setType(ChargeCoinDialog.TYPE_CHARGE);
                dialog.setCoinCost(coin);
                dialog.show();
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(getHostActivity(), "温馨提示", "请登陆且开通会员后使用", "确定", "取消");
                confirmDialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        // Membership is checked again at click time, so a user who became a member
                        // while the dialog was open goes to the charge screen instead of login.
                        if (UserInfo.getInstance().isVip()) {
                            Intent intent = new Intent(getHostActivity(), ChargeActivity.class);
                            intent.putExtra("index", 0);
                            getHostActivity().startActivity(intent);
                        } else {
                            CommonUtils.startLogin(getHostActivity());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                confirmDialog.show();
            }
        }
    }

    private void addTextWatcher() {
        // The null check keeps a second call from attaching a duplicate watcher.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String input = mEditText.getText().toString();
                    if (TextUtils.isEmpty(lastInputText) || !lastInputText.equals(input)) {
                        Logger.d("clearCache()");
                        // Any real change to the text makes the buffered audio stale, so the
                        // synthesizer is reset.
                        resetSynthesizer();
                    }
                    if (input.length() > maxTextLength) {
                        input = input.substring(0, maxTextLength);
                        // setText fires this callback again with exactly maxTextLength characters,
                        // so the nested call does not truncate a second time.
                        mEditText.setText(input);
                        ConfirmDialog.show(getHostActivity(), null, "最多支持" + maxTextLength + "字，您输入的字数超过最大字数，已经为您截断");
                    }
                    // Updates the counter, e.g. "120/5000".
                    mSizeTv.setText(input.length() + "/" + maxTextLength);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            mEditText.addTextChangedListener(textWatcher);
        }
    }

    private void restoreCachedText2() {
        // Restores text saved under the "cache" key; an invalid value leaves the field unchanged.
        String text = (String) SharedPrefs.get(getHostActivity(), "cache", "");
        if (StringUtils.isNotEmpty(text)) {
            mEditText.setText(text);
        }
        int position = mEditText.getText().toString().length();
        if (position < 0) {
            position = 0;
        }
        // Places the cursor at the end of the restored text.
        mEditText.setSelection(position);
    }

    private void playAudioSegment(String url) {
        long length = FileUtils.getFileSize(getHostActivity(), url);
        // A zero-length file is a segment that has no data yet or is being skipped, so playback
        // tries to move on without playing it.
        if (length == 0) {
            //长度为0，播放校验
            String nextAudioUrl = getAudioFilePath(anchorId + 1);
            if (FileUtils.exists(nextAudioUrl) && bufferCount > anchorId) {
                //当前播放的片段下一个文件缓存完成，并且当前缓存段落总数大于锚点段落Id
                if ((anchorId - 1) % BaseSynthesizer.continueSize == 0) {
                    SynthesizerManage.instance(getHostActivity()).continueSycn();
                }
                anchorId++;
                url = getAudioFilePath(anchorId);
                // Recurses to the next segment; a run of empty files is skipped one call per file.
                playAudioSegment(url);
            } else {
                // End is reported only when synthesis is at 100 and the last buffered segment has
                // been reached; otherwise nothing is done here and playback stalls on this
                // segment.
                if (SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress == 100 && bufferCount == anchorId) {
                    //和校验：
                    //1，合成是否完成
                    //2，当前播放片段是总体的最后一个片段
                    Message message = new Message();
                    message.obj = true;
                    message.what = 105;
                    uiHandler.sendMessage(message);
                }
            }
        } else {
//            播放开始
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                // Keep-screen-on is cleared only when a loading dialog exists.
                mRoot.setKeepScreenOn(false);
            }
            MediaPlayerUtils.play(url, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Set only once the player is prepared, not when playback is requested.
                    isAudioPlaying = true;
                    mp.start();
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    String nextAudioUrl = getAudioFilePath(anchorId + 1);
                    // Uses the same advance rule as the zero-length branch.
                    if (FileUtils.exists(nextAudioUrl) && bufferCount > anchorId) {
                        //当前播放的片段下一个文件缓存完成，并且当前缓存段落总数大于锚点段落Id
                        if ((anchorId - 1) % BaseSynthesizer.continueSize == 0) {
                            SynthesizerManage.instance(getHostActivity()).continueSycn();
                        }
                        anchorId++;
                        nextAudioUrl = getAudioFilePath(anchorId);
                        playAudioSegment(nextAudioUrl);
                    } else {
                        if (SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress == 100 && bufferCount == anchorId) {
                            //和校验：
                            //1，合成是否完成
                            //2，当前播放片段是总体的最后一个片段
//                            播放结束
                            Message message = new Message();
                            message.obj = true;
                            message.what = 105;
                            uiHandler.sendMessage(message);
                        } else {
                            //播放未完
                            isAudioPlaying = false;
                            // Playback has caught up with synthesis, so a synthesis paused for it
                            // resumes.
                            SynthesizerManage.instance(getHostActivity()).continueSycn();
                            Message message = new Message();
                            message.what = 106;
                            message.obj = "正在合成...";
                            uiHandler.sendMessage(message);
                        }
                    }
                }
            });
        }
    }

    /**
     * 文本超过最大长度时校验会员与余额，通过后开始合成
     */
    private void checkBalanceAndSynthesize() {
        //将当前主播id赋值给任务
        currentTask.anchorId = SettingsStore.getInstance().getVoicePersonId();
        // The task now carries the anchor id from SettingsStore, and the fragment's own anchorId field
        // is reset to 0.
        anchorId = 0;
        //当内容超过最大长度时进行提示
        if ((!currentTask.enabled)
                && (currentTask.length > defaultMaxLength)
                && (!currentTask.isCached)) {
            // priceArr may be null when AnchorManager returns no price; only element 0 is read, as
            // the coin price for this anchor and text length.
            int[] priceArr = AnchorManager.instance().getAnchorPriceById(
                    currentTask.anchorId,
                    currentTask.length);
            //非会员情况下，文本长度超过最大长度直接提示Vip进行购买
            if (!UserInfo.getInstance().isVip()) {
                // Example: with textLength 6000, uncached, and a non-VIP user, the limit dialog
                // shows priceArr[0], or 50 when no price was returned, and synthesis does not
                // start.
                if (priceArr != null) {
                    showVipLimitDialog(priceArr[0]);
                } else {
                    showVipLimitDialog(50);
                }
                return;
            } else if (!isBusy) { //首次超长时弹出付费提醒
                // First over-length request from a VIP user gets a centered confirmation dialog
                // sized by ScreenUtils; the window's layout params and content view are set after
                // show().
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).create();
                dialog.show();
                isBusy = true;
                Window window = dialog.getWindow();
                int[] dialogSize = DisplayUtils.getDialogSize(getActivity());
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.CENTER;
                lp.width = dialogSize[0];
                lp.height = dialogSize[1];
                window.setAttributes(lp);
                window.setContentView(R.layout.dialog_pay);
                ((TextView)window.findViewById(R.id.hint)).setText(String.format(getString(R.string.pay_coins_total),
                        priceArr[0]));
                ((TextView)window.findViewById(R.id.content)).setText(String.format(getString(R.string.payment_remind),
                        defaultMaxLength,defaultMaxLength));
                window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // On confirm, the balance is compared with the price; when priceArr is null, the
                // tap only dismisses the dialog.
                window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (priceArr != null) {
                            int price = priceArr[0];
                            if (CoinAccount.getInstance(getActivity()).getCoinCount() < price) {
                                //余额不足
                                showVipLimitDialog(price);
                            } else {
                                parseDelayMarkers();
                                //开始合成文本
                                prepareSynthesis();
                            }
                        }
                    }
                });
            } else {
                // Later over-length requests from a VIP user skip the dialog: a balance below the
                // price shows the limit dialog, otherwise synthesis starts.
                if (priceArr != null) {
                    int price = priceArr[0];
                    if (CoinAccount.getInstance(getActivity()).getCoinCount() < price) {
                        //余额不足
                        showVipLimitDialog(price);
                    } else {
                        parseDelayMarkers();
                        //开始合成文本
                        prepareSynthesis();
                    }
                }
            }
        } else {
            // Empty, short or cached text needs no payment check; on every path that synthesizes,
            // delay markers are parsed before startSynthesis.
            parseDelayMarkers();
            //开始合成文本
            prepareSynthesis();
        }
    }

    /**
     * Rebuilds the recent-anchor list around the anchor selected in SettingsStore, then refreshes the
     * adapter, the music name and the speed label.
     */
    private void updateAnchorList() {
        SettingsStore appConfig = SettingsStore.getInstance();
        int selectedPosition = 0;
        Anchor anchor = AnchorManager.instance().getAnchorById(appConfig.getVoicePersonId());
        anchorList = appConfig.getVoiceList();
        // If AnchorManager has no anchor for the selected id, the stored list is shown unchanged
        // with position 0 selected.
        if (anchor != null) {
            AnchorDetail.AnchorBean anchorBean = anchor.getDetail().getAnchor();
            SettingsStore.getInstance().setVoicePersonId(anchorBean.getId());

            int existPosition = -1; // 列表中已存在的位置
            for (int i = 0; i < anchorList.size(); i++) {
                // An entry matches only when matchesIdentity accepts both the id and the name.
                if (anchorList.get(i).matchesIdentity(anchorBean.getId(), anchorBean.getName())) {
                    existPosition = i;
                    break;
                }
            }

            // Example: with list [A, B, C] and B selected, B's entry is replaced at index 1 and
            // selectedPosition is 1; with a new anchor D, [D, A, B, C] is cut to [D, A, B] and D
            // is selected at 0.
            if (existPosition >= 0) {
                // 新主播已存在，更新列表中的数据
                anchorList.set(existPosition, anchorBean);
                selectedPosition = existPosition;
            } else {
                // 新主播不存在，添加到列表开头，只保留最多3个
                anchorList.add(0, anchorBean);
                // Only one entry is removed per call, so the cap of three holds as long as the
                // stored list held three or fewer.
                if (anchorList.size() > 3) {
                    anchorList.remove(anchorList.size() - 1);
                }
                selectedPosition = 0; // 新添加的主播选中
            }

            // 保存更新后的列表
            appConfig.saveVoiceList(anchorList);
        }

        // Runs on every call, even when the anchor is unchanged: buffer progress is zeroed, the
        // PCM file is cleared and the chunk length is set to 50.
        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getActivity()).clearPcmFile();
        SettingsStore.getInstance().setChunkLength(50);
        // The selection is set before the data and the notify call, so the redraw uses the new
        // position.
        anchorAdapter.setSelectedPosition(selectedPosition);
        anchorAdapter.setData(anchorList);
        anchorAdapter.notifyDataSetChanged();
        setMusicName(SettingsStore.getInstance().getBackgroundMusicName());
        selectCurrentMusic();
        mSpeedTv.setText(getSpeedText());
    }

    private void showSynthesizingDialog() {
        // Posted to the activity's UI thread, so it can be called from other threads while
        // getActivity() is non-null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The LoadingDialog is created once with synthListener and then reused; isCanceled
                // is cleared on each show, so a cancel from an earlier run does not carry into
                // this one.
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(synthListener);
                }
                SynthesizerManage.instance(getActivity()).isCanceled = false;
                progressDialog.setMessage("合成中，请稍候", null);
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setProgress(0);
            }
        });
    }

    //隐藏键盘
    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token, so nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setMusicName(String musicName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty name shows the empty placeholder and stores hasMusic false in
                // SettingsStore; any other name is shown and sets hasMusic true.
                if (StringUtils.isEmpty(musicName) || "".equals(musicName)) {
                    mMusicNameTv.setText(getString(R.string.empty));
                    SettingsStore.getInstance().setIsBackgroundMusic(false);
                } else {
                    SettingsStore.getInstance().setIsBackgroundMusic(true);
                    mMusicNameTv.setText(musicName);
                }
            }
        });
    }


    // Stops playback and, depending on the buffered progress, saves the result or continues synthesis
    private void stopSynthesis() {
        isCancelled = true;
        if (isAudioPlaying) {
            isAudioPlaying = false;
            MediaPlayerUtils.release();
            resetPlayButton();
        }
        // When segment 0 is not playing, progress and isWorking are reset, so the chain below
        // lands in the not-working branch; a playing file with zero duration resets the
        // synthesizer instead.
        if (!FileUtils.exists(getAudioFilePath(0))) {
            SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getActivity()).isWorking = false;
        } else if (FileUtils.getDuration(getActivity(), getAudioFilePath(0)) == 0L) {
            Logger.d("clearCache()");
            resetSynthesizer();
        }
        SynthesizerManage.instance(getActivity()).isContinue = false;
        SynthesizerManage.instance(getActivity()).isMulti = false;
        // Full progress means the buffer is complete: speaking is paused, the PCM output is saved
        // and synthesis ends.
        if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress >= 100) {
            SynthesizerManage.instance(getActivity()).isMulti = false;
            SynthesizerManage.instance(getActivity()).pauseSpeaking();
            SynthesizerManage.instance(getActivity()).savePcmFileAndDeleteSrcFile();
            SynthesizerManage.instance(getActivity()).cancel();
            openSettings();
        } else if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress >= 1
                && SynthesizerManage.instance(getActivity()).mTotalBufferProgress < 95
                && SynthesizerManage.instance(getActivity()).isWorking) {
            showSynthesizingDialog();
            // The outer test already required isWorking, so this inner block runs only when isOver
            // is also set; an incomplete segment file is discarded before the next segment starts.
            if (!SynthesizerManage.instance(getHostActivity()).isWorking
                    || SynthesizerManage.instance(getHostActivity()).isOver) {
                if (!SynthesizerManage.instance(getHostActivity()).isComplete) {
                    FileUtils.delete(getAudioFilePath(bufferCount));
                }
                SynthesizerManage.instance(getActivity()).pauseSpeaking();
                SynthesizerManage.instance(getActivity()).cancel();
                startSynthesis(false);
            }
        } else if (!SynthesizerManage.instance(getActivity()).isWorking) {
            // When nothing is running and no synthesized file exists, the text is synthesized only
            // if checkSensitiveWords returns 0; any other result shows a tip whose buttons do
            // nothing.
            if (!FileUtils.exists(SynthesizerManage.instance(getActivity()).getSynthesizerFilePath())) {
                try {
                    if (convertText(mEditText.getText().toString()) == 0) {
                        startSynthesis(false);
                        showSynthesizingDialog();
                    } else {
                        // The dialog is posted to the UI thread so it is shown on the main thread
                        // whichever thread called stopSynthesis.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog.showDialog(getActivity(), new ConfirmDialog.Listener() {
                                    @Override
                                    public void onCancel() {}

                                    @Override
                                    public void onConfirm() {}
                                }, getString(R.string.sensitivity_remind));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions from the check are logged and shown to the user, and a failed
                    // check leaves synthesis stopped.
                    try {
                        Logger.e("Next step: " + e.getMessage());
                    } catch (Exception e1) {
                        Logger.e("String check exception: " + e1.getMessage());
                    }
                    ToastUtils.show(getActivity(), "合成异常，请重新合成!");
                }
            } else {
                // An existing synthesizer file is treated as finished output and saved.
                SynthesizerManage.instance(getActivity()).savePcmFileAndDeleteSrcFile();
                openSettings();
            }
        } else {
            // Reached while still working with progress of 0 or from 95 to 99; for example,
            // progress 97 skips the first two branches and resumes with the next segment.
            startSynthesis(false);
            showSynthesizingDialog();
        }
    }

    private void truncateText(String text) {
        int maxLength = RemoteConfig.getInstance(getHostActivity()).getMaxTextLength();
        // Math.min keeps substring in range: 6000 characters with a limit of 3000 keep the first
        // 3000, while 200 characters stay whole.
        currentTask.text = text.substring(0, Math.min(text.length(), maxLength));
        currentTask.length = currentTask.text.length();
        prepareSynthesis();
    }

    private void initViews() {
        initTitleBar();
        ((Boolean) SharedPrefs.get(getActivity(), "isShowYZS", Boolean.FALSE)).booleanValue();
        anchorAdapter = new UseAnchorAdapter(getActivity());
        mAnchorGv.setAdapter(anchorAdapter);
        // Leftover PCM from an earlier session is cleared before the player and the task are
        // created.
        SynthesizerManage.instance(getActivity()).clearPcmFile();
        player = new AudioPlayer();
        player.setVolume(0.25f);
        currentTask = new WorkRecord();
        MemberManager.getInstance(getActivity()).setRecord(currentTask);
        mSizeTv.setText("0/" + maxTextLength);
        delayView.setProgressListener(this);
        listenKeyboardLayout();
        addTextWatcher();
        selectCurrentMusic();
        restoreCachedText();
        updateAnchorList();
    }

    private void resetPlayButton() {
        // Both null checks let this run before initViews has created the player or before the
        // views are bound.
        if (player != null) {
            player.stop();
        }
        if (mPlayTv != null) {
            mPlayTv.setText(R.string.click_play);
            mPlayTv.invalidate();
        }
    }
    private void initTitleBar() {
        ((TextView) mRoot.findViewById(R.id.title)).setText(R.string.app_name);
        mRoot.findViewById(R.id.back).setVisibility(View.GONE);
        setHeadView(mRoot.findViewById(R.id.head));
        View help = mRoot.findViewById(R.id.help);
        help.setVisibility(View.VISIBLE);
        help.setOnClickListener(v -> {
            openAddGroup(v);
        });
    }

    private void onPlayButtonClick() {
        // These lines reset the stored flags, broadcast stop_play and stop PlayerService, so no
        // other audio source plays while this screen synthesizes.
        SharedPrefs.put(getActivity(), "refuse_sdcard", Boolean.FALSE);
        SharedPrefs.remove(MyApplication.getInstance(), "loop_index");
        RxBus.get().post("refresh", new BusEvent("stop_play"));
        Intent intent = new Intent(getActivity(), PlayerService.class);
        getActivity().stopService(intent);
        // Text that is blank after trimming shows a toast and returns, though the service has
        // already been stopped.
        if (!StringUtils.isNotEmpty(mEditText.getText().toString().trim())) {
            Toast.makeText(getActivity(), "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        if (isAudioPlaying) {
            // Pending handler messages 102, 105 and 104 are removed so none of them arrives after
            // the cancel.
            uiHandler.removeMessages(102);
            uiHandler.removeMessages(105);
            uiHandler.removeMessages(104);
            isAudioPlaying = false;
            SynthesizerManage.instance(getActivity()).cancel();
            int i = 0;
            try {
                // The index of the newest cache file is the count minus one, for example 3 files
                // give 2; an IOException leaves it at 0, and an empty directory gives -1.
                i = FileUtils.listFiles(AppPaths.getFilePrefix()).size() - 1;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // A file that reports playing but has zero duration is treated as broken, so the
            // synthesizer is reset.
            if (FileUtils.exists(getAudioFilePath(i))
                    && FileUtils.getDuration(getActivity(), getAudioFilePath(i)) == 0L) {
                Logger.d("clearCache()");
                resetSynthesizer();
            }
            MediaPlayerUtils.release();
            if (currentMusic != null) {
                if (player != null) {
                    player.stop();
                }
            }
            resetPlayButton();
        } else {
            String text = mEditText.getText().toString().trim();
            // The trimmed text is captured by the lambda, so confirming the dialog truncates the
            // same text to the member's maximum length before synthesis.
            if (UserInfo.getInstance().isVip() && !MemberManager.getInstance(getHostActivity()).isAvailable()) {
                ConfirmDialog dialog = new ConfirmDialog(getHostActivity());
                dialog.setMessage(text);
                dialog.setPositiveButton("确定", 0, 0, v -> truncateText(text));
                dialog.show();
            } else {
                // All other users synthesize the full trimmed text, with the length taken from it.
                currentTask.text = text;
                currentTask.length = currentTask.text.length();
                prepareSynthesis();
            }
        }
    }

    /**
     * Every run restarts segment counting at zero and recomputes maxProgress and chunkLength from
     * the current text length, so a longer text gets its own values rather than those of the last
     * run.
     */
    private void startSynthesis(boolean isContinue) {
        segmentIndex = 0;
        Logger.d("voiceId = " + SettingsStore.getInstance().getVoicePersonId());
        Logger.d("mTTSData.text.length() = " + currentTask.text.length());
        maxProgress = CommonUtils.calcMaxProgress(currentTask.text.length());
        chunkLength = CommonUtils.calcChunkLength(currentTask.text.length());
        Logger.d("maxProgress = " + maxProgress);
        uiHandler.sendEmptyMessageDelayed(107, 1000);
        // isMulti is forced to false here, which means a later "reset" event will reset and cancel
        // this run.
        SynthesizerManage.instance(getHostActivity()).isContinue = isContinue;
        SynthesizerManage.instance(getHostActivity()).isMulti = false;
        // The listener is set before start so that progress and combine callbacks for this run
        // reach this fragment.
        SynthesizerManage.instance(getHostActivity()).setSynthesizerManageListener(TTSFragment2.this);
        SynthesizerManage.instance(getHostActivity()).start(currentTask);
    }

    @OnItemClick(R.id.id_anchor_gv)
    public void OnItemClick(int position) {
        // A position equal to the list size lies past the last anchor and opens AnchorActivity
        // tagged with "from"="tts" instead of selecting a voice.
        if(position == anchorList.size()){
            resetPlayButton();
            MediaPlayerUtils.release();
            Intent intent = new Intent();
            intent.setClass(getHostActivity(), AnchorActivity.class);
            intent.putExtra("from", "tts");
            startActivity(intent);
            return;
        }
        // Tapping the already selected anchor while offline only clears the common state and keeps
        // the current selection.
        if (position == anchorAdapter.getSelectedIndex() && !CommonUtils.isNetworkAvailable()) {
            MediaPlayerUtils.release();
            return;
        }
        anchorAdapter.setSelectedPosition(position);
        anchorAdapter.notifyDataSetChanged();
        SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getHostActivity()).clearPcmFile();

        SettingsStore config = SettingsStore.getInstance();
        AnchorDetail.AnchorBean bean = anchorList.get(position);
        // Choosing a voice that differs from the configured id and name drops the cached input
        // text, cache key and position, so old synthesized audio is not reused with the new voice.
        if (!bean.matchesIdentity(config.getVoicePersonId(), config.getVoicePersonName())) {
            config.setSynthesizing(false);
            config.setInputText("");
            config.setCacheKey("");
            config.setVoiceEmotionPosition(-1);
        }
        // Progress is reset to 50 on every valid selection, whether or not the voice changed.
        config.setVoiceSpeed(50);
        config.setVoicePersonName(bean.getName());
        config.setIsSVipVoicePerson(bean.getIssvip());
        config.setVoicePersonId(bean.getId());
        config.setVoiceLanguage(bean.getLg());
        Anchor anchor = AnchorManager.instance().getAnchorByIdAndName(bean.getId(), bean.getName());
        // The icon and remembered anchor are updated only when AnchorManager knows this id and
        // name pair; otherwise the previous icon stays in the config.
        if (anchor != null) {
            config.setVoicePersonIcon(anchor.getIcon());
            AnchorManager.instance().rememberSelectedAnchor(anchor);
        }
        resetPlayButton();
        mPlayTv.setText("点击播放");
        mSpeedTv.setText(getSpeedText());
        playAudioSegment(bean.getUrl());
        Logger.d("clearCache()");
        // The synthesizer is reset after the preview starts, so a later play synthesizes again
        // with the new anchor.
        resetSynthesizer();
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("refresh")
    })
    public void onRefresh(BusEvent event) {
        // Actions are compared with action.equals, so a BusEvent with a null action throws
        // before reaching any branch.
        String action = event.code;

        if (action.equals("anchor")) {
            updateAnchorList();
            resetSynthesizer();
            return;
        } else if (action.equals("anchor_updata")) {
            int index = anchorAdapter.getSelectedIndex();
            // When the selected index is inside the list, the anchor fields are copied from that
            // entry; otherwise anchors are reloaded and a fixed default name and id are written.
            if (null != anchorList && anchorList.size() > index) {
                AnchorDetail.AnchorBean bean = anchorList.get(index);
                SettingsStore.getInstance().setVoicePersonName(bean.getName());
                SettingsStore.getInstance().setIsSVipVoicePerson(bean.getIssvip());
                SettingsStore.getInstance().setVoicePersonId(bean.getId());
                SettingsStore.getInstance().setVoiceLanguage(bean.getLg());
            } else {
                AnchorManager.instance().loadAnchors();
                SettingsStore.getInstance().setVoicePersonName("思佳");
                SettingsStore.getInstance().setVoicePersonId("al_sijia");
            }
            resetSynthesizer();
            updateAnchorList();
            return;
        } else if (action.equals("speed")) {
            String str = getSpeedText();
            // The synthesizer is reset only if the speed label would change; an unchanged speed
            // keeps the current audio.
            if (!str.equals(mSpeedTv.getText().toString())) {
                resetSynthesizer();
            }
            mSpeedTv.setText(str);
            return;
        } else if (action.equals("music")) {
            setMusicName(SettingsStore.getInstance().getBackgroundMusicName());
            selectCurrentMusic();
            anchorId = 0;
            return;
        } else if (action.equals("txtInput")) {
            updateAnchorList();
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
            SynthesizerManage.instance(getHostActivity()).clearPcmFile();
            SettingsStore.getInstance().setVoiceSpeed(50);
            restoreCachedText();
            restoreCachedText2();
        } else if (action.equals("txtInput2")) {
            updateAnchorList();
            String text = (String) SharedPrefs.get(getHostActivity(), "cache", "");
            mEditText.setText(text);
            mSpeedTv.setText(getSpeedText());
            setMusicName(SettingsStore.getInstance().getBackgroundMusicName());
            selectCurrentMusic();
        } else if (action.equals("muiltInput")) {
            resetSynthesizer();
            updateAnchorList();
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
            SynthesizerManage.instance(getHostActivity()).clearPcmFile();
            SettingsStore.getInstance().setVoiceSpeed(50);
            restoreCachedText();
            restoreCachedText2();
        } else if (action.equals("save_file")) {
            // Removes the combined synthesizer.mp3 under the base storage path and marks the
            // manager idle with zero buffered progress.
            FileUtils.delete(AppPaths.getBasePath() + "synthesizer.mp3");
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
            return;
        } else if (action.equals("reset")) {
            // Multi-mode runs ignore "reset"; only a single-text run is reset and cancelled.
            if (!SynthesizerManage.instance(getHostActivity()).isMulti) {
                resetSynthesizer();
                SynthesizerManage.instance(getHostActivity()).cancel();
            }
        } else if (action.equals("stop_sysc_index")) {
            int status = event.getCount();
            // Only status 0 or -1 stops speaking and resets; every other status is ignored.
            if (status == 0 || status == -1) {
                stopSpeaking();
                resetSynthesizer();
                return;
            }
            return;
        } else if ("vip".equals(action)) {
            if (!TextUtils.isEmpty(lastInputText) && lastInputText.equals(mEditText.getText().toString()))
                return;
            Logger.d("clearCache()");
            resetSynthesizer();
        } else if (action.equals("userinfo")) {
            updateSizeLabel();
        }
    }

    @Override
    public void onSynthesizeBufferProgress(final int progress) {
        Logger.d("progress = " + progress);
        // The callback may come off the main thread and after the fragment is detached, so it is
        // dropped when there is no host activity and otherwise moved to the UI thread.
        if (getHostActivity() != null)
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled) {
                        if (progressDialog != null) {
                            uiHandler.removeMessages(107);
                            // Reported progress is capped at 99 on the dialog: for example 100 or
                            // 120 shows as 99, while 45 shows as 45.
                            if (progress < 100) {
                                progressDialog.setProgress(100, progress);
                            } else {
                                progressDialog.setProgress(100, 99);
                            }
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }
            });
    }

    @Override
    public void onSynthesizeCombine(int state) {
        // State 1 closes both dialogs and posts message 106 carrying a status text; any other
        // state closes only the loading dialog.
        if (state == 1) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (loadingDialog != null)
                loadingDialog.dismiss();
            // Clearing the reference in both branches means repeated combine callbacks skip the
            // dismiss instead of acting on a dialog that is already gone.
            loadingDialog = null;
            Message message = new Message();
            message.what = 106;
            message.obj = "音频生成中...";
            uiHandler.sendMessage(message);
        } else {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Posts its handling to the UI thread; before that it returns early if the activity is gone or
     * finishing, or if the shared synthesizer was canceled, so no dialog appears for a dropped
     * job.
     */
    @Override
    public void onSynthesizeEnd(int errorCode, String msg) {
        Logger.d("errorCode = " + errorCode + ";" + "msg=" + msg);

        if (TTSFragment2.this.getActivity() == null || TTSFragment2.this.getActivity().isFinishing()) {
            return;
        }
        if (SynthesizerManage.instance(TTSFragment2.this.getActivity()).isCanceled) {
            return;
        }
        TTSFragment2.this.getActivity().runOnUiThread(new Runnable() {
            // Only result 1 opens ChargeActivity; any other value leaves the prompt closed and
            // does nothing.
            private void openCharge(int which) {
                if (which == 1) {
                    Intent intent = new Intent();
                    intent.setClass(TTSFragment2.this.requireActivity(), ChargeActivity.class);
                    TTSFragment2.this.requireActivity().startActivity(intent);
                }
            }

            @Override
            public void run() {

                // Exceptions are swallowed, including those from requireActivity if the fragment
                // detaches between posting and running.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Codes are tested in order, and the first two branches return before
                    // loadingDialog is hidden.
                    if (errorCode == -99999) {
                        AuthHelper.showPromptDialog(requireActivity());
                        return;
                    }
                    if (errorCode == -99998) {
                        CommonUtils.showPromptDialog(requireActivity(), "试听次数已用完，请开通会员", "取消", "去开通", (x) -> openCharge(x));
                        return;
                    }
                    // Cancels pending message 106 and hides loading before offering the purchase
                    // prompt; choosing result 1 routes ChargeActivity through the login check.
                    if (errorCode == 100055) {
                        uiHandler.removeMessages(106);
                        if (loadingDialog != null) {
                            loadingDialog.hideLoading();
                        }
                        CommonUtils.showPromptDialog(TTSFragment2.this.getActivity(), msg, "取消", "购买", new OnItemClickListener() {
                            @Override
                            public void onItemClick(int result) {
                                if (result == 1) {
                                    requireLoginRedirect(new Intent(TTSFragment2.this.getActivity(), ChargeActivity.class));
                                }
                            }
                        });
                        return;
                    }
                    // Any other nonzero code shows msg; pressing OK pauses synthesis and then
                    // resets the synthesizer.
                    if (errorCode != 0) {
                        isAudioPlaying = false;
                        if (loadingDialog != null) {
                            loadingDialog.hideLoading();
                        }
                        new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setTitle(null).setMessage(msg).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSynthesizePause();
                                Logger.d("clearCache()");
                                resetSynthesizer();
                            }
                        }).show();
                    } else {
                        if (errorCode == 0) {
                            // On success the buffer progress is forced to 100; a compose then has
                            // the manager save the result and delete its frames, while a preview
                            // keeps them for the segments still to play (and for a later compose).
                            SynthesizerManage.instance(TTSFragment2.this.getActivity()).mTotalBufferProgress = 100;
                            // The audio is made: the "音频生成中..." dialog of message 106 closes.
                            uiHandler.removeMessages(106);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (isCancelled) {
                                SynthesizerManage.instance(TTSFragment2.this.getActivity()).savePcmFileAndDeleteSrcFile();
                                openSettings();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * Cancels message 106, dismisses both dialogs and resets the synthesizer without showing any
     * message.
     */
    @Override
    public void onSynthesizeFailed(String msg) {
        uiHandler.removeMessages(106);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Logger.d("clearCache()");
        resetSynthesizer();
    }

    /**
     * Example: anchorId 0 and cur 1 give 0 <= 1, so anchorId becomes 1 and file 1 plays. While
     * isAudioPlaying is true, later calls only update bufferCount.
     */
    @Override
    public void onSynthesizeFlameEnd(int cur, String txt) {
        bufferCount = cur;
        Logger.d(String.valueOf(isCancelled));
        if (isCancelled || isAudioPlaying) {
            return;
        }
        if (anchorId <= bufferCount) {
            playAudioSegment(getAudioFilePath(++anchorId));
        }
    }


    /**
     * Loading is hidden even when the method then returns early; otherwise it sets the flag and
     * posts message 102 exactly once.
     */
    @Override
    public void onSynthesizePlaying() {

        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }
        if (isAudioPlaying || isCancelled || getActivity().isFinishing()) {
            return;
        }
        isAudioPlaying = true;
        uiHandler.sendEmptyMessage(102);
    }

    /**
     * One Intent is shared by the speed, music and text cases; the single and polyphonic cases
     * build their own.
     */
    @OnClick({R.id.m_speed_ll, R.id.m_music_ll, R.id.m_txt_ll, R.id.single_tv, R.id.polyphonic_tv, R.id.m_compose_tv, R.id.m_play_tv, R.id.m_try_tv, R.id.m_insert_tv, R.id.m_delete_tv})
    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.m_speed_ll:
                uiHandler.sendEmptyMessage(103);
                CommonUtils.stopPreview();
                SpeedActivity.start(getActivity());
                break;
            case R.id.m_music_ll:
                // Set before message 103 is sent, so segments still arriving stop starting
                // playback.
                isCancelled = true;
                uiHandler.sendEmptyMessage(103);
                CommonUtils.stopPreview();
                intent.setClass(getActivity(), SeleteMusicActivity.class);
                requireLoginRedirect(intent);

                break;
            case R.id.m_txt_ll:
                uiHandler.sendEmptyMessage(103);
                CommonUtils.stopPreview();
                intent.setClass(getActivity(), RecordSamplesActivity.class);
                requireLoginRedirect(intent);
                break;
            case R.id.single_tv:
                // 单句合成 synthesizes, so it keeps the VIP gate of 试听 and 合成.
                if (!UserInfo.getInstance().isVip()) {
                    CommonUtils.requestChargeOrRedirect(getActivity());
                    return;
                }
                intent = new Intent(getActivity(), SingleSyncActivity.class);
                intent.putExtra("input", mEditText.getText().toString());
                intent.putExtra("data", currentTask);
                requireLoginRedirect(intent);
                break;
            case R.id.polyphonic_tv:
                intent = new Intent(getActivity(), PolyphonicActivity.class);
                intent.putExtra("input", mEditText.getText().toString());
                requireLoginRedirect(intent);
                break;
            // Checks run in order: login, then VIP, then MANAGE_EXTERNAL_STORAGE; without the
            // permission a rationale is shown instead of starting synthesis.
            case R.id.m_compose_tv:
                CommonUtils.stopPreview();
                if (LoginManager2.getInstance().requireLoginOrRedirect(requireActivity())) {
                    return;
                }
                if (!UserInfo.getInstance().isVip()) {
                    CommonUtils.requestChargeOrRedirect(getActivity());
                    return;
                }
                if (XXPermissions.isGranted(getActivity(), "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    startSpeaking();
                } else {
                    showPermissionRationale();
                }
                break;
            case R.id.m_play_tv:
            case R.id.m_try_tv:
                // A second tap within 1000 ms shows a toast and returns before the login check;
                // without the permission this path requests it directly.
                if (CommonUtils.isFastClick(1000)) {
                    toast("请不要快速点击");
                    return;
                }
                if (LoginManager2.getInstance().requireLoginOrRedirect(requireActivity())) {
                    return;
                }
                if (!UserInfo.getInstance().isVip()) {
                    CommonUtils.requestChargeOrRedirect(getActivity());
                    return;
                }
                if (XXPermissions.isGranted(getActivity(), "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    onPlayButtonClick();
                } else {
                    requestStoragePermission();
                }
                break;
            case R.id.m_insert_tv:
                // Inserts at the selection start, so any selected text stays and the marker goes
                // before it.
                int start = mEditText.getSelectionStart();
                Editable editable = mEditText.getText();
                editable.insert(start, delayText);
                break;
            case R.id.m_delete_tv:
                // The prompt appears only when checkText returns false for the text; confirming
                // also writes an empty string to the "cache" preference, and cancelling does
                // nothing.
                if (!StringUtils.isEmpty(mEditText.getText().toString())) {
                    ConfirmDialog.show(getActivity(), "温馨提示", "是否要清除文本？", "清除", "取消", new ConfirmDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            mEditText.setText("");
                            SharedPrefs.put(getActivity(), "cache", "");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;
            default:
        }
    }



	@Override
	public void onSynthesizeStart() {
		// onDestroy passes false to pauseForDelay, so the two calls bracket a synthesis run.
		pauseForDelay(true);
	}

	@Override
	public void onSynthesizeEnd2() {
	}

	@Override
	public void onSynthesizeError(String s) {
	}

	@Override
	public void onSynthesizeResume() {
	}

	@Override
	public void onSynthesizeRange(int start, int end) {

	}

	@Override
	public void onSynthesizePlayProgress(int progress) {
	}

	@Override
	public void updateProgress(int current) {

		// current counts tenths of a second; anything above 97 is raised to 100 so the label can
		// reach the 10-second cap.
		if (current > 97) {
			current = 100;
		}
		mProgressTv.setVisibility(View.VISIBLE);
		
		float value = CommonUtils.divide("" + current, "10", 2);

		// The "#.##" pattern drops trailing zeros: current 35 gives 3.5 and "[3.5秒]", while
		// current 100 gives "[10秒]".
		delayText = "["+CommonUtils.formatDecimal("#.##","" + value)+"秒]";

		// Below 10 seconds one decimal is always shown, so current 20 reads "停顿2.0秒"; at 10.0 the
		// fixed text is used.
		if(value<10) {
			mProgressTv.setText("停顿" + CommonUtils.formatDecimal("0.0", "" + value) + "秒");
		}else{
			mProgressTv.setText("停顿10秒");
		}
	}


	@Override
	public void hideProgress() {
		mProgressTv.setVisibility(View.GONE);
	}

	@Override
	public void onSynthesizePause() {

	}

	@Override
	public void onSynthesizeFile(WorkRecord ttsData, int errorCode) throws IOException {
	}

	/**
	 * Sets currentMusic and the SettingsStore selected flag from the saved music name, then fixes up
	 * the track's file path.
	 */
	protected void selectCurrentMusic() {
		ArrayList<MusicInfo> list = SongRepository.getInstance(MyApplication.getInstance())
				.getLocalSongs();
		ArrayList<MusicInfo> amList = SongRepository.getInstance(MyApplication.getInstance())
				.getOnlineSongs();

		int count = list.size();

		String currentMusicPath;
		currentMusicPath = SettingsStore.getInstance().getBackgroundMusicName();

		boolean match = false;
		// With no saved name nothing matches, so currentMusic is cleared and the selected flag is
		// set to false below.
		if (StringUtils.isNotEmpty(currentMusicPath) && !"".equals(currentMusicPath)) {
			for (int i = 0; i < count; i++) {
				MusicInfo item = list.get(i);
				if (item.name.equalsIgnoreCase(currentMusicPath)) {
					currentMusic = item;
					match = true;
					break;
				}
			}

			// The online list is searched only after the local list has no case-insensitive match,
			// and the first match wins.
			if (!match) {
				for (int i = 0; i<amList.size(); i ++) {
					MusicInfo item = amList.get(i);
					if (item.name.equalsIgnoreCase(currentMusicPath)) {
						currentMusic = item;
						match = true;
						break;
					}
				}
			}

			// Fall back to the bundled free track
			if (!match && !StringUtils.isEmpty(currentMusicPath)) {
				// A saved name found in neither list still counts as selected, and the label shows
				// the fallback's name.
				MusicInfo item = new MusicInfo();
				item.name = "免费音乐";
				item.id = "0";
				item.type = MusicInfo.Source.Raw;
				item.path = AppPaths.getMusicDir()+"diamond.mp3";
				currentMusic = item;

				mMusicNameTv.setText("免费音乐");
				match = true;
			}
		}
		if (!match) {
			currentMusic = null;
			SettingsStore.getInstance().setSelected(false);
		} else {
			SettingsStore.getInstance().setSelected(true);
		}

		if (currentMusic != null && currentMusic.path != null) {
			// stored as "name;path"
			String path = SettingsStore.getInstance().getBackgroundMusicPath();
			String[] paths = path.split(";");

			// The second field replaces the path only when the stored info names this same track.
			if (currentMusic.name.equals(paths[0])) {
				currentMusic.path = paths[1];
				// Any earlier ".pcm" copy is deleted before normalizeAudio writes a new one from
				// the raw audio file.
				File file = new File(AppPaths.getRawAudioPath() + ".pcm");
				File normalFile = new File(AppPaths.getRawAudioPath());

				if (file.exists()) {
					file.delete();
				}

				if (normalFile.exists()) {
					String target = AppPaths.getRawAudioPath() + ".pcm";
					AudioCommands.normalizeAudio(AppPaths.getRawAudioPath(), target, null);
				} else {
					// With no raw file, the path is rebuilt from the music directory: Local always
					// appends ".mp3", Store appends it only when fileName ends in "mp3", and other
					// sources keep the stored path.
					switch (currentMusic.type) {
						case Local:
							currentMusic.path = AppPaths.getMusicDir() + currentMusic.name + ".mp3";
							break;
						case Store:
							if (currentMusic.fileName.endsWith("mp3")) {
								currentMusic.path = AppPaths.getMusicDir() + currentMusic.name + ".mp3";
							} else {
								currentMusic.path = AppPaths.getMusicDir() + currentMusic.name;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tts3, null);

		ButterKnife.bind(this, view);
		RxBus.get().register(this);
		// The configured free save text size replaces the 5000 default.
		defaultMaxLength = RemoteConfig.getInstance(getActivity()).getFreeSaveTextSize();

		updateSizeLabel();
		
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initViews();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());

		String cache = mEditText.getText().toString();

		// Only non-empty text is written under "cache", so an empty editor leaves the previously
		// saved text in place.
		if (!StringUtils.isEmpty(cache)) {
			SharedPrefs.put(getActivity(), "cache", cache);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		resetPlayButton();
		MediaPlayerUtils.release();
		pauseForDelay(false);
		SynthesizerManage.instance(getActivity()).cancel();
		SynthesizerManage.instance(getActivity()).setSynthesizerManageListener(null);
		RxBus.get().unregister(this);

		// A null token removes every pending callback and message, so none runs after destruction.
		uiHandler.removeCallbacksAndMessages(null);

		// Each of the wav, mp3 and pcm files is deleted only if its path is non-empty and the file
		// exists.
		if (isPlaying) {
			WorkRecord ttsData = SynthesizerManage.instance(getActivity()).mTtsData;

			if (ttsData != null) {
				if (StringUtils.isNotEmpty(ttsData.filePath1)) {
					File file = new File(ttsData.filePath1);
					if (file.exists()) {
						file.delete();
					}
				}

				if (StringUtils.isNotEmpty(ttsData.filePath2)) {
					File file = new File(ttsData.filePath2);
					if (file.exists()) {
						file.delete();
					}
				}

				if (StringUtils.isNotEmpty(ttsData.filePath3)) {
					File file = new File(ttsData.filePath3);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	@Override
	public void toast(CharSequence sequence) {
		// The fragment itself is passed to ToastUtils along with the message.
		ToastHost.super.toast(sequence);
	}

}
