/*
 * Plays back one synthesized work passed in the "tts_data" extra and offers re-edit, loop mode,
 * rename and export actions for it. initViews picks one of two engines once and records the choice
 * in isPcmSource: PcmPlayer for files ending in "pcm", otherwise MediaPlayerUtils reading a
 * converted temp copy. Every later play, seek, stop and release branches on that flag. Progress,
 * the play/pause icon and lyric highlighting are driven by codes posted to uiHandler, whose ticks
 * repost themselves every 100 ms until they are removed on stop, completion, exit or destroy. Exit
 * paths post RxBus "refresh" events and reopen HomeActivity at index 2.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.anchor.config.ExportIndex;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.data.export.ShareExporter;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.anchor.presenter.WorkPresenter;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ImageLoader;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.dialog.AnchorSelectDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoopModePopup;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;
import com.telnelia.cuxiaopeiyin.util.UiUtils;
import com.telnelia.widget.RoundImageView;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.wcy.lrcview.LrcView;

import com.telnelia.cuxiaopeiyin.audio.player.PcmPlayer;
import com.telnelia.cuxiaopeiyin.audio.player.PcmSource;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

/**
 * 音乐播放界面
 */
public class MusicPlayerActivity2 extends BaseActivity implements PcmPlayer.Listener {
    @BindView(R.id.m_back_iv)
    ImageView mBackIv;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_right_tv)
    TextView mRightTv;
    @BindView(R.id.total_dur)
    TextView totalDur;
    @BindView(R.id.played_dur)
    TextView playedDur;
    @BindView(R.id.m_play_btn)
    ImageView mPlayBtn;
    @BindView(R.id.seekbar)
    SeekBar seekbar;
    @BindView(R.id.m_anchor_iv)
    RoundImageView mAnchorIv;
    @BindView(R.id.m_anchor_name_tv)
    TextView mAnchorNameTv;
    @BindView(R.id.length_tv)
    TextView mLengthTv;
    @BindView(R.id.lrc_view)
    LrcView mLrcView;
    @BindView(R.id.loop_play_tv)
    TextView loop_play_tv;

    /**
     * The work being played. It is read from the "tts_data" extra and saved back to WorkRepository
     * in initViews. It is replaced by an AnchorSelectDialog selection or by the record returned to
     * onActivityResult.
     */
    private WorkRecord ttsData;
    /**
     * The file the active engine reads. In the MediaPlayer branch it is a converted copy under
     * AppPaths.getTempPath(), which onDestroy deletes. In the PCM branch it stays null until a
     * play or lyric tap picks playPath, cachePath or path.
     */
    private String tempAudioPath = null;
    private PcmPlayer mediaPlayerPcm;
    /**
     * Reported by the chosen engine; it serves as the total-time label, as the seek bar max set on
     * play, and as the bound that stops lyric polling.
     */
    private int totalDuration;
    /**
     * Last position handed to the lyric view; lyric taps set it, tick 4 refreshes it, and
     * completion resets it to 0.
     */
    int currentPosition;
    /**
     * True only when a drag began while audio was running, so releasing the thumb resumes from the
     * new position; a drag while stopped only moves the bar.
     */
    private boolean seekTracking = false;
    private boolean lrcDragging;
    boolean isDestroyed = false;
    /**
     * MediaPlayer branch only: set in onPrepared, cleared on completion or when the play button
     * stops playback. The PCM branch asks PcmPlayer.isPlaying instead.
     */
    boolean isPlaying = false;
    boolean isPcmSource = false;
    /**
     * When true, re-edit goes straight to openAnchorHome and checkAndSwitchPlayMode applies the
     * mode without the price gate.
     */
    boolean isVipRequired = false;
    /**
     * Index chosen in the loop popup; 2 makes both completion handlers restart from 0, and
     * updateLoopModeView keeps it in step with playMode.
     */
    int loopMode = 0;
    /**
     * 1 is single play (the default) and 0 is loop; updateLoopModeView maps it onto loopMode and
     * the button.
     */
    private int playMode = 1;

    /**
     * Created on the main thread, so engine callbacks only post codes and the views are touched
     * there: 1 pause icon, 2 play icon, 3 progress tick, 4 lyric tick, 5 lyric reload, 6 export
     * after WorkPresenter succeeds. onDestroy removes everything still queued.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mPlayBtn.setImageResource(R.mipmap.btn_pause_black);
                    break;
                case 2:
                    mPlayBtn.setImageResource(R.mipmap.btn_play_black);
                    break;
                // Reads the position from whichever engine isPcmSource selects, then reposts
                // itself. Callers remove code 3 before starting a new chain so the ticks do not
                // double.
                case 3:
                    playAlertIfRecording();
                    if (isPcmSource) {
                        seekbar.setProgress(mediaPlayerPcm.getCurrentPosition());
                        playedDur.setText(TimeUtils.formatTime(mediaPlayerPcm.getCurrentPosition()));
                    } else {
                        seekbar.setProgress(MediaPlayerUtils.getCurrentPosition());
                        playedDur.setText(TimeUtils.formatTime(MediaPlayerUtils.getCurrentPosition()));
                    }
                    //4.2 循环调用大约每100ms更新一次状态
                    uiHandler.sendEmptyMessageDelayed(3, 100);
                    break;
                case 4:
                    updateLrcProgress();
                    break;
                // Posted 300 ms after a remote lyric download; reloads the lyrics, which now come
                // from the saved lrcPath, and restarts lyric polling.
                case 5:
                    loadLrcFile();
                    updateLrcProgress();
                    break;
                // arg1 is 1 when WorkPresenter answered "2", which marks and saves the record as
                // exported first. arg2 1 opens ExportActivity with type 1 and anything else with
                // type 0, so a type 2 request arriving here opens as 0.
                case 6:
                    WorkRecord record = (WorkRecord) msg.obj;
                    if (msg.arg1 == 1) {
                        record.exported = true;
                        WorkRepository.getInstance(MusicPlayerActivity2.this).save(record);
                    }
                    ExportActivity.startExport(MusicPlayerActivity2.this, "tts", msg.arg2 == 1 ? 1 : 0, record, false);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_player2;
    }

    /**
     * Reads the work, fills the header, picks the engine and duration, then loads the avatar,
     * lyrics and listeners. A missing extra shows a toast and finishes before any engine is
     * created.
     */
    @Override
    protected void initViews() {
        ttsData = (WorkRecord) getIntent().getSerializableExtra("tts_data");
        mRightTv.setVisibility(View.VISIBLE);
        mBackIv.setOnClickListener(view-> onBackIconClick(view));
        if (ttsData != null) {
            mTitleTv.setText(ttsData.title);
            // Only a present work gets the 17x19 dp edit icon and a title click for renaming.
            UiUtils.setDrawableEnd(MusicPlayerActivity2.this, mTitleTv, R.mipmap.ic_edit, DisplayUtils.dp2px(17), DisplayUtils.dp2px(19));
            mTitleTv.setOnClickListener(view-> onTitleClick(view));
        } else {
            mTitleTv.setText("作品试听");
        }
        mRightTv.setText("完成");
        applyImmersionView(findViewById(R.id.m_root_ll));
        // Registered ahead of the null check, so even an activity that finishes at once is paired
        // with the unregister in onDestroy.
        RxBus.get().register(this);
        if (ttsData == null) {
            ToastUtils.show(this,"合成异常_请重新合成");
            finish();
            return;
        }
        // A path ending in "pcm" selects PcmPlayer, with the duration of its mix (playPath), else
        // the one taken from ttsData. Any
        // other work (its mix, else its path) plays through MediaPlayerUtils from a plain copy at
        // the temp path, a .mykj mix decoded. isPcmSource decides which engine every later call uses.
        if (ttsData.path.endsWith("pcm")) {
            isPcmSource = true;
            mediaPlayerPcm = new PcmPlayer();
            mediaPlayerPcm.prepare(this);
            // Uses the same 16000, 1, 16 arguments as every other PcmSource built here, so
            // durations and seek positions agree with playback.
            totalDuration = FileUtils.exists(ttsData.playPath)
                    ? new PcmSource(ttsData.playPath, 16000, 1, 16).getDuration() : (int) ttsData.duration;
        } else {
            isPcmSource = false;
            // The converted copy goes to the shared temp path, which exitToHome and onDestroy
            // delete along with the cache and release paths.
            tempAudioPath = AppPaths.getTempPath();
            AudioConverter.convert(StringUtils.isNotEmpty(ttsData.playPath) ? ttsData.playPath : ttsData.path, tempAudioPath);
            // The duration is routed through its string form into an int, keeping whatever unit
            // MediaPlayerUtils returns.
            totalDuration = Integer.parseInt(MediaPlayerUtils.getDuration(tempAudioPath) + "");
        }
        // A value ending in "mp3" without the dot gets one inserted: "abcmp3" becomes "abc.mp3". A
        // value already ending in ".mp3", or not ending in mp3, is left as is.
        if (!StringUtils.isEmpty(ttsData.isRemote)) {
            if (!ttsData.isRemote.endsWith(".mp3")){
                if (ttsData.isRemote.endsWith("mp3")){
                    ttsData.isRemote = ttsData.isRemote.substring(0,ttsData.isRemote.length() - 3) + ".mp3";
                }
            }
        }
        // Persists the record, including any isRemote change, before the rest of the screen reads
        // it.
        WorkRepository.getInstance(this).save(ttsData);
        totalDur.setText(TimeUtils.formatTime(totalDuration));
        playedDur.setText("00:00");
        // anchorNames is ';'-separated and only the first name is looked up. With no match the
        // user's photo is shown with the default placeholder, and the name and character count
        // stay unset.
        Anchor anchor = AnchorManager.instance().getAnchorByName(ttsData.anchorNames.split(";")[0]);
        if (anchor != null) {
            AvatarLoader.load(this, mAnchorIv, anchor);
            mAnchorNameTv.setText(anchor.getDetail().getAnchor().getName());
            // Shows the character count of the text; a 120-character text reads "120字".
            mLengthTv.setText(ttsData.text.length() + "字");
        } else {
            String avatarUrl = UserInfo.getInstance().photo;
            ImageLoader imageLoader = ImageLoader.with(this);
            imageLoader.placeholder(R.mipmap.avatar_default, R.mipmap.avatar_default);
            imageLoader.load(avatarUrl);
            imageLoader.into(mAnchorIv);
        }




        ChargeCacheManager.getInstance(this).applyChargeState(ttsData);
        loadLrcFile();
        // Tapping a lyric line seeks to its time; time 0 reloads the lyrics first.
        mLrcView.setOnPlayClickListener(new LrcView.OnPlayClickListener() {
            @Override
            public boolean onPlayClick(long time) {
                lrcDragging = true;
                currentPosition = (int) time;
                if (currentPosition == 0) {
                    loadLrcFile();
                }
                // The PCM path stops the current source. On first use it picks playPath, then an
                // existing cachePath, then path, and the completion restart reads the same file.
                if (isPcmSource) {
                    mediaPlayerPcm.stop();
                    if (tempAudioPath == null) {
                        tempAudioPath = FileUtils.exists(ttsData.playPath) ? ttsData.playPath
                                : StringUtils.isNotEmpty(ttsData.cachePath) && FileUtils.exists(ttsData.cachePath) ? ttsData.cachePath : ttsData.path;
                    }
                    try {
                        PcmSource pcmSource = new PcmSource(tempAudioPath, 16000, 1, 16);
                        pcmSource.seekTo(currentPosition);
                        mediaPlayerPcm.play(pcmSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    stopPlayback();
                    playFromPosition(currentPosition);
                }
                return true;
            }
        });
        //音频进度条拖动
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Resumes only when onStartTrackingTouch found audio running. PCM opens a new source
            // at the bar position. The other branch prepares again, because the drag released the
            // player.
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                if (seekTracking) {
                    if (isPcmSource) {
                        PcmSource pcmSource = new PcmSource(tempAudioPath, 16000, 1, 16);
                        pcmSource.seekTo(seekbar.getProgress());
                        mediaPlayerPcm.play(pcmSource);
                    } else {
                        playFromPosition(seekbar.getProgress());
                    }
                }
                seekTracking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                if (isPcmSource) {
                    if (mediaPlayerPcm.isPlaying()) {
                        seekTracking = true;
                        mediaPlayerPcm.pause();
                    } else {
                        seekTracking = false;
                    }
                } else {
                    if (!MediaPlayerUtils.isIdle()) {
                        seekTracking = true;
                        MediaPlayerUtils.release();
                    } else {
                        seekTracking = false;
                    }
                }
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            }
        });
    }

    @Override
    protected boolean shouldMonitorAudio() {
        return true;
    }

    /**
     * Marks the activity destroyed so a late MediaPlayer completion leaves the views alone. It
     * then drops all queued handler work, frees whichever engine was used, and deletes the temp,
     * cache and release paths.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        RxBus.get().unregister(this);
        uiHandler.removeCallbacksAndMessages(null);
        if (isPcmSource) {
            if (mediaPlayerPcm != null) {
                mediaPlayerPcm.release();
            }
        } else {
            if (tempAudioPath != null) {
                // Only the MediaPlayer branch's converted copy is deleted. In the PCM branch
                // tempAudioPath points at the work's own files.
                new File(tempAudioPath).delete();
            }
            MediaPlayerUtils.release();
        }
        FileUtils.delete(AppPaths.getTempPath());
        FileUtils.delete(AppPaths.getCachePath());
        FileUtils.delete(AppPaths.getReleasePath());
    }

    private void onBackIconClick(View view) {
        onBackPressed();
    }

    /**
     * Back, the back icon and the right-hand button all leave through exitToHome rather than a
     * plain finish.
     */
    @Override
    public void onBackPressed() {
        exitToHome();
    }

    @OnClick({R.id.loop_play_tv, R.id.re_edit_tv, R.id.m_right_tv, R.id.mp3_download_tv, R.id.mp4_download_tv, R.id.link_download_tv, R.id.m_play_btn, R.id.share_tv})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loop_play_tv:
                // Preselects the popup with the current loopMode; a value other than 0, 1 or 2
                // leaves it unset.
                LoopModePopup popup = new LoopModePopup(this, 1);
                switch (loopMode) {
                    case 0:
                        popup.setMode(0);
                        break;
                    case 1:
                        popup.setMode(1);
                        break;
                    case 2:
                        popup.setMode(2);
                        break;
                }
                // loopMode takes the position first. Position 0 switches to single play at once,
                // and position 2 requests loop through the price gate in checkAndSwitchPlayMode.
                popup.setOnModeSelectListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        loopMode = position;
                        switch (position) {
                            case 0:
                                playMode = 1;
                                updateLoopModeView();
                                break;
                            case 2:
                                checkAndSwitchPlayMode(0);
                                break;
                        }
                    }
                });
                // Offset upward by 120 dp from the loop button.
                popup.showAsDropDown(loop_play_tv, 0, -DisplayUtils.dp2px(120));
                break;
            case R.id.re_edit_tv:
                onReEditClick();
                break;
            case R.id.m_right_tv:
                exitToHome();
                break;
            // Export types passed on: 0 for the MP3 button, 1 for MP4, 2 for the link button.
            case R.id.mp3_download_tv:
                exportAudio(0);
                break;
            case R.id.mp4_download_tv:
                exportAudio(1);
                break;
            case R.id.link_download_tv:
                exportAudio(2);
                break;
            // Toggles playback. A running PCM player pauses; otherwise a source is reopened from
            // the preferred file at the bar position. A playing MediaPlayer is released with the
            // icon reset; otherwise it is prepared from the bar position. The bar max is set on
            // each start.
            case R.id.m_play_btn:
                if (isPcmSource) {
                    if (mediaPlayerPcm == null) {
                        mediaPlayerPcm = new PcmPlayer();
                        mediaPlayerPcm.prepare(this);
                    }
                    if (mediaPlayerPcm.isPlaying()) {
                        mediaPlayerPcm.pause();
                        return;
                    } else {
                        // Prefers the mix (playPath), then ttsData.cachePath when it names an
                        // existing file, otherwise falls back to ttsData.path.
                        if (FileUtils.exists(ttsData.playPath)) {
                            tempAudioPath = ttsData.playPath;
                        } else if (StringUtils.isNotEmpty(ttsData.cachePath) && FileUtils.exists(ttsData.cachePath)){
                            if (new File(ttsData.cachePath).exists()){
                                tempAudioPath = ttsData.cachePath;
                            }
                        }else {
                            tempAudioPath = ttsData.path;
                        }
                        try {
                            PcmSource pcmSource = new PcmSource(tempAudioPath, 16000, 1, 16);
                            pcmSource.seekTo(seekbar.getProgress());
                            mediaPlayerPcm.play(pcmSource);
                            seekbar.setMax(totalDuration);
                        } catch (Exception e) {
                            Toast.makeText(this, "播放错误", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (isPlaying) {
                        isPlaying = false;
                        stopPlayback();
                        return;
                    }
                    playFromPosition(seekbar.getProgress());
                    seekbar.setMax(totalDuration);
                }
                break;
        }
    }

    /**
     * Asks WorkPresenter to process the work by recordId. Success is handed to uiHandler as
     * message 6, so the export starts on the main thread. Failure toasts on the UI thread, falling
     * back to a generic text when msg is empty.
     */
    private void downloadAndSaveAudio(int type) {
        WorkPresenter userPresenter = new WorkPresenter(this);
        userPresenter.start(ttsData.recordId, new ResultCallback() {
            @Override
            public void onFailed(String msg) {
                runOnUiThread(() -> toast(StringUtils.isEmpty(msg) ? "导出失败" : msg));
            }

            @Override
            public void onSuccess(String msg) {
                Message message = new Message();
                message.obj = ttsData;
                message.what = 6;
                message.arg2 = type;
                // Only the reply "2" sets arg1 to 1, which makes message 6 mark and save the
                // record as exported.
                if (msg.equals("2")) {
                    message.arg1 = 1;
                } else {
                    message.arg1 = 0;
                }
                uiHandler.sendMessage(message);
            }

            @Override
            public void onFailed(String msg, String code) {
                ResultCallback.super.onFailed(msg, code);
            }
        });
    }

    /**
     * PCM is only paused here and released later by onDestroy; MediaPlayer is released at once.
     * Pending ticks are cleared, the temp, cache and release paths are deleted, home is told to
     * refresh and reopened at index 2, and this activity finishes.
     */
    private void exitToHome() {
        if (isPcmSource) {
            if (mediaPlayerPcm != null && mediaPlayerPcm.isPlaying()){
                mediaPlayerPcm.pause();
            }
        }else {
            MediaPlayerUtils.release();
        }
        uiHandler.removeCallbacksAndMessages(null);
        setResult(RESULT_OK);
        FileUtils.delete(AppPaths.getTempPath());
        FileUtils.delete(AppPaths.getCachePath());
        FileUtils.delete(AppPaths.getReleasePath());
        // count 2 matches the "index" extra passed to HomeActivity below.
        BusEvent refreshData = new BusEvent("home_index");
        refreshData.count = 2;
        RxBus.get().post("refresh", refreshData);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("index",2);
        startActivity(intent);
        finish();
    }

    /**
     * Copies the first anchor, the background music (empty when unset) and the text into SettingsStore
     * and AppSettings "cache" before HomeActivity opens. The refresh events are posted first. This
     * method does not finish the activity; its caller does.
     */
    private void openAnchorHome() {
        BusEvent refreshData = new BusEvent("home_index");
        refreshData.count = 2;
        RxBus.get().post("refresh", refreshData);
        Intent intent = new Intent(this, HomeActivity.class);
        String text = ttsData.text.trim();
        Anchor anchor = AnchorManager.instance().getAnchorByName(ttsData.anchorNames.split(";")[0]);
        if (anchor != null) {
            SettingsStore.getInstance().setVoicePersonId(anchor.getDetail().getAnchor().getId());
            SettingsStore.getInstance().setVoicePersonName(anchor.getDetail().getAnchor().getName());
            SettingsStore.getInstance().setIsSVipVoicePerson(anchor.getDetail().getAnchor().getIssvip());
        }
        if (StringUtils.isEmpty(ttsData.backgroundMusic)) {
            SettingsStore.getInstance().setBackgroundMusicUrl("");
        }else {
            SettingsStore.getInstance().setBackgroundMusicUrl(ttsData.backgroundMusic);
        }
        // When SettingsStore enables clipboard copying, the trimmed text is also put on the
        // clipboard.
        if (SettingsStore.getInstance().isClipboardEnable()) {
            ClipboardManager cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(text);
        }
        // The trimmed text is stored in SharedPrefs under "cache", then "anchor" and "txtInput"
        // refresh events are posted before HomeActivity starts.
        SharedPrefs.put(this, "cache", text);
        RxBus.get().post("refresh", new BusEvent("anchor"));
        RxBus.get().post("refresh", new BusEvent("txtInput"));
        startActivity(intent);
    }

    /**
     * isVipRequired or a single-anchor text goes to openAnchorHome. An empty text opens the TTS
     * settings screen with the work, and a multi-anchor text opens nothing. Every case then
     * finishes, leaving cleanup to onDestroy.
     */
    private void onReEditClick() {
        if (isVipRequired) {
            openAnchorHome();
        } else {
            if (StringUtils.isEmpty(ttsData.text)) {
                TTsSettingsActivity2.start2(this, ttsData);
            } else if (ttsData.anchorNames.split(";").length == 1) {
                openAnchorHome();
            }
        }
        finish();
    }

    /**
     * Opens the title editor for the work; only the header text is updated here when a new title
     * comes back.
     */
    private void onTitleClick(View view) {
        ConfirmDialog.showTitleEditor(this, ttsData, new ConfirmDialog.TitleListener() {
            @Override
            public void onCancel() {
                ConfirmDialog.TitleListener.super.onCancel();
            }

            @Override
            public void onTitleChanged(String newTitle) {
                mTitleTv.setText(newTitle);
            }
        });
    }

    /**
     * Gates a play-mode change behind the first anchor's price for ttsData.length. A zero price,
     * isVipRequired or an exported work applies targetMode at once, as does a purchased work for a
     * VIP user. Otherwise, with RemoteConfig's feature enabled, AnchorSelectDialog applies the
     * mode on selection. With it disabled, a confirm dialog offers ChargeActivity and the mode
     * stays unchanged.
     */
    private void checkAndSwitchPlayMode(int targetMode) {
        AnchorManager anchorManager = AnchorManager.instance();
        String nameId = ttsData.anchorNames.split(";")[0];
        // Only element 0 is used; null prices leave price at 0, so the mode applies without a
        // dialog. Prices of [30, ...] give 30 and the gate.
        int[] prices = anchorManager.getAnchorPriceById(nameId, ttsData.length);
        int price = 0;
        if (prices != null) {
            price = prices[0];
        }
        // With the special flag on, a work that is VIP-free or already exported also skips the
        // gate. With it off, isVipRequired or an export skips it.
        if (UserInfo.getInstance().isVip()) {
            if (!isVipRequired && !ttsData.purchased && !ttsData.exported) {
                if (price > 0) {
                    if (RemoteConfig.getInstance(this).isFeatureEnabled()) {
                        AnchorSelectDialog anchorSelectDialog = new AnchorSelectDialog(this);
                        anchorSelectDialog.setData(ttsData);
                        anchorSelectDialog.setPrice(price);
                        anchorSelectDialog.setOnSelectListener(new AnchorSelectDialog.OnSelectListener() {
                            @Override
                            public void onSelect(WorkRecord record) {
                                // The dialog's record replaces ttsData before the mode applies, so
                                // later exports use it.
                                ttsData = record;
                                playMode = targetMode;
                                updateLoopModeView();
                            }
                        });
                        anchorSelectDialog.show();
                        return;
                    } else {
                        ConfirmDialog.showConfirm(this, "开通VIP,即可使用此功能!", "取消", "去开通", new OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // Button index 1 is the confirm choice and opens ChargeActivity at
                                // tab 0; cancelling does nothing.
                                if (position == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(MusicPlayerActivity2.this, ChargeActivity.class);
                                    intent.putExtra("index", 0);
                                    startActivity(intent);
                                }
                            }
                        });
                        return;
                    }
                } else {
                    playMode = targetMode;
                    updateLoopModeView();
                }
            } else {
                playMode = targetMode;
                updateLoopModeView();
            }
        } else {
            if (!isVipRequired && !ttsData.exported) {
                if (price > 0) {
                    if (RemoteConfig.getInstance(this).isFeatureEnabled()) {
                        AnchorSelectDialog anchorSelectDialog = new AnchorSelectDialog(this);
                        anchorSelectDialog.setData(ttsData);
                        anchorSelectDialog.setPrice(price);
                        anchorSelectDialog.setOnSelectListener(new AnchorSelectDialog.OnSelectListener() {
                            @Override
                            public void onSelect(WorkRecord record) {
                                ttsData = record;
                                playMode = targetMode;
                                updateLoopModeView();
                            }
                        });
                        anchorSelectDialog.show();
                    } else {
                        ConfirmDialog.showConfirm(this, "开通VIP,即可使用此功能!", "取消", "去开通", new OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                if (position == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(MusicPlayerActivity2.this, ChargeActivity.class);
                                    intent.putExtra("index", 0);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } else {
                    playMode = targetMode;
                    updateLoopModeView();
                }
            } else {
                playMode = targetMode;
                updateLoopModeView();
            }
        }
    }

    /**
     * Maps playMode onto loopMode and the button: 0 gives loopMode 2 with the loop icon, and 1
     * gives loopMode 0 with the single icon. Other values change nothing. The icon is 26 dp
     * square.
     */
    private void updateLoopModeView() {
        int size = DisplayUtils.dp2px(26);
        switch (playMode) {
            case 0:
                playMode = 0;
                loopMode = 2;
                UiUtils.setDrawable(MusicPlayerActivity2.this, loop_play_tv, R.mipmap.icon_choice_loop, size, size);
                loop_play_tv.setText("循环播放");
                break;
            case 1:
                playMode = 1;
                loopMode = 0;
                UiUtils.setDrawable(MusicPlayerActivity2.this, loop_play_tv, R.mipmap.icon_choice_single, size, size);
                loop_play_tv.setText("单曲播放");
                break;
        }
    }

    /**
     * Prepares tempAudioPath through MediaPlayerUtils; only once prepared does it seek, mark
     * playing, restart the ticks and show the pause icon. On completion the views reset unless
     * destroyed and the player is released. With loopMode 2 it calls itself again from 0 through a
     * new prepare.
     */
    private void playFromPosition(int position) {
        MediaPlayerUtils.play(tempAudioPath, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                isPlaying = true;
                MediaPlayerUtils.seekAndStart(position);
                if (mLrcView != null) {
                    // Lyric taps have already set currentPosition; play-button and seek-bar starts
                    // show its last value until tick 4 reads the real position 100 ms later.
                    mLrcView.updateTime(currentPosition);
                    uiHandler.sendEmptyMessageDelayed(4, 100);
                }
                uiHandler.removeMessages(3);
                uiHandler.sendEmptyMessage(1);
                //4。更新播放进度条
                uiHandler.sendEmptyMessageDelayed(3, 100);
            }
        }, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlaying = false;
                if (!isDestroyed) {
                    uiHandler.sendEmptyMessage(2);
                    uiHandler.removeMessages(3);
                    uiHandler.removeMessages(4);
                    seekbar.setProgress(0);
                    currentPosition = 0;
                    playedDur.setText("00:00");
                }
                MediaPlayerUtils.release();
                if (loopMode == 2) {
                    playFromPosition(0);
                }
            }
        });
    }

    /**
     * Clears queued icon codes before posting 2 so a pending pause icon cannot land after the play
     * icon. It then stops both tick chains and releases the player.
     */
    private void stopPlayback() {
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(3);
        MediaPlayerUtils.release();
    }

    /**
     * Uses ttsData.lrcPath when set. Otherwise it looks for the lyric directory plus id plus
     * "lrc.lrc" (id 42 gives "<dir>42lrc.lrc") and downloads it when missing. Load errors are only
     * logged.
     */
    private void loadLrcFile() {
        if (mLrcView != null) {
            try {
                if (StringUtils.isEmpty(ttsData.lrcPath)) {
                    String lrcPath = String.format("%s%slrc.lrc", AppPaths.getLrcDir(), ttsData.id);
                    if (new File(lrcPath).exists()){
                        mLrcView.loadLrc(new File(lrcPath));
                    }else {
                        loadRemoteLrc(ttsData);
                    }
                } else {
                    mLrcView.loadLrc(new File(ttsData.lrcPath));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the position from the active engine, moves the lyric highlight, and reposts every 100
     * ms while the position is at most totalDuration. It stops once the position passes the end or
     * code 4 is removed.
     */
    private void updateLrcProgress() {
        if (isPcmSource) {
            currentPosition = mediaPlayerPcm.getCurrentPosition();
        } else {
            currentPosition = MediaPlayerUtils.getCurrentPosition();
        }
        mLrcView.updateTime(currentPosition);
        if (currentPosition <= totalDuration) {
            uiHandler.sendEmptyMessageDelayed(4, 100);
        }

    }

    /**
     * Reads line by line with the platform default charset and hands each line to appendLrcLine;
     * the line breaks themselves are not appended.
     */
    public String readStreamToString(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            appendLrcLine(line, stringBuilder);
        }
        return stringBuilder.toString();
    }

    // Strips the [mm:ss.xx] time tags from a lyric line and appends the rest.
    public void appendLrcLine(String line, StringBuilder stringBuilder) {
        // Each match appends the line with its [mm:ss.xx] tags replaced by a space; "[00:01.20]Hi"
        // appends " Hi".
        Matcher matcher = Pattern.compile("\\[(\\d{2}:\\d{2}\\.\\d{2})\\]").matcher(line);
        while (matcher.find()) {
            stringBuilder.append(matcher.replaceAll(" "));
        }
    }

    /**
     * Returns without an lrcUrl. Otherwise it downloads to the path loadLrcFile checks, and on
     * success stores the stripped text as record.text and length and sets lrcPath. It queues
     * message 5 after 300 ms and caches the text under "cache_lrc_key_" plus the id. Download
     * failures are ignored.
     */
    private void loadRemoteLrc(WorkRecord record) {
        if (StringUtils.isEmpty(record.lrcUrl)) {
            return;
        }
        String lrcPath = String.format("%s%slrc.lrc", AppPaths.getLrcDir(), record.id);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.download(record.lrcUrl, lrcPath, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                try (FileInputStream fis = new FileInputStream(lrcPath)) {
                    String text = readStreamToString(fis);
                    record.text = text;
                    record.length = text.length();
                    record.lrcPath = lrcPath;
                    uiHandler.sendEmptyMessageDelayed(5, 300);
                    SharedPrefs.put(MusicPlayerActivity2.this, "cache_lrc_key_" + record.id, text);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String errorMsg) {

            }
        });
    }

    /**
     * Launches the player with the work as the "tts_data" extra that initViews reads back with
     * getSerializableExtra; a launch failure is only logged.
     */
    public static void start(Activity context, WorkRecord record) {
        try {
            Intent intent = new Intent(context, MusicPlayerActivity2.class);
            intent.putExtra("tts_data", record);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs MANAGE_EXTERNAL_STORAGE as reported by StoragePermissionHelper. Without it, a message
     * with the app name filled in explains how to grant storage access.
     */
    private void exportAudio(int type) {
        if (!StoragePermissionHelper.isPermissionGranted("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            ConfirmDialog.showMessage(this, String.format("此功能需要将合成作品存储到存储卡，您已经禁用了存储卡权限，如需使用此功能，请在\"手机设置\"->\"应用\"->\"权限管理\"里面找到%s应用，打开存储卡使用权限！", getString(R.string.app_name)));
            return;
        }
        // A local work that is not yet exported first goes through downloadAndSaveAudio. That call
        // opens ExportActivity itself (MP4 for type 1, else MP3), so the type switch below is skipped.
        if (ttsData.isLocal && !ttsData.exported) {
            downloadAndSaveAudio(type);
            return;
        }
        // Type 2 copies a link through ShareExporter; other types open ExportActivity with the
        // type unchanged.
        switch (type) {
            case 2:
                EventTracker.reportExportEvent(ttsData.anchorIds, ttsData.anchorNames);
                // Link export needs the audio at ttsData.path or ttsData.cachePath, unless sourceType
                // is 5.
                if (FileUtils.exists(ttsData.path) || FileUtils.exists(ttsData.cachePath) || ttsData.sourceType == 5) {
                    ShareExporter downloadManager = ShareExporter.getInstance(this);
                    downloadManager.setWorkData(ttsData);
                    // On success the output file is indexed in ExportIndex, export lists are
                    // refreshed, and isPaid, or exportPath when isPaid is empty, is copied to the
                    // clipboard.
                    downloadManager.exportFile(this, "tts", ExportTask.ExportType.ExportToUStorage, new ShareExporter.ExportCallback() {
                        @Override
                        public void onExportSuccess(WorkRecord path) {
                            ExportIndex.add(path.outputFile, path.anchorNames);
                            EventTracker.reportExportEvent(path.anchorIds, path.anchorNames);
                            RxBus.get().post("refresh", new BusEvent("export"));
                            if (!StringUtils.isEmpty(ttsData.isPaid)) {
                                UiUtils.copyToClipboard(ttsData.isPaid);
                            } else {
                                UiUtils.copyToClipboard(ttsData.exportPath);
                            }
                            toast("复制成功");
                        }

                        @Override
                        public void onExportFailed(boolean isCache) {
                            EventTracker.reportExportEvent(ttsData.anchorIds, ttsData.anchorNames);
                            if (isCache) {
                                ExportIndex.add(ttsData.outputFile, ttsData.anchorNames);
                                RxBus.get().post("refresh", new BusEvent("export"));
                                if (!StringUtils.isEmpty(ttsData.isPaid)) {
                                    UiUtils.copyToClipboard(ttsData.isPaid);
                                } else {
                                    UiUtils.copyToClipboard(ttsData.exportPath);
                                }
                                toast("复制成功");
                            }

                        }
                    });
                } else {
                    ConfirmDialog.show(this, null, getResources().getString(R.string.file_not_exist));
                }
                break;
            default:
                ExportActivity.startExport(this, "tts", type, ttsData, false);
                break;
        }

    }

    /**
     * Runs on the main thread for the "refresh" tag. Only "pay_export_success" changes state: it
     * marks the work exported, so exportAudio skips downloadAndSaveAudio and the loop gate lets
     * the mode through.
     */
    @Subscribe(tags = {
            @Tag("refresh")
    }, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent refresh) {
        if (refresh.code.equals("pay_export_success")) {
            ttsData.exported = true;
        }
    }

    /**
     * For request 1000, the "data" record from the returned Intent replaces ttsData; a result
     * without an Intent is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_DATA) {
            WorkRecord record = (WorkRecord) data.getSerializableExtra("data");
            ttsData = record;
            if (!record.purchased) {
                if (record.exported) {
                }
            }
        }
    }

    int REQUEST_CODE_DATA = 1000;

    ///////////////////////////////////////////////////////////////////////////
    // implement PlaybackListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPlayStarted() {
        if (mLrcView != null) {
            mLrcView.updateTime(currentPosition);
            uiHandler.sendEmptyMessageDelayed(4, 100);
        }
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessage(1);
        uiHandler.sendEmptyMessageDelayed(3, 100);
    }

    @Override
    public void onPlayStopped() {
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
        uiHandler.removeMessages(3);
    }

    @Override
    public void onPlayCompleted() {
        // PcmPlayer reports completion on its own thread; the views are reset on the main one.
        runOnUiThread(() -> {
        if (!isDestroyed) {
            uiHandler.sendEmptyMessage(2);
            uiHandler.removeMessages(3);
            seekbar.setProgress(0);
            currentPosition = 0;
            playedDur.setText("00:00");
            // Loop mode reopens tempAudioPath from the start; otherwise playback stays stopped at
            // 0 with the play icon.
            if (loopMode == 2) {
                PcmSource pcmSource = new PcmSource(tempAudioPath, 16000, 1, 16);
                mediaPlayerPcm.play(pcmSource);
            }
        }
        });
    }

    @Override
    public void onExportDone() {

    }

}
