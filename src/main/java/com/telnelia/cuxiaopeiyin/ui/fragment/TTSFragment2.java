/*
 * A text-to-speech preview and synthesis screen: a main-thread Handler turns numbered messages
 * into UI and playback steps, and the delay markers parsed from the lyric drive both the preview
 * and the settings screen. Message 102 starts a preview by hiding the loading dialog, playing
 * background music and scheduling 104 after the leading delay; 104 plays the first speech segment;
 * 103 stops everything; 105 finishes a preview; 106 shows a loading dialog; 107 advances a timed
 * progress bar. The flags isPaused, isCancelled and isAudioPlaying are shared between these
 * handlers. parseDelayMarkers must run on currentTask before openSettings, which passes the
 * resulting startSeconds and delaySeconds on as the "start" and "end" extras.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StoragePaths;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.settings.cache.ConfigCache;
import com.telnelia.cuxiaopeiyin.api.user.SongInfo;
import com.telnelia.cuxiaopeiyin.data.vip.Vip;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog2;
import com.telnelia.cuxiaopeiyin.media.core.AudioPlayer;
import com.telnelia.cuxiaopeiyin.media.core.MusicModel;
import com.telnelia.cuxiaopeiyin.media.music.MusicItem;
import com.telnelia.cuxiaopeiyin.media.playback.PlaybackListener;
import com.telnelia.cuxiaopeiyin.text.TextConverter;
import com.telnelia.cuxiaopeiyin.ui.adapter.UseAnchorAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.widget.DelayTimeView;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import toolkit.common.util.LyricPatterns;
import toolkit.common.util.SharedPrefs;
import toolkit.common.util.StringUtils;
import toolkit.common.util.ToastUtils;
import toolkit.log.Logger;

public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, MusicModel.Listener, DelayTimeView.OnDelayChangeListener, PlaybackListener {


    @BindView(R.id.layout_root)
    LinearLayout mRoot;
    @BindView(R.id.layout_tts_panel)
    LinearLayout mTTSPanel;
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
    private LoadingDialog progressDialog;
    private AudioPlayer player;
    private boolean isPaused;
    private MusicItem currentMusic;
    private TextWatcher textWatcher;
    private boolean isPlaying;
    private boolean isCancelled = false;
    private boolean isAudioPlaying = false;
    private boolean isBusy = false;
    private SongInfo currentTask = null;
    private boolean isKeyboardShown = false;
    /**
     * Uses the same "[seconds秒]" form that parseDelayMarkers recognises at the ends of the lyric.
     */
    String delayText = "[0.5秒]";
    private int maxTextLength = 5000;
    private int defaultMaxLength = 5000;
    UseAnchorAdapter anchorAdapter;
    List<AnchorDetail.AnchorBean> anchorList = new ArrayList<>();
    private String lastInputText = null;

    /**
     * Leading and trailing pause totals in seconds, filled by parseDelayMarkers from the markers
     * at the start and end of the lyric.
     */
    float startSeconds;
    float delaySeconds;

    private int anchorId = 0;
    private int currentIndex = 0;
    /**
     * Number of 107 ticks before the timed progress stops; at one tick every 2 seconds, 20 ticks
     * span about 40 seconds.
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
                    // The cast applies to startSeconds before the multiply, so the fraction is
                    // dropped: 1.5 seconds becomes a 1000 ms delay and 0.5 seconds becomes 0 ms.
                    uiHandler.sendEmptyMessageDelayed(104, (long) startSeconds * 1000L);
                    mPlayTv.setText(R.string.click_pause);
                    if (loadingDialog != null) {
                        loadingDialog.hide();
                        mRoot.setKeepScreenOn(false);
                    }
                    if (currentMusic != null && currentMusic.url != null) {
                        if (player == null) {
                            player = new AudioPlayer();
                        }
                        // A "diamond.wav" URL is rewritten to diamond.mp3 in the StoragePaths
                        // directory before the existence check.
                        if (currentMusic.url.contains("diamond.wav")) {
                            currentMusic.url = StoragePaths.getDir() + "diamond.mp3";
                        }
                        // When the file is absent, the preview goes on with speech only and no
                        // background music.
                        if (FileUtils.exists(currentMusic.url)) {
                            player.play(currentMusic.url);
                        }
                    }
                    break;
                case 103: {
                    // Audio is released and the player stopped only when a preview is playing; the
                    // delay pause and the flag reset run in every case.
                    if (isAudioPlaying) {
                        CommonUtils.release();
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
                        ConfirmDialog2.show(getActivityContext(), "试听完成，请点击'立即合成'。");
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
                    if (loadingDialog == null && getActivityContext() != null) {
                        loadingDialog = new LoadingDialog2(getActivityContext(), text);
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
    LoadingDialog.Listener synthListener = new LoadingDialog.Listener() {
        @Override
        public void onCancel() {
            SynthesizerManage.instance(getActivityContext()).cancel();
            SynthesizerManage.instance(getActivityContext()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getActivityContext()).isWorking = false;
        }

        @Override
        public void onReset() {
            SynthesizerManage.instance(getActivityContext()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getActivityContext()).isWorking = false;
        }
    };


    /**
     * Prefers the manager's finished data and falls back to currentTask. The settings screen opens
     * only when a URL exists; otherwise the user is told to synthesise again and speaking stops.
     */
    private void openSettings() {
        isPlaying = false;

        SongInfo songInfo = SynthesizerManage.instance(getActivityContext()).mTtsData;
        if (songInfo == null) {
            songInfo = currentTask;
        }
        if (songInfo != null) {
            songInfo.shareUrl = AppConfig.getInstance().getPrefixShareUrl();
        }
        resetSynthesizer();
        if (songInfo != null && songInfo.url != null) {
            Intent intent = new Intent();
            intent.setClass(getActivityContext(), TTsSettingsActivity2.class);
            intent.putExtra("key_tts_data", songInfo);
            intent.putExtra("start", startSeconds);
            intent.putExtra("end", delaySeconds);
            startActivity(intent);
        } else {
            ToastUtils.showToast(getAppContext(), "合成异常，请重新合成!");
            Logger.Helper.log("clearCache()");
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
        Matcher matcher = LyricPatterns.getMatcher(currentTask.lyric);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        String content = currentTask.lyric;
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
        currentTask.lyric = content;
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
        String content = (String) SharedPrefs.get(getActivityContext(), "cache", "");
        if (StringUtils.Helper.isNotEmpty(content)) {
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
        if (Vip.isVip(getAppContext()).isVipOrUnlocked()) {
            maxTextLength = ConfigCache.getInstance(getAppContext()).getVipMaxTextSize();
        } else {
            maxTextLength = ConfigCache.getInstance(getAppContext()).getMaxTextSize();
        }
        if (mSizeTv != null) {
            mSizeTv.setText(mEditText.getText().length() + "/" + maxTextLength);
        }
    }
}
