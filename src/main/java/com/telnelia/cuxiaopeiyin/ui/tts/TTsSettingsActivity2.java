/*
 * Lets the user take one synthesized speech clip and set background music, text loops, delays and
 * volumes, then mixes it, previews it and saves it as a record. Click, switch and volume handlers
 * change counters and flags, refreshBgmUi redraws the controls, and resetPlayback marks any
 * earlier mix as stale. Either play button calls startProcessing, which runs processMix on a
 * worker thread; the chain then goes concatAndMix, mixAndSave, prepareOutput, exportMixedFile and
 * finally onSynthesizeSuccess on the UI thread. Every step checks isActive, so clearing processing
 * stops the chain. saveAfterMix decides whether a finished mix is previewed or saved through
 * saveRecord, which ends in commitSave posting a refresh event that onRefresh answers by opening
 * the player.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.coin.pay.CoinPayHelper;
import com.telnelia.cuxiaopeiyin.audio.ffmpeg.AudioCommands;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.data.account.AccountManager;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.core.music.SongRepository;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.play.MusicPlayerActivity2;
import com.telnelia.widget.VolumeView;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import app.lrc.writer.LrcWriter;
import app.lrc.writer.StaveTiming;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class TTsSettingsActivity2 extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        VolumeView.ProgressListener {

    /**
     * Request code used by launch when it starts this screen with startActivityForResult.
     */
    private static final int REQ_CODE = 1000;
    /**
     * Fallback for freeTextLimit until initView reads the limit from RemoteConfig.
     */
    private static final int DEFAULT_FREE_TEXT_LIMIT = 5000;
    private SeekBar durBar;
    LinearLayout bgMusicLayout;
    private TextView titleTv;
    private TextView textIntvlDur;
    RelativeLayout voiceRl;
    private TextView bgmDurTitle;
    private ImageView playPbBtn;
    private TextView playBtn;
    private TextView loopTimesTv;
    private ImageView offsetMinus;
    /**
     * Gap in seconds placed between speech loops; startProcessing sets it before each synthesis
     * and buildPlaybackPath, processMix and the LRC writers read it.
     */
    private float intervalOffset;
    private TextView closeMusicTv;
    private ImageView loopPlus;
    /**
     * Volatile because worker threads and ffmpeg or download callbacks read it through isActive.
     * dismissLoading and onDestroy clear it, which makes every later pipeline step return early.
     */
    private volatile boolean processing;
    View bgMusicLine;
    RelativeLayout loopNumRl;
    VolumeView musicView;
    private View bgmDurView;
    private TextView bgmDurDur;
    private TextView volumeHint;
    private CheckBox bgmVolCheck;
    private View bgmLoopOptions;
    RelativeLayout loopRl;
    /**
     * Number of speech repetitions actually mixed. processMix sets it: 1 for the speech-only path,
     * the LoopCalc result when looping to the music end, or the user's loopCountValue otherwise.
     * saveRecord and the LRC writers use this value, not loopCountValue.
     */
    private int loopCount;
    /**
     * Set while refreshBgmUi calls setChecked, so the checked-change listeners can tell a
     * programmatic change from a user tap and skip their side effects.
     */
    private boolean updatingUi;
    private ImageView textOffsetPlus;
    private Switch loopSwitch;
    private TextView bgmTitleTv;
    /**
     * Length in milliseconds of the decoded speech file, measured in processMix and used for loop
     * timing and the LRC files.
     */
    private long speechDuration;
    private TextView loopTv;
    private MusicInfo musicItem;
    /**
     * The user's music toggle. bgmActive is derived from it and also needs a usable music name.
     */
    private boolean musicEnabled;
    LinearLayout loopLl;
    private AlertDialog loadingDialog;
    private TextView offsetTitle;
    RelativeLayout loopInvlRl;
    VolumeView textView;
    private TextView totalDur;
    private WorkRecord songInfo;
    LinearLayout musicChooseLayout;
    /**
     * When true, the text repeats until the background music ends instead of a fixed number of
     * times; the loop-count and extra-duration rows are then hidden.
     */
    private boolean playToMusicEnd;
    private ImageView bgmDurTimePlus;
    String recordName;
    private TextView playDur;
    /**
     * bgmActive as it was on the previous updateBgmState call, so only a real change of music
     * state resets the interval defaults.
     */
    private boolean lastBgmActive;
    private Switch musicEnabledSwitch;
    /**
     * Background music length in milliseconds, taken from CommonUtils or, failing that, from
     * FFprobe; it stays 0 when there is no music.
     */
    private long bgmDuration;
    private ImageView textIntvlPlus;
    private ImageView bgmDurMinus;
    private CheckBox bgmPlayEndBtn;
    private TextView bgmSetTitle;
    private ImageView loopMinus;
    private ImageView textIntvlMinus;
    private TextView bgmVolTitle;
    private TextView offsetDur;
    /**
     * Texts whose length is above this limit must be paid for in commitSave unless songInfo is
     * already charged.
     */
    private int freeTextLimit = DEFAULT_FREE_TEXT_LIMIT;
    /**
     * Loop count chosen with the steppers, kept between 1 and 10 by onClick.
     */
    private int loopCountValue = 1;
    /**
     * Seconds of silence before the first speech segment. startProcessing sets it from the config
     * delay plus startTime.
     */
    private float startOffset = 0.0F;
    /**
     * startTime and endTime come from the intent extras start and end. They feed the offsets in
     * startProcessing and the defaults in resetIntervalDefaults.
     */
    float startTime = 0.0F;
    float endTime = 0.0F;
    /**
     * startIndex, bgmDurCount and intervalCount are the stepper counters, each held between 0 and
     * 99 by onClick. buildMixConfig passes them to MixParams.createMixConfig.
     */
    int startIndex = 0;
    int bgmDurCount = 0;
    int intervalCount = 0;
    /**
     * Seconds of tail after the last speech segment; the initial 2.0 holds until startProcessing
     * recomputes it.
     */
    private float endOffset = 2.0F;
    /**
     * Whether the music is lowered while speech plays. processMix turns this into the volume
     * expression for ffmpeg.
     */
    private boolean duckMusic = true;
    /**
     * True only when music is switched on and a usable music name is stored; updateBgmState
     * recomputes it.
     */
    private boolean bgmActive = true;
    /**
     * Set by the save button so that onSynthesizeSuccess saves the new mix instead of previewing
     * it.
     */
    private boolean saveAfterMix = false;
    /**
     * True once a mix matching the current settings exists. Any settings change clears it so the
     * next play or save builds a new mix.
     */
    boolean synthesized = false;
    /**
     * Message what == 2 drives the playback progress poll; playPreview schedules the first message
     * and updateProgressTimer schedules each later one.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 2) {
                TTsSettingsActivity2.this.updateProgressTimer();
            }
            return false;
        }
    });

    /**
     * Turns the mixed file into the format chosen for songInfo.mixPath by its extension: .pcm is
     * converted, .mp3 is copied, anything else is encoded with MykjCodec. The target is deleted
     * first, so the zero-length check below sees only this run's output. The outcome is posted to
     * the UI thread because this runs on a worker or callback thread.
     */
    private void exportMixedFile() {
        if (!isActive()) {
            return;
        }
        String mixedPath = AppPaths.getMixedFile();
        String targetPath = songInfo.mixPath;
        FileUtils.delete(targetPath);
        try {
            if (targetPath.endsWith(".pcm")) {
                AudioCommands.convertPcm(mixedPath, targetPath, null);
            } else if (targetPath.endsWith(".mp3")) {
                FileUtils.copyFile(new File(mixedPath), new File(targetPath));
            } else {
                AudioConverter.copy(mixedPath, targetPath);
            }
        } catch (IOException e) {
            runOnUiThread(() -> onExportFailed());
            return;
        }
        // An encoder that writes nothing without throwing still counts as a failure, so an empty
        // mixPath is never saved.
        if (new File(targetPath).length() == 0L) {
            runOnUiThread(() -> onSynthesizeEmpty());
            return;
        }
        runOnUiThread(() -> onSynthesizeSuccess(mixedPath));
    }

    /**
     * Makes sure the head clip exists, puts the headless mix into the cache file, backs it up to
     * oldMixPath, and prepends the head at the given volume into the mixed file. On success it
     * continues to exportMixedFile; a copy or ffmpeg failure ends in showFailure.
     */
    private void prepareOutput(String input, String volume) {
        if (!isActive()) {
            return;
        }
        String headPath = AppPaths.getHeadFile();
        // Copies the head from the raw resources only when missing, so later runs reuse the file
        // already on disk.
        if (!new File(headPath).exists()) {
            FileUtils.copyRawFile(this, R.raw.aigc_head, "aigc_head.mp3", AppPaths.getAssetDir());
        }
        File file = new File(AppPaths.getCacheFile());
        try {
            File source = new File(input);
            // The speech-only path passes the cache file itself, and copying a file onto itself is
            // skipped.
            if (!source.equals(file)) {
                FileUtils.copyFile(source, file);
            }
            // oldMixPath keeps the mix without the head prefix; the mixed file written next gets
            // the head.
            FileUtils.copyFile(file, new File(songInfo.oldMixPath));
        } catch (IOException e) {
            runOnUiThread(() -> onCopyFailed());
            return;
        }
        AudioCommands.prependHead(headPath, file.getAbsolutePath(), volume, AppPaths.getMixedFile(),
                new AudioCommands.AudioCallback() {
            private void onFailed(int returnCode) {
                TTsSettingsActivity2.this.showFailure("合成失败", returnCode);
            }

            @Override
            public void onComplete(int returnCode, String output) {
                // A return code of 0 means ffmpeg succeeded. Any other code is reported through
                // showFailure on the UI thread.
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    TTsSettingsActivity2.this.exportMixedFile();
                } else {
                    TTsSettingsActivity2.this.runOnUiThread(() -> onFailed(returnCode));
                }
            }

            @Override
            public void onProgress(int progress) {}
        });
    }

    /**
     * Puts the flag and counter fields onto the controls. The setChecked calls sit inside
     * try/finally with updatingUi set, so their listeners do nothing, and the flag is cleared even
     * if one of them throws.
     */
    private void refreshBgmUi() {
        boolean loopEnabled = loopSwitch.isChecked();
        updatingUi = true;
        try {
            musicEnabledSwitch.setChecked(musicEnabled);
            bgmPlayEndBtn.setChecked(playToMusicEnd);
            bgmVolCheck.setChecked(duckMusic);
        } finally {
            updatingUi = false;
        }
        loopLl.setVisibility(loopEnabled ? View.VISIBLE : View.GONE);
        loopTv.setText(loopEnabled ? "文本循环已开启" : "文本循环已关闭");
        loopNumRl.setVisibility(playToMusicEnd ? View.GONE : View.VISIBLE);
        // The interval row is hidden only when the text neither loops to the music end nor
        // repeats. Example: loopCountValue 1 and playToMusicEnd false hides it; loopCountValue 2
        // shows it.
        loopInvlRl.setVisibility(!playToMusicEnd && loopCountValue <= 1 ? View.GONE : View.VISIBLE);
        bgmDurView.setVisibility(playToMusicEnd ? View.GONE : View.VISIBLE);
        bgmLoopOptions.setVisibility(bgmActive ? View.VISIBLE : View.GONE);
        bgmPlayEndBtn.setEnabled(bgmActive);
        bgmVolCheck.setEnabled(bgmActive);
        loopTimesTv.setText(String.valueOf(loopCountValue));
        textIntvlDur.setText(String.valueOf(intervalCount));
        offsetDur.setText(String.valueOf(startIndex));
        bgmDurDur.setText(String.valueOf(bgmDurCount));
        // Each minus icon looks selected only when one more decrement is possible. Loops stop at
        // 1; the other counters stop at 0.
        loopMinus.setImageResource(loopCountValue > 1 ? R.mipmap.minus_sel : R.mipmap.minus_nor);
        textIntvlMinus.setImageResource(intervalCount > 0 ? R.mipmap.minus_sel : R.mipmap.minus_nor);
        offsetMinus.setImageResource(startIndex > 0 ? R.mipmap.minus_sel : R.mipmap.minus_nor);
        bgmDurMinus.setImageResource(bgmDurCount <= 0 ? R.mipmap.minus_nor : R.mipmap.minus_sel);
        offsetTitle.setText(getString(R.string.tts_play_delay, Integer.valueOf(startIndex), "文本"));
        bgmDurTitle.setText(getString(R.string.bgm_continue_dur, "" + bgmDurCount));
    }

    /**
     * When the user clears "play to music end", the loop count goes back to 1 before the controls
     * are redrawn and the old mix is discarded.
     */
    private void onPlayEndChanged(CompoundButton button, boolean isChecked) {
        if (updatingUi) {
            return;
        }
        playToMusicEnd = isChecked;
        if (!isChecked) {
            loopCountValue = 1;
        }
        refreshBgmUi();
        resetPlayback();
    }

    /**
     * Programmatic changes made by refreshBgmUi are ignored. A user toggle recomputes the music
     * state and discards the old mix.
     */
    private void onMusicEnabledChanged(CompoundButton button, boolean isChecked) {
        if (!updatingUi) {
            musicEnabled = isChecked;
            updateBgmState();
            resetPlayback();
        }
    }

    /**
     * Builds the record from the current mix and settings. isFastClick(800) drops a repeated tap
     * within 800 ms. Most fields come from buildMixConfig and AppConfig; the duration is the mixed
     * file's length in milliseconds divided by 1000.
     */
    private void saveRecord() {
        if (!CommonUtils.isFastClick(800)) {
            saveAfterMix = false;
            playBtn.setClickable(true);
            MixParams.MixConfig config = buildMixConfig();
            songInfo.offsetA = 0;
            songInfo.offsetB = 0;
            if (StringUtils.isEmpty(songInfo.voice)) {
                songInfo.voice = SettingsStore.getInstance().getVoicePersonId();
            }
            // The voice the work was composed with; a multi-voice compose names its voices in anchorName.
            // A recording (type 3) has no voice.
            if (songInfo.type != 3 && StringUtils.isEmpty(songInfo.anchorNames)) {
                songInfo.anchorNames = StringUtils.isEmpty(songInfo.anchorName)
                        ? SettingsStore.getInstance().getVoicePersonName() : songInfo.anchorName;
            }
            songInfo.voiceStyle = SettingsStore.getInstance().getVoiceEmotion();
            songInfo.interval = config.afterTime;
            songInfo.startDelay = config.beforeTime;
            songInfo.endDelay = config.intervalTime;
            // Uses the loop count computed in processMix, which for play-to-end can be far more
            // than the stepper value.
            songInfo.loopCount = loopCount;
            songInfo.loopToMusicEnd = config.fixedLength ? 1 : 0;
            songInfo.duckMusic = config.keepLength ? 1 : 0;
            songInfo.textVolume = "" + getTextVolume();
            songInfo.musicVolume = "" + config.volumeRatio;
            songInfo.volume = "" + config.volumeRatio;
            UserInfo.getInstance(this);
            songInfo.vipLevel = UserInfo.vipLevel;
            songInfo.createTime = TimeUtils.format("" + System.currentTimeMillis() / 1000L,
                    "yyyy-MM-dd HH:mm:ss");
            // The price applies only to texts that are not free and that have anchors. It is
            // looked up for the first id in the semicolon-separated anchorIds list and the text
            // length.
            songInfo.price = !songInfo.isFree && !StringUtils.isEmpty(songInfo.anchorIds)
                    ? AnchorManager.instance().getAnchorPriceById(songInfo.anchorIds.split(";")[0],
                    songInfo.length)[0] : 0;
            songInfo.playPath = songInfo.mixPath;
            songInfo.musicName = bgmActive ? musicItem.name : "";
            String url;
            if (bgmActive) {
                url = musicItem.url;
            } else {
                url = "";
            }
            // The music URL is stored only when MusicCache does not report it as expired at this
            // moment; otherwise it is left empty.
            songInfo.bgmUrl = UrlUtils.isUrlExpired(url, System.currentTimeMillis()) ? "" : url;
            songInfo.speed = SettingsStore.getInstance().getVoiceSpeed();
            songInfo.pitch = SettingsStore.getInstance().getPitch();
            songInfo.durationSecs = "" + MediaPlayerUtils.getDuration(AppPaths.getMixedFile()) / 1000L;
            saveAndRefresh();
        }
    }

    /**
     * Picks the record name. It is the first 10 characters of the text when there is text,
     * otherwise the title. If the name is empty before or after sanitizing, fileId is used.
     * Example: text "abcdefghijkl" gives "abcdefghij". The naming runs before saving because
     * updateRecordInfo needs recordName.
     */
    private void saveAndRefresh() {
        String text = songInfo.text;
        String name;
        if (StringUtils.isEmpty(text)) {
            name = songInfo.title;
        } else {
            name = text.substring(0, Math.min(text.length(), 10));
        }
        recordName = name;
        if (StringUtils.isEmpty(name)) {
            recordName = songInfo.fileId;
        }
        if (StringUtils.isEmpty(recordName = StringUtils.clean(FileUtils.sanitize(recordName)))) {
            recordName = songInfo.fileId;
        }
        updateRecordInfo();
        prepareAndSave();
    }

    /**
     * type: 0 playing, 1 paused, 2 stopped
     */
    final void updatePlayState(int type) {
        if (type == 0) {
            // The cached duration is a long; it is clamped into int range because SeekBar.setMax
            // takes an int.
            int total = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, MediaPlayerUtils.getCurrentDuration()));
            playDur.setText(formatTime(0));
            totalDur.setText(TimeUtils.formatTime(total));
            durBar.setProgress(0);
            durBar.setMax(total);
            playPbBtn.setImageResource(R.mipmap.btn_pause_black);
        } else if (type == 1) {
            playPbBtn.setImageResource(R.mipmap.btn_play_black);
        } else if (type == 2) {
            MediaPlayerUtils.release();
            playDur.setText("00:00");
            // After a synthesis the total shows the mixed file's length; before one,
            // updateTotalDurForDefault shows the length of the default synthesizer file.
            if (synthesized) {
                totalDur.setText(TimeUtils.formatTime(MediaPlayerUtils.getDuration(AppPaths.getMixedFile())
                        .longValue()));
            } else {
                updateTotalDurForDefault();
            }
            durBar.setProgress(0);
            playPbBtn.setImageResource(R.mipmap.btn_play_black);
        }
        durBar.setProgress(0);
    }

    /**
     * Searches the default list and then the extra list for an item whose name matches, ignoring
     * case, and accepts the first one whose resolved file exists. If none is found, it builds the
     * built-in fallback item and stores that item's name in AppConfig, so the next updateBgmState
     * compares names that agree and does not reload.
     */
    private void loadDefaultBgm(String name) {
        ArrayList<MusicInfo> options = new ArrayList<>(SongRepository.getInstance(this).getLocalSongs());
        options.addAll(SongRepository.getInstance(this).getOnlineSongs());
        for (MusicInfo item : options) {
            if (name.equalsIgnoreCase(item.name)) {
                String path = resolveBgmPath(item);
                if (!StringUtils.isEmpty(path) && new File(path).isFile()) {
                    musicItem = item;
                    return;
                }
            }
        }
        MusicInfo item = new MusicInfo();
        musicItem = item;
        item.name = "免费音乐";
        item.price = 0;
        item.type = MusicInfo.Source.Raw;
        // This path may not exist yet; resolveCurrentBgm copies the raw resource there before
        // mixing.
        item.path = AppPaths.getAssetDir() + "diamond.mp3";
        musicItem.url = "https://audio.example/audio/diamond.mp3";
        SettingsStore.getInstance().setBackgroundMusicName(musicItem.name);
    }

    /**
     * The whole voice row forwards to the checkbox, so the checkbox's own listener does the work.
     */
    private void onVoiceRowClick(View view) {
        bgmVolCheck.performClick();
    }

    /**
     * Uses a downloadable marked speech file in place of the local speech-only result when one is
     * available. A null or non-HTTP URL goes straight to prepareOutput with the cache file. A
     * download that fails, or that has no positive duration, also falls back to prepareOutput. A
     * good download becomes the mixed file directly, skipping the head prefix.
     */
    final void applyMarkedSpeech(String url, String volume) throws IOException {
        String cachePath = AppPaths.getCacheFile();
        if (!isHttpUrl(url)) {
            prepareOutput(cachePath, volume);
            return;
        }
        // The temporary file is created in the app cache directory, and the downloader writes to
        // that same name there.
        File tempFile = File.createTempFile("marked-speech-", ".mp3", getCacheDir());
        DownloadManager.getInstance().download(url, getCacheDir().getAbsolutePath(), tempFile.getName(),
                new DownloadManager.DownloadCallback() {
            private void onSaveFailed() {
                TTsSettingsActivity2.this.showFailure("保存音频失败，请重试", -1);
            }

            @Override
            public void onError(String message) {
                tempFile.delete();
                if (TTsSettingsActivity2.this.isActive()) {
                    TTsSettingsActivity2.this.prepareOutput(cachePath, volume);
                }
            }

            @Override
            public void onSuccess() {
                try {
                    if (TTsSettingsActivity2.this.isActive()) {
                        if (MediaPlayerUtils.getDuration(tempFile.getAbsolutePath()) > 0L) {
                            // Before the downloaded file replaces the mixed file, the plain cache
                            // file is backed up to oldMixPath, matching what prepareOutput would
                            // have done.
                            FileUtils.copyFile(new File(cachePath),
                                    new File(TTsSettingsActivity2.this.songInfo.oldMixPath));
                            FileUtils.copyFile(tempFile, new File(AppPaths.getMixedFile()));
                            TTsSettingsActivity2.this.exportMixedFile();
                            return;
                        }
                        TTsSettingsActivity2.this.prepareOutput(cachePath, volume);
                    }
                } catch (IOException e) {
                    TTsSettingsActivity2.this.runOnUiThread(() -> onSaveFailed());
                } finally {
                    // The temporary download is deleted on every exit from the success callback;
                    // onError deletes it as well.
                    tempFile.delete();
                }
            }
        });
    }

    /**
     * Plain prefix check, case-sensitive; null gives false. Only this result decides whether
     * marked speech is downloaded and whether the remote mix request is sent.
     */
    static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    /**
     * Derives bgmActive from the music toggle and the stored music name; a name equal to
     * R.string.empty counts as no music. The result is saved to AppConfig. musicItem is reloaded
     * when it is missing or has a different name. Then the visibility of the music controls is
     * updated.
     */
    private void updateBgmState() {
        SettingsStore config = SettingsStore.getInstance();
        String bgmName = config.getBackgroundMusicName();
        bgmActive = musicEnabled && !StringUtils.isEmpty(bgmName) && !getString(R.string.empty).equals(bgmName);
        config.setIsBackgroundMusic(bgmActive);
        if (bgmActive) {
            if (musicItem == null || !bgmName.equalsIgnoreCase(musicItem.name)) {
                loadDefaultBgm(bgmName);
            }
        }
        // Interval defaults are reapplied only on a real change of music state and only while the
        // text loop switch is off, so user-set loop timings survive.
        if (bgmActive != lastBgmActive && !loopSwitch.isChecked()) {
            resetIntervalDefaults();
        }
        // Looping to the music end needs music, so losing the music also resets the loop settings.
        if (!bgmActive && playToMusicEnd) {
            resetLoopDefaults();
        }
        lastBgmActive = bgmActive;
        bgmTitleTv.setText(bgmActive ? musicItem.name : "选择背景音乐");
        int visibility = bgmActive ? View.VISIBLE : View.GONE;
        findViewById(R.id.ttssettings_musicchoose_layout).setVisibility(!musicEnabled ? View.GONE : View.VISIBLE);
        closeMusicTv.setVisibility(visibility);
        bgMusicLayout.setVisibility(visibility);
        bgMusicLine.setVisibility(visibility);
        musicView.setEnbleTouch(bgmActive ? "able" : "enable");
        refreshBgmUi();
    }

    private void resetLoopDefaults() {
        loopCountValue = 1;
        playToMusicEnd = false;
    }

    /**
     * Marks the current mix as stale and stops playback; the next play or save builds a new mix.
     */
    private void resetPlayback() {
        synthesized = false;
        updatePlayState(2);
    }

    /**
     * Sends the mix settings to the server under code 12002. Success and failure both just run the
     * runnable, so local mixing always goes ahead and the response is not read.
     */
    private void requestRemoteMix(MixParams.MixConfig config, float textVolume, String volumeDb, String bgmUrl,
            Runnable runnable) {
        AuthHelper.request(this, "12002",
                MixParams.buildMixParams(bgmUrl, songInfo.audioUrl, config.loopCount, startOffset,
                        intervalOffset, endOffset, textVolume, config.volumeRatio, config.keepLength).toString(),
                new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        runnable.run();
                    }

                    @Override
                    public void onFailed(String message) {
                        runnable.run();
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        runnable.run();
                    }
                });
    }

    /**
     * Starts this screen with the record in the key_tts_data extra. Any exception while starting
     * is only printed.
     */
    public static void launch(Activity activity, WorkRecord songInfo) {
        try {
            Intent intent = new Intent(activity, TTsSettingsActivity2.class);
            intent.putExtra("key_tts_data", songInfo);
            activity.startActivityForResult(intent, REQ_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts this screen from any context with a saved work in the key_tts_data extra, so its
     * music and loop settings can be edited again.
     */
    public static void start2(Context context, WorkRecord songInfo) {
        Intent intent = new Intent(context, TTsSettingsActivity2.class);
        intent.putExtra("key_tts_data", songInfo);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void onExportFailed() {
        showFailure("合成失败", -1);
    }

    /**
     * A three-way toggle driven by the player state: stopped starts the file and, once prepared,
     * begins the 200 ms progress poll; paused resumes; playing pauses. On completion the player is
     * stopped and the controls reset through updatePlayState(2).
     */
    private void playPreview(String path) {
        if (MediaPlayerUtils.isIdle()) {
            MediaPlayerUtils.play(path, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    MediaPlayerUtils.start();
                    Message message = TTsSettingsActivity2.this.handler.obtainMessage(2);
                    TTsSettingsActivity2.this.handler.sendMessageDelayed(message, 200L);
                    int duration = MediaPlayerUtils.getCurrentDuration();
                    TTsSettingsActivity2.this.durBar.setMax(duration);
                    TTsSettingsActivity2.this.totalDur.setText(TimeUtils.formatTime(duration));
                    TTsSettingsActivity2.this.playPbBtn.setImageResource(R.mipmap.btn_pause_black);
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    MediaPlayerUtils.release();
                    TTsSettingsActivity2.this.updatePlayState(2);
                }
            });
        } else if (MediaPlayerUtils.isPaused()) {
            MediaPlayerUtils.resume();
            playPbBtn.setImageResource(R.mipmap.btn_pause_black);
        } else {
            MediaPlayerUtils.pause();
            updatePlayState(1);
        }
    }

    /**
     * Mixes the music track with the speech file over the given time range into outputPath. A zero
     * return code passes the result on to prepareOutput, with volumeDb reused as the head clip's
     * volume; other codes are reported on the UI thread.
     */
    private void mixAndSave(String bgm, String input, String range, String volumeExpr, String volumeDb,
            String outputPath, long totalLength) {
        AudioCommands.mixAudios(bgm, input, range, volumeExpr, volumeDb, outputPath, totalLength,
                new AudioCommands.AudioCallback() {
            private void onMixFailed(int returnCode) {
                TTsSettingsActivity2.this.showFailure("合成失败", returnCode);
            }

            @Override
            public void onComplete(int returnCode, String output) {
                if (returnCode != Config.RETURN_CODE_SUCCESS) {
                    TTsSettingsActivity2.this.runOnUiThread(() -> onMixFailed(returnCode));
                    return;
                }
                TTsSettingsActivity2.this.prepareOutput(outputPath, volumeDb);
            }

            @Override
            public void onProgress(int progress) {}
        });
    }

    /**
     * Every pipeline step checks this, so a failure, dismissLoading or closing the screen stops
     * the remaining steps.
     */
    final boolean isActive() {
        return processing && !isFinishing() && !isDestroyed();
    }

    private void onAudioFailed() {
        showFailure("合成失败", -1);
    }

    /**
     * The final save. A text longer than freeTextLimit that is not yet charged needs a coin
     * payment at the first anchor's price; the record is saved only inside onPaySuccess, and a
     * short balance saves nothing. Otherwise the record is synced, stored and announced at once. Both paths post
     * a save_file refresh event, which onRefresh answers by opening the player. A work saved here
     * is local: the player sends its export through the price.
     */
    private void commitSave() {
        WorkRecord info = songInfo;
        info.isLocal = true;
        if (info.length > freeTextLimit && !info.charged) {
            int coins = AnchorManager.instance()
                    .getAnchorPriceById(songInfo.anchorIds.split(";")[0], songInfo.length)[0];
            String title;
            // The payment title is at most 10 characters of the text. If cleaning makes it longer
            // than 10, it is cut to 9.
            if (songInfo.text.length() > 10) {
                title = StringUtils.clean(songInfo.text.substring(0, 10));
                if (title.length() > 10) {
                    title = title.substring(0, 9);
                }
            } else {
                title = StringUtils.clean(songInfo.text);
            }
            // The pattern matches the literal separator |&|, which is shown as a comma in the
            // title.
            String displayTitle = title.replaceAll("\\|&\\|", "，");
            CoinPayHelper.getInstance(this).pay(songInfo, coins, displayTitle, CoinPayHelper.DEFAULT_TYPE,
                    new CoinPayHelper.PayCallback() {
                @Override
                public void onPaySuccess() {
                    TTsSettingsActivity2.this.songInfo.charged = true;
                    TTsSettingsActivity2.this.songInfo.paidCoins = coins;
                    AccountManager.get(TTsSettingsActivity2.this).syncRecord(TTsSettingsActivity2.this.songInfo);
                    WorkRepository.getInstance(TTsSettingsActivity2.this).save(TTsSettingsActivity2.this.songInfo);
                    BusEvent event = new BusEvent("save_file");
                    event.setDetail(TTsSettingsActivity2.this.songInfo);
                    RxBus.get().post("refresh", event);
                }

                @Override
                public void onBalanceInsufficient() {}
            });
        } else {
            AccountManager.get(this).syncRecord(songInfo);
            WorkRepository.getInstance(this).save(songInfo);
            BusEvent event = new BusEvent("save_file");
            event.setDetail(songInfo);
            RxBus.get().post("refresh", event);
            EventTracker.logEvent(this, "Click_Save", "-----保存222-------");
        }
    }

    /**
     * Turning text loops off restores the loop and interval defaults before the controls are
     * redrawn.
     */
    private void onLoopSwitchChanged(CompoundButton button, boolean isChecked) {
        if (updatingUi) {
            return;
        }
        if (!isChecked) {
            resetLoopDefaults();
            resetIntervalDefaults();
        }
        refreshBgmUi();
        resetPlayback();
    }

    /**
     * The fallback music item is played from a file copied out of the raw resources on first use;
     * any other item goes through resolveBgmPath.
     */
    private String resolveCurrentBgm() {
        if ("免费音乐".equals(musicItem.name)) {
            String path = AppPaths.getAssetDir() + "diamond.mp3";
            if (!new File(path).exists()) {
                FileUtils.copyRawFile(this, R.raw.diamond, "diamond.mp3", AppPaths.getAssetDir());
            }
            return path;
        }
        return resolveBgmPath(musicItem);
    }

    /**
     * Values that Texts.isEmpty reports as empty are stored as empty strings before the record is
     * committed.
     */
    private void prepareAndSave() {
        if (StringUtils.isEmpty(songInfo.remark)) {
            songInfo.remark = "";
        }
        if (StringUtils.isEmpty(songInfo.bgmUrl)) {
            songInfo.bgmUrl = "";
        }
        commitSave();
    }

    /**
     * Has AppHelper prepare a silence clip and returns its path, named in tenths of a second.
     * Example: 2.5 s gives .delay/25.mp3, and 0.05 s truncates to 0.mp3.
     */
    private String silencePath(float seconds) {
        CommonUtils.prepareSilence(seconds);
        return AppPaths.getFreeSaveDir() + ".delay/" + (int) (seconds * 10.0F) + ".mp3";
    }

    /**
     * Entry point on the worker thread. Any exception from processMix is reported and turned into
     * a failure message on the UI thread.
     */
    private void runProcessing(MixParams.MixConfig config) {
        try {
            processMix(config, getTextVolume());
        } catch (Exception e) {
            Logger.e(e);
            runOnUiThread(() -> onAudioFailed());
        }
    }

    /**
     * Builds the speech track, then mixes it with the music. When there is no music, 60 s of
     * silence stands in as the music input. The range runs from 0 to the track duration in
     * seconds: the music length when looping to the end, otherwise the concatenated speech length.
     * Example: 12500 ms gives "0:12.5". A duration of zero or less is a failure.
     */
    private void concatAndMix(String input, boolean loopToEnd, String bgmPath, String volumeExpr,
            String volumeDb, long totalLength) {
        if (!isActive()) {
            return;
        }
        String playbackPath = buildPlaybackPath(input, loopToEnd);
        long duration;
        if (loopToEnd) {
            duration = bgmDuration;
        } else {
            duration = MediaPlayerUtils.getDuration(playbackPath);
        }
        if (duration <= 0L) {
            runOnUiThread(() -> onPlayFailed());
            return;
        }
        mixAndSave(bgmActive ? bgmPath : silencePath(60.0F), playbackPath, "0:" + duration / 1000.0,
                volumeExpr, volumeDb, AppPaths.getCacheFile(), totalLength);
    }

    private void showUnsupportedFormat() {
        showFailure("音乐损坏或该格式不支持，请重新导入或换首歌", -1);
    }

    private void onPlayFailed() {
        showFailure("合成失败", -1);
    }

    /**
     * Clearing processing makes isActive false, which also halts any callbacks still in flight;
     * the buttons are re-enabled and the dialog closed.
     */
    private void dismissLoading() {
        processing = false;
        playBtn.setClickable(true);
        playPbBtn.setClickable(true);
        AlertDialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Reschedules itself every 200 ms while the player is not stopped. The poll ends on the first
     * tick after playback stops.
     */
    private void updateProgressTimer() {
        if (!MediaPlayerUtils.isIdle()) {
            playDur.setText(formatTime(MediaPlayerUtils.getCurrentPosition() / 1000));
            totalDur.setText(TimeUtils.formatTime(MediaPlayerUtils.getCurrentDuration()));
            durBar.setProgress(MediaPlayerUtils.getCurrentPosition());
            Message message = handler.obtainMessage(2);
            handler.sendMessageDelayed(message, 200L);
        }
    }

    /**
     * Splits seconds into zero-padded fields before formatting with du_format. Example: 3725 gives
     * seconds 5, totalMinutes 62, hours 1 and minutes 2, so the fields are 01, 02 and 05. Under
     * 3600 seconds the first three characters of the result are dropped.
     */
    private String formatTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes - hours * 60;
        String ss = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        String mm = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        String hh = hours < 10 ? "0" + hours : String.valueOf(hours);
        String timeString = String.format(MyApplication.getInstance().getString(R.string.du_format), hh, mm, ss);
        // drop the hour part below one hour
        return totalSeconds < 3600 ? timeString.substring(3) : timeString;
    }

    /**
     * Common failure path. It closes the loading state, clears synthesized and saveAfterMix so the
     * next tap starts again, logs the return code, and shows the toast only while the screen is
     * alive.
     */
    private void showFailure(String message, int returnCode) {
        dismissLoading();
        synthesized = false;
        saveAfterMix = false;
        EventTracker.logEvent(this, "sysc_fail", "sysc_fail: returnCode==" + returnCode);
        if (!isFinishing() && !isDestroyed()) {
            ToastUtils.show(this, message);
        }
    }

    /**
     * Tapping the loop row toggles the play-to-end checkbox, so onPlayEndChanged runs.
     */
    private void onLoopRowClick(View view) {
        bgmPlayEndBtn.performClick();
    }

    private void onMixNotReady() {
        showFailure("合成失败", -1);
    }

    private void onCopyFailed() {
        showFailure("合成失败", -1);
    }

    /**
     * Snapshot of the current UI state for one synthesis. Music volume is 0 when no music is
     * active.
     */
    private MixParams.MixConfig buildMixConfig() {
        return MixParams.createMixConfig(bgmActive, loopCountValue, startIndex, intervalCount, bgmDurCount,
                playToMusicEnd, duckMusic, getMusicVolume());
    }

    /**
     * Gives the record a new createTime and fileId; without a source path the screen closes. The
     * key_addbgm extra overrides the stored music choice. updateBgmState must run before
     * resetIntervalDefaults so the defaults see the new bgmActive. Both volumes are reset to 1.0
     * at the end.
     */
    private void initData() {
        songInfo.createTime = TimeUtils.getTimestamp();
        songInfo.fileId = TimeUtils.newFileId();
        if (StringUtils.isEmpty(songInfo.sourcePath)) {
            ToastUtils.show(this, "合成异常，请先检查是否授予权限，然后重新合成!");
            finish();
            return;
        }
        bgmSetTitle.setText("文本循环至音乐结束");
        bgmVolTitle.setText(R.string.bgm_vol_decrease);
        if (getIntent().hasExtra("key_addbgm")) {
            MusicInfo bgm = (MusicInfo) getIntent().getSerializableExtra("key_bgm");
            boolean addBgm = getIntent().getBooleanExtra("key_addbgm", false);
            SettingsStore.getInstance().setBackgroundMusicName(addBgm && bgm != null ? bgm.name : "");
            musicItem = !addBgm ? null : bgm;
            SettingsStore.getInstance().setIsBackgroundMusic(musicItem != null);
        }
        musicEnabled = SettingsStore.getInstance().isBackgroundMusic();
        updateBgmState();
        resetIntervalDefaults();
        refreshBgmUi();
        updateTotalDurForDefault();
        SettingsStore.getInstance().setBackgroundMusicVolume(1.0F);
        SettingsStore.getInstance().setTextVolume(1.0F);
    }

    /**
     * Main synthesis on the worker thread. It picks the output extension, decodes the speech into
     * the speech file and measures it. The speech-only case goes straight to applyMarkedSpeech.
     * Otherwise it resolves the music and its length, computes loops and total length, builds the
     * ducking expression and text gain, and runs concatAndMix, optionally after the remote mix
     * request.
     */
    private void processMix(MixParams.MixConfig config, float textVolume) throws IOException {
        boolean speechOnly = config.isPlainTrack(bgmActive, startOffset, endOffset, textVolume);
        boolean isPcm = songInfo.sourcePath.endsWith("pcm");
        String ext;
        if (isPcm) {
            ext = ".pcm";
        } else if (UserInfo.getInstance(this).isVip()) {
            ext = ".mp3";
        } else {
            ext = ".mykj";
        }
        // With the .mp3 extension, the mix file name gets a leading dot.
        String prefix = ".mp3".equals(ext) ? "." + songInfo.fileId : songInfo.fileId;
        // The work keeps its mix in the mix folder: the next compose clears temp/.
        songInfo.mixPath = AppPaths.getMixDir() + prefix + "mix" + ext;
        songInfo.oldMixPath = AppPaths.getTempDir() + "." + songInfo.fileId + "oldmix.mp3";
        String speechPath = AppPaths.getSpeechFile();
        FileUtils.delete(speechPath);
        if (isPcm) {
            String tempPath = AppPaths.getAssetDir() + "temp.mp3";
            // PCM input is first converted to a temporary MP3 and then re-encoded into the speech
            // file; the temporary file is deleted afterwards.
            AudioCommands.convertToMp3(songInfo.sourcePath, tempPath, null);
            AudioCommands.encodeWithQuality(tempPath, speechPath, null);
            FileUtils.delete(tempPath);
        } else if (songInfo.sourcePath.endsWith(".mp3")) {
            FileUtils.copyFile(new File(songInfo.sourcePath), new File(speechPath));
        } else {
            AudioConverter.convert(songInfo.sourcePath, speechPath);
        }
        if ((speechDuration = MediaPlayerUtils.getDuration(speechPath)) <= 0L) {
            runOnUiThread(() -> onMixNotReady());
            return;
        }
        // With nothing to mix in, the speech is copied to the cache file and goes through
        // applyMarkedSpeech at a fixed 10dB head volume.
        if (speechOnly) {
            loopCount = 1;
            FileUtils.copyFile(new File(speechPath), new File(AppPaths.getCacheFile()));
            applyMarkedSpeech(songInfo.markedUrl, "10dB");
            return;
        }
        String bgmPath;
        if (bgmActive) {
            bgmPath = resolveCurrentBgm();
        } else {
            bgmPath = null;
        }
        long duration;
        if (bgmActive) {
            duration = MediaPlayerUtils.getDuration(bgmPath);
        } else {
            duration = 0L;
        }
        bgmDuration = duration;
        // When CommonUtils cannot read the music length but the file exists, FFprobe is tried; a
        // null result counts as 0.
        if (bgmActive && duration <= 0L && bgmPath != null && new File(bgmPath).isFile()) {
            MediaInformation information = FFprobe.getMediaInformation(bgmPath);
            Long probed;
            if (information == null) {
                probed = null;
            } else {
                probed = information.getDuration();
            }
            bgmDuration = probed == null ? 0L : probed.longValue();
        }
        // Music with no readable length cannot be looped or timed, so synthesis stops with the
        // unsupported-format message.
        if (bgmActive && bgmDuration <= 0L) {
            runOnUiThread(() -> showUnsupportedFormat());
            return;
        }
        boolean loopToEnd = config.fixedLength;
        // For play-to-end, LoopCalc works out how many loops fit in the music, with the offsets
        // converted from seconds to milliseconds; otherwise the configured count is used.
        // totalLength is -1 when not looping to the end.
        loopCount = loopToEnd
                ? StaveTiming.staveCount(speechDuration, bgmDuration, startOffset * 1000.0,
                intervalOffset * 1000.0, endOffset * 1000.0)
                : config.loopCount;
        long totalLength = loopToEnd
                ? Math.round(StaveTiming.cutoffTime(bgmDuration, endOffset * 1000.0)) : -1L;
        long startMs = Math.round(startOffset * 1000.0);
        long intervalMs = Math.round(intervalOffset * 1000.0);
        // The music volume is scaled by 0.63. When ducking is on, it drops to a further 0.28 of
        // that inside each speech segment.
        float volume = config.volumeRatio * 0.63F;
        String volumeExpr = String.valueOf(volume);
        if (config.keepLength && loopCount > 0) {
            // music volume drops while each speech segment plays
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < loopCount; i++) {
                // Segment i starts at i*(speech+interval)+start ms. Example: speech 3000, interval
                // 1000, start 2000 and 2 loops give segments 2.0–5.0 s and 6.0–9.0 s. The commas
                // are escaped with backslashes for the ffmpeg filter syntax.
                long segmentStart = i * (speechDuration + intervalMs) + startMs;
                long segmentEnd = speechDuration + segmentStart;
                if (i > 0) {
                    builder.append('+');
                }
                builder.append("between(t\\,");
                builder.append(segmentStart / 1000.0);
                builder.append("\\,");
                if (loopToEnd) {
                    // When looping to the music end, a segment is cut at the total length so it
                    // never runs past the mix.
                    segmentEnd = Math.min(segmentEnd, totalLength);
                }
                builder.append(segmentEnd / 1000.0);
                builder.append("\\)");
            }
            volumeExpr = "'if(" + builder + "\\," + 0.28F * volume + "\\," + volume + ")'";
        }
        // Text gain in dB: 0 gives "0", up to 1.0 gives 1+9t, above 1.0 gives 1.3t+9. Examples:
        // t=0.5 gives 5.5dB, t=1 gives 10dB, t=2 gives 11.6dB.
        String volumeDb = textVolume == 0.0F ? "0"
                : (textVolume > 1.0F ? 1.3F * textVolume + 9.0F : 1.0F + textVolume * 9.0F) + "dB";
        String finalVolumeExpr = volumeExpr;
        Runnable mixTask = () -> concatAndMix(speechPath, loopToEnd, bgmPath, finalVolumeExpr, volumeDb,
                totalLength);
        MusicInfo item;
        String bgmUrl;
        if (bgmActive && (item = musicItem) != null) {
            bgmUrl = item.url;
        } else {
            bgmUrl = null;
        }
        // The remote request is sent only when both the music and the speech have HTTP URLs and
        // the text is not looping to the end. The mix then starts on a new thread from the
        // callback.
        if (isHttpUrl(bgmUrl) && isHttpUrl(songInfo.audioUrl) && !loopToEnd) {
            requestRemoteMix(config, textVolume, volumeDb, bgmUrl, () -> new Thread(mixTask).start());
        } else {
            mixTask.run();
        }
    }

    /**
     * Runs on the UI thread. It ignores results that arrive after the chain was stopped, and saves
     * or previews according to saveAfterMix.
     */
    private void onSynthesizeSuccess(String path) {
        if (!isActive()) {
            return;
        }
        dismissLoading();
        synthesized = true;
        if (saveAfterMix) {
            saveRecord();
        } else {
            playPreview(path);
        }
    }

    /**
     * Gives recordName a unique name among the saved records. Each match bumps the counter and
     * restarts the scan from index 0, because i becomes -1 and then 0. Example: with abc.mp3 and
     * abc_1.mp3 saved, the result is abc_2. baseName stops the suffixes from stacking. The method
     * then fills in the duration, the text length and the two LRC files.
     */
    private void updateRecordInfo() {
        ArrayList<WorkRecord> records = WorkRepository.getInstance(this).getRecords();
        String baseName = recordName;
        int count = 0;
        // append _n until no saved record uses the name
        for (int i = 0; i < records.size(); i++) {
            if (i < 0) {
                i = 0;
            }
            String fileName = records.get(i).fileName;
            if (fileName != null && fileName.equals(recordName + ".mp3")) {
                count++;
                recordName = String.format("%s_%s", baseName, Integer.valueOf(count));
                i = -1;
            }
        }
        WorkRecord info = songInfo;
        info.fileName = String.format("%s.mp3", info.title = recordName);
        // The cache file holds the mix without the head, so this duration excludes the head clip.
        songInfo.speechDuration = MediaPlayerUtils.getDuration(AppPaths.getCacheFile()).longValue();
        if (!StringUtils.isEmpty(songInfo.text)) {
            songInfo.length = songInfo.text.replaceAll("\\|&\\|", "").length();
            String lrcText = songInfo.text.replaceAll("\\|&\\|", "。");
            songInfo.lrcPath = AppPaths.getLrcDir() + songInfo.fileId + "lrc.lrc";
            songInfo.plainLrcPath = AppPaths.getLrcDir() + songInfo.fileId + "plain.lrc";
            // The head length is the mixed file's duration minus the cache file's, floored at 0.
            // lrcPath is shifted by it to match the full mix, while plainLrcPath is timed for the
            // headless audio.
            long headLength = Math.max(0L,
                    MediaPlayerUtils.getDuration(AppPaths.getMixedFile()).longValue()
                    - MediaPlayerUtils.getDuration(AppPaths.getCacheFile()).longValue());
            if (buildMixConfig().fixedLength) {
                LrcWriter.writeLrcFile(songInfo.lrcPath, headLength, startOffset, intervalOffset,
                        endOffset, lrcText, bgmDuration, speechDuration);
                LrcWriter.writeLrcFile(songInfo.plainLrcPath, 0L, startOffset, intervalOffset, endOffset,
                        lrcText, bgmDuration, speechDuration);
            } else {
                LrcWriter.writeSpacedLrc(songInfo.lrcPath, loopCount, startOffset + headLength / 1000.0F,
                        intervalOffset, endOffset, lrcText, songInfo.speechDuration + headLength);
                LrcWriter.writeSpacedLrc(songInfo.plainLrcPath, loopCount, startOffset, intervalOffset,
                        endOffset, lrcText, songInfo.speechDuration);
            }
        }
    }

    /**
     * With music active, the start offset and tail counters come from MixParams using startTime
     * and endTime; without music they are 0. The interval defaults to 5 only when neither time is
     * positive. Ducking follows bgmActive.
     */
    private void resetIntervalDefaults() {
        startIndex = bgmActive ? MixParams.offsetForStart(startTime) : 0;
        bgmDurCount = bgmActive ? MixParams.durationForEnd(endTime) : 0;
        intervalCount = !(startTime > 0.0F) && !(endTime > 0.0F) ? 5 : 0;
        duckMusic = bgmActive;
    }

    /**
     * Turns config delays and the intent times into seconds. startOffset is startDelay+startTime;
     * intervalOffset is startTime+endTime+intervalTime; endOffset is endTime+endDelay. Example:
     * times 0.5 and 0.3 with a 1 s interval give 1.8 s. The buttons are disabled and the dialog
     * cannot be dismissed by tapping outside it; onClick still lets back through.
     */
    private void startProcessing() {
        MixParams.MixConfig config = buildMixConfig();
        float start = startTime;
        startOffset = config.beforeTime + start;
        float end = endTime;
        intervalOffset = start + end + config.afterTime;
        endOffset = end + config.intervalTime;
        processing = true;
        playPbBtn.setClickable(false);
        playBtn.setClickable(false);
        AlertDialog dialog = ConfirmDialog.show(this, "音频处理中，请稍候");
        loadingDialog = dialog;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
        new Thread(() -> runProcessing(config)).start();
    }

    /**
     * Shows the length of the default synthesizer output in the save directory, before any mix
     * exists.
     */
    private void updateTotalDurForDefault() {
        long duration = MediaPlayerUtils.getDuration(AppPaths.getSaveDir() + ".synthesizer.mp3");
        playDur.setText(formatTime(0));
        totalDur.setText(TimeUtils.formatTime(duration));
    }

    /**
     * Prefers a cached download whose AppConfig entry starts with the item name and a semicolon,
     * if that file exists; otherwise the item's own path is used.
     */
    private String resolveBgmPath(MusicInfo item) {
        String cache = SettingsStore.getInstance().getBackgroundMusicPath();
        if (cache != null && cache.startsWith(item.name + ";")) {
            String path = UrlUtils.normalizePath(cache);
            if (new File(path).isFile()) {
                return path;
            }
        }
        return item.path;
    }

    private void onSynthesizeEmpty() {
        showFailure("合成失败", -1);
    }

    /**
     * Joins the speech into one file: start silence, the speech repeated loopCount times with
     * interval silence between, and end silence unless looping to the end. Example: 2 loops with
     * start 2, interval 1.8 and end 2 give [20, input, 18, input, 20]. A single part returns the
     * input without running concat. Zero loops give 60 s of silence.
     */
    private String buildPlaybackPath(String input, boolean loopToEnd) {
        if (loopCount == 0) {
            return silencePath(60.0F);
        }
        // silence and repeated speech joined into one file
        ArrayList<String> parts = new ArrayList<>();
        float start = startOffset;
        if (start > 0.0F) {
            parts.add(silencePath(start));
        }
        float interval = intervalOffset;
        String intervalPath;
        if (interval > 0.0F && loopCount > 1) {
            intervalPath = silencePath(interval);
        } else {
            intervalPath = null;
        }
        for (int i = 0; i < loopCount; i++) {
            if (i > 0 && intervalPath != null) {
                parts.add(intervalPath);
            }
            parts.add(input);
        }
        float end = endOffset;
        if (end > 0.0F && !loopToEnd) {
            parts.add(silencePath(end));
        }
        if (parts.size() == 1) {
            return input;
        }
        String concatPath = AppPaths.getConcatFile();
        FileUtils.delete(concatPath);
        // The parts go to AudioCommands.concatAudios in order; the old concat file is deleted
        // first.
        AudioCommands.concatAudios(parts, concatPath, null);
        return concatPath;
    }

    @Override
    public void onClick(View view) {
        // While a synthesis runs, every button except back is ignored.
        if (processing && view.getId() != R.id.m_back_iv) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.bgm_dur_time_minus:
                // Cases that break fall through to the redraw and resetPlayback at the end. Cases
                // that return handle their own state.
                bgmDurCount = Math.max(0, bgmDurCount - 1);
                break;
            case R.id.bgm_dur_time_plus:
                bgmDurCount = Math.min(99, bgmDurCount + 1);
                break;
            case R.id.m_back_iv:
                finish();
                return;
            case R.id.m_close_music_tv:
                SettingsStore.getInstance().setBackgroundMusicName("");
                SettingsStore.getInstance().setBgmPath("");
                musicEnabled = false;
                musicItem = null;
                updateBgmState();
                resetPlayback();
                return;
            case R.id.play_btn:
                // The unlock check applies only to active music. With no music, the item is null
                // and the check passes.
                if (isMusicUnlocked(bgmActive ? musicItem : null)) {
                    // An existing mix is reused only if it matches the settings and its file is
                    // still on disk; otherwise a new synthesis runs and saves when it finishes.
                    if (synthesized && StringUtils.isNotEmpty(songInfo.mixPath)
                            && new File(songInfo.mixPath).exists()) {
                        saveRecord();
                    } else {
                        saveAfterMix = true;
                        startProcessing();
                    }
                }
                return;
            case R.id.play_pb_btn:
                // Without a current mix this starts a preview synthesis; with one it toggles
                // playback of the mixed file.
                if (!synthesized) {
                    saveAfterMix = false;
                    startProcessing();
                } else {
                    playPreview(AppPaths.getMixedFile());
                }
                return;
            case R.id.text_intvl_time_minus:
                intervalCount = Math.max(0, intervalCount - 1);
                break;
            case R.id.text_intvl_time_plus:
                intervalCount = Math.min(99, intervalCount + 1);
                break;
            case R.id.text_loop_time_minus:
                loopCountValue = Math.max(1, loopCountValue - 1);
                break;
            case R.id.text_loop_time_plus:
                loopCountValue = Math.min(10, loopCountValue + 1);
                break;
            case R.id.text_offset_time_minus:
                startIndex = Math.max(0, startIndex - 1);
                break;
            case R.id.text_offset_time_plus:
                startIndex = Math.min(99, startIndex + 1);
                break;
            case R.id.ttssettings_musicchoose_layout:
                synthesized = false;
                updatePlayState(2);
                startActivity(new Intent(this, SeleteMusicActivity.class));
                return;
            default:
                return;
        }
        refreshBgmUi();
        resetPlayback();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The start and end extras are read before initView and initData because
        // resetIntervalDefaults uses them.
        super.onCreate(bundle);
        CommonUtils.applyStatusBar(this, findViewById(R.id.m_root_ll));
        RxBus.get().register(this);
        songInfo = (WorkRecord) getIntent().getSerializableExtra("key_tts_data");
        startTime = getIntent().getFloatExtra("start", 0.0F);
        endTime = getIntent().getFloatExtra("end", 0.0F);
        if (songInfo == null) {
            finish();
            return;
        }
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // processing is cleared first so that worker callbacks still in flight see isActive as
        // false. Removing handler messages stops the progress poll.
        processing = false;
        super.onDestroy();
        RxBus.get().unregister(this);
        MediaPlayerUtils.release();
        AlertDialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe(tags = @Tag("refresh"), thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent event) {
        String type = event.code;
        // The music event, presumably from the music selection screen, clears musicItem so
        // updateBgmState reloads it by the stored name.
        if (type.equals("music")) {
            musicItem = null;
            musicEnabled = !StringUtils.isEmpty(SettingsStore.getInstance().getBackgroundMusicName());
            updateBgmState();
            resetPlayback();
        } else if (type.equals("save_file")) {
            if (event.getDetail() == null) {
                return;
            }
            EventTracker.logEvent(this, "Click_Save", "-----saveFile-------");
            MusicPlayerActivity2.start(this, songInfo = event.getDetail());
            finish();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Seeking happens only while a player exists; a stopped player ignores the bar.
        if (bar == durBar && !MediaPlayerUtils.isIdle()) {
            MediaPlayerUtils.pause();
            MediaPlayerUtils.seekTo(durBar.getProgress());
            // seekTo plays on but leaves the paused flag set; resume clears it.
            MediaPlayerUtils.resume();
            playPbBtn.setImageResource(R.mipmap.btn_pause_black);
        }
    }

    public void initView() {
        // The free text limit is refreshed from RemoteConfig each time the views are set up.
        freeTextLimit = RemoteConfig.getInstance(this).getFreeTextNum();
        musicChooseLayout = (LinearLayout) findViewById(R.id.ttssettings_musicchoose_layout);
        closeMusicTv = (TextView) findViewById(R.id.m_close_music_tv);
        bgmTitleTv = (TextView) findViewById(R.id.ttssettings_bgmusic_title);
        musicChooseLayout.setOnClickListener(this);
        closeMusicTv.setOnClickListener(this);
        loopRl = (RelativeLayout) findViewById(R.id.m_loop_rl);
        loopLl = (LinearLayout) findViewById(R.id.m_loop_ll);
        loopTv = (TextView) findViewById(R.id.m_loop_tv);
        loopSwitch = (Switch) findViewById(R.id.m_loop_cb);
        loopNumRl = (RelativeLayout) findViewById(R.id.m_loop_num_rl);
        loopTimesTv = (TextView) findViewById(R.id.textLoop_times);
        loopPlus = (ImageView) findViewById(R.id.text_loop_time_plus);
        loopMinus = (ImageView) findViewById(R.id.text_loop_time_minus);
        loopInvlRl = (RelativeLayout) findViewById(R.id.m_loop_invl_rl);
        textIntvlDur = (TextView) findViewById(R.id.text_intvl_dur);
        textIntvlPlus = (ImageView) findViewById(R.id.text_intvl_time_plus);
        textIntvlMinus = (ImageView) findViewById(R.id.text_intvl_time_minus);
        offsetTitle = (TextView) findViewById(R.id.text_offset_title);
        offsetDur = (TextView) findViewById(R.id.text_offset_dur);
        textOffsetPlus = (ImageView) findViewById(R.id.text_offset_time_plus);
        offsetMinus = (ImageView) findViewById(R.id.text_offset_time_minus);
        bgmDurTitle = (TextView) findViewById(R.id.bgm_dur_title);
        bgmDurView = findViewById(R.id.bgm_dur);
        bgmDurDur = (TextView) findViewById(R.id.bgm_dur_dur);
        bgmDurTimePlus = (ImageView) findViewById(R.id.bgm_dur_time_plus);
        bgmDurMinus = (ImageView) findViewById(R.id.bgm_dur_time_minus);
        voiceRl = (RelativeLayout) findViewById(R.id.m_voice_rl);
        bgmLoopOptions = findViewById(R.id.m_bgm_loop_options);
        bgMusicLayout = (LinearLayout) findViewById(R.id.m_bg_music_ll);
        bgMusicLine = findViewById(R.id.m_bg_music_line);
        bgmSetTitle = (TextView) findViewById(R.id.bgm_set_title);
        bgmVolTitle = (TextView) findViewById(R.id.bgm_vol__set_title);
        bgmTitleTv.setText(SettingsStore.getInstance().getBackgroundMusicName());
        (titleTv = (TextView) findViewById(R.id.m_title_tv)).setText("添加背景音乐");
        bgmPlayEndBtn = (CheckBox) findViewById(R.id.bgm_play_end_btn);
        (musicEnabledSwitch = (Switch) findViewById(R.id.music_enabled_switch))
                .setOnCheckedChangeListener((button, isChecked) -> onMusicEnabledChanged(button, isChecked));
        loopSwitch.setOnCheckedChangeListener((button, isChecked) -> onLoopSwitchChanged(button, isChecked));
        bgmPlayEndBtn.setOnCheckedChangeListener((button, isChecked) -> onPlayEndChanged(button, isChecked));
        ((TextView) findViewById(R.id.btts_volume_title)).setText(R.string.tts_volume);
        (bgmVolCheck = (CheckBox) findViewById(R.id.bgm_vol_check)).setChecked(duckMusic);
        // Ducking changes made by the user discard the old mix; programmatic changes during
        // refreshBgmUi are skipped.
        bgmVolCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (!TTsSettingsActivity2.this.updatingUi) {
                    TTsSettingsActivity2.this.duckMusic = isChecked;
                    TTsSettingsActivity2.this.resetPlayback();
                }
            }
        });
        loopRl.setOnClickListener(view -> onLoopRowClick(view));
        voiceRl.setOnClickListener(view -> onVoiceRowClick(view));
        findViewById(R.id.m_back_iv).setOnClickListener(this);
        volumeHint = (TextView) findViewById(R.id.tts_volume_hint);
        (playBtn = (TextView) findViewById(R.id.play_btn)).setOnClickListener(this);
        (playPbBtn = (ImageView) findViewById(R.id.play_pb_btn)).setOnClickListener(this);
        (durBar = (SeekBar) findViewById(R.id.dur_bar)).setOnSeekBarChangeListener(this);
        playDur = (TextView) findViewById(R.id.play_dur);
        totalDur = (TextView) findViewById(R.id.total_dur);
        (musicView = (VolumeView) findViewById(R.id.m_music_view)).setType("music");
        musicView.setEnbleTouch("able");
        musicView.setProgressListener(this);
        (textView = (VolumeView) findViewById(R.id.m_text_view)).setType("text");
        textView.setEnbleTouch("able");
        textView.setProgressListener(this);
        loopPlus.setOnClickListener(this);
        loopMinus.setOnClickListener(this);
        textIntvlPlus.setOnClickListener(this);
        textIntvlMinus.setOnClickListener(this);
        textOffsetPlus.setOnClickListener(this);
        offsetMinus.setOnClickListener(this);
        bgmDurTimePlus.setOnClickListener(this);
        bgmDurMinus.setOnClickListener(this);
    }

    /**
     * Free items and null pass. An item with a price shows the unlock dialog and returns false at
     * once, so the caller does not save. Both the positive and neutral choices discard the mix and
     * open the music selection screen; the negative choice does nothing.
     */
    boolean isMusicUnlocked(MusicInfo item) {
        if (item != null) {
            int price = item.price;
            if (price != 0) {
                ConfirmDialog.showChoice(this,
                        "当前背景音乐未解锁，无法保存，解锁后可永久使用。",
                        String.format("解锁(%d金币)", Integer.valueOf(price)),
                        "选择其他音乐", "取消",
                        new ConfirmDialog.ChoiceListener() {
                            @Override
                            public void onPositive() {
                                TTsSettingsActivity2.this.synthesized = false;
                                TTsSettingsActivity2.this.updatePlayState(2);
                                startActivity(new Intent(TTsSettingsActivity2.this, SeleteMusicActivity.class));
                            }

                            @Override
                            public void onNeutral() {
                                TTsSettingsActivity2.this.synthesized = false;
                                TTsSettingsActivity2.this.updatePlayState(2);
                                startActivity(new Intent(TTsSettingsActivity2.this, SeleteMusicActivity.class));
                            }

                            @Override
                            public void onNegative() {}
                        });
                return false;
            }
        }
        return true;
    }

    @Override
    public void onValueChanged(String type, int value) {
        volumeHint.setVisibility(View.VISIBLE);
        if (type.equals("music")) {
            if (value <= 10) {
                volumeHint.setText(String.format(getString(R.string.music_volume_size), Integer.valueOf(value * 10)));
            } else if (value < 200) {
                volumeHint.setText(Html.fromHtml("音乐音量" + value * 10
                        + "% <br><font color='#FEE350'>音量太大会导致音质下降</font>"));
            } else {
                volumeHint.setText(Html.fromHtml("音乐音量2000% <br><font color='#FEE350'>音量太大会导致音质下降</font>"));
            }
            SettingsStore.getInstance().setBackgroundMusicVolume(value / 10.0F);
        } else {
            if (value <= 10) {
                volumeHint.setText(String.format(getString(R.string.text_volume_size), Integer.valueOf(value * 10)));
            } else if (value < 200) {
                volumeHint.setText(Html.fromHtml("文本音量" + value * 10
                        + "% <br><font color='#FEE350'>音量太大会导致音质下降</font>"));
            } else {
                volumeHint.setText(Html.fromHtml("文本音量2000% <br><font color='#FEE350'>音量太大会导致音质下降</font>"));
            }
            SettingsStore.getInstance().setTextVolume(value / 10.0F);
        }
    }

    @Override
    public void onStopTracking() {
        // Hides the hint and discards the mix, because the new volume applies only to a new
        // synthesis.
        volumeHint.setVisibility(View.GONE);
        synthesized = false;
        updatePlayState(2);
    }

    public float getTextVolume() {
        return SettingsStore.getInstance().getTextVolume();
    }

    public float getMusicVolume() {
        // Without active music the music volume is 0, so buildMixConfig carries no music gain.
        if (!bgmActive) {
            return 0.0F;
        }
        return SettingsStore.getInstance().getBackgroundMusicVolume();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar bar) {}

    /**
     * The views are set up by initView from onCreate, after the extras are read, so nothing runs
     * here.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tts_settings2;
    }
}
