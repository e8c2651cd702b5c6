/*
 * Records microphone audio as a series of pausable segments, plays them back in order, and saves
 * the result as a local work. A tap on the record button first checks storage permission, then
 * record permission, and only then steps through the record state machine. Each step posts a
 * RecordCommand on the RxBus "record" tag, and AudioDataEvents arriving on that same tag draw the
 * live waveform. Playback chains the segment files through the handler. Saving merges the segments
 * into raw.pcm, copies that into a per-work file, stores a WorkRecord, and then opens either the
 * player or the TTS settings screen.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.audio.player.PcmPlayer;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.AudioDataEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.rxbus.RecordCommand;
import com.telnelia.cuxiaopeiyin.bl.rxbus.RecordService;
import com.telnelia.cuxiaopeiyin.dialog.CoinNotEnoughDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.ui.play.MusicPlayerActivity2;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.widget.WaveView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;

/**
 * The screen implements the chronometer tick listener so that a playback timer can stop itself
 * when it reaches the recorded length.
 */
public class RecordActivity extends BaseActivity implements Chronometer.OnChronometerTickListener {

    /**
     * This is a fixed scratch file that mergeSegments writes and finishRecording copies and
     * deletes, so only one recording can be merged at a time.
     */
    public String getRawPath() {
        return AppPaths.getAppDir() + "raw.pcm";
    }

    /**
     * This is a fixed scratch file that finishRecording copies to a per-work name when the
     * next-tip setting is on.
     */
    public String getMixPath() {
        return AppPaths.getAppDir() + "mix.pcm";
    }

    @BindView(R.id.chronometer)
    Chronometer chronometer;
    @BindView(R.id.record_btn)
    ImageView recordBtn;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.bot_layout)
    LinearLayout playLayout;
    @BindView(R.id.no)
    ImageView noImg;
    @BindView(R.id.yes)
    ImageView yesImg;
    @BindView(R.id.wave_view)
    WaveView waveView;
    /**
     * The animation is loaded once in initViews and is started and stopped on every record, pause
     * and resume; several methods null-check it before stopping.
     */
    AnimationDrawable recordAnim;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.m_play_btn)
    TextView mPlayBtn;
    @BindView(R.id.m_tip_ll)
    LinearLayout mTipLl;

    /**
     * The state names what the next record tap does: start begins the first segment, pause stops
     * the running segment, and resume opens a new one.
     */
    private RecordState state;
    private PcmPlayer player;
    private PcmPlayer.Listener dataListener;
    /**
     * This holds the chronometer text captured at pause, such as "00:00:15"; onChronometerTick
     * stops playback timing when the display reaches it, and null disables that check.
     */
    private String pausedTimeText;
    /**
     * This stays null until a save button builds it, so finishRecording does nothing before then.
     */
    private WorkRecord recordInfo = null;
    /**
     * This is the index of the newest segment; files 0 through segmentCount exist, so one resume
     * gives the two files 0.pcm and 1.pcm.
     */
    private int segmentCount = 0;
    /**
     * onPlayStopped reads this flag so that stopping playback does not halt the chronometer while
     * a new segment is being recorded.
     */
    private boolean isRecording = false;

    /**
     * This holds the total milliseconds recorded in finished segments; resume subtracts it from
     * the current time to continue the display where it left off.
     */
    private long pausedDuration = 0;
    /**
     * This is the elapsedRealtime at which the current segment began; pause and back handling add
     * the time since then to pausedDuration.
     */
    private long lastStartTime = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record;
    }

    @Override
    protected void initViews() {
        // Keeping the screen on stops a long recording from being cut short by the display
        // sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From Android O onward a background-started service must be started as a foreground
        // service, so the API level picks the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, RecordService.class));
        } else {
            startService(new Intent(this, RecordService.class));
        }
        // Registration here is paired with the unregister in onDestroy; without it, neither the
        // AudioDataEvent subscriber nor the bus events would reach this screen.
        RxBus.get().register(this);

        mTitleTv.setText("录音机");
        CommonUtils.applyStatusBar(this, mRootLl);
        chronometer.setOnChronometerTickListener(this);
        chronometer.setBase(SystemClock.elapsedRealtime());
        // All three review controls stay inert until the first pause enables them, because there
        // is nothing to play, delete or save before then.
        yesImg.setClickable(false);
        playLayout.setClickable(false);
        noImg.setClickable(false);
        recordAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.record_anim);
        FileUtils.ensureDir(AppPaths.getSavePath());
        // This is the initial state, and resetRecord returns to it.
        state = RecordState.start;
        mPlayBtn.setText(R.string.click_play);

        // Completion goes through the handler so that the next segment starts on the main thread
        // and playIndex is only touched there.
        player = new PcmPlayer(new PcmPlayer.Listener() {
            @Override
            public void onPlayCompleted() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onPlayStopped() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayBtn.setText(R.string.click_play);
                        // While a new segment is recording, the chronometer is measuring the
                        // recording, so only playback timing is stopped here.
                        if (!isRecording) {
                            chronometer.stop();
                        }
                    }
                });
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onPlayStarted() {
            }
        });

        // This listener is passed to every play call; it feeds the waveform from the PCM bytes
        // being played rather than from the microphone.
        dataListener = new PcmPlayer.Listener() {
            @Override
            public void onData(byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 16 位小端 PCM，每隔 120 字节取一个采样点绘制波形
                        for (int i = 0; i < data.length - 1; i += 120) {
                            // The low byte is masked and the high byte is shifted in; for example,
                            // bytes 0x34 and 0x12 give 0x1234, which is 4660. A 120-byte step is
                            // every 60th sample, which matches the step used in onRecordData.
                            short sample = (short) ((data[i] & 0x00ff) + (data[i + 1] << 8 & 0xff00));
                            waveView.onSamples(sample);
                        }
                    }
                });
            }
        };

    }

    /**
     * This is the segment index currently playing; it is reset to 0 whenever playback ends or is
     * stopped, so the next play starts from the first segment.
     */
    private int playIndex = 0;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each completion advances to the next file; with segmentCount 2, files 0, 1
                    // and 2 play, and then playIndex 3 exceeds 2, so the counter resets and the
                    // timer stops.
                    playIndex++;
                    if (playIndex > segmentCount) {
                        playIndex = 0;
                        mPlayBtn.setText(R.string.click_play);
                        chronometer.stop();
                    } else {
                        // File names follow the same savePath + index + ".pcm" pattern that
                        // mergeSegments reads.
                        player.play(AppPaths.getSavePath() + playIndex + ".pcm", dataListener);
                    }
                    break;
                case 2:
                    waveView.onSamples((Short) msg.obj);
                    break;
            }
            return false;
        }
    });

    /**
     * During playback the base is reset to zero, so this stops the timer once playback time equals
     * the recorded length shown at pause.
     */
    @Override
    public void onChronometerTick(Chronometer chronometer) {
        String time = chronometer.getText().toString();
        if (pausedTimeText != null && time.equals(pausedTimeText)) {
            chronometer.stop();
        }
    }

    /**
     * The constant names are lower case and are used as switch labels in checkRecordPermission.
     */
    private enum RecordState {
        start, resume, pause
    }

    /**
     * This is called when a deletion is confirmed; it returns every field and control to the same
     * state initViews leaves, so the next tap starts a fresh recording at segment 0.
     */
    private void resetRecord() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        FileUtils.ensureDir(AppPaths.getSavePath());
        pausedTimeText = null;
        pausedDuration = 0;
        state = RecordState.start;
        yesImg.setImageResource(R.mipmap.icon_yes);
        yesImg.setClickable(false);
        noImg.setImageResource(R.mipmap.icon_no);
        noImg.setClickable(false);
        playLayout.setClickable(false);
        segmentCount = 0;
        playLayout.setBackgroundResource(R.drawable.rect_change_gray_10);
        recordBtn.setImageResource(R.mipmap.record);
    }

    /**
     * On success this method runs one step of the record state machine, so every record tap passes
     * through here once storage permission has been handled.
     */
    private void checkRecordPermission() {
        boolean granted = XXPermissions.isGranted(
                this, "android.permission.RECORD_AUDIO");
        // When permission is missing, a consent dialog comes first, and the request callback calls
        // this method again, which then takes the granted branch.
        if (!granted) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle("使用提示");
            confirmDialog.setMessage("录音权限用于记录声音,生成您的作品");
            confirmDialog.setNegativeButton("不同意", null);
            confirmDialog.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    XXPermissions.with(RecordActivity.this)
                            .permission("android.permission.RECORD_AUDIO")
                            .interceptor(new PermissionInterceptor())
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    checkRecordPermission();
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    OnPermissionCallback.super.onDenied(permissions, never);
                                    // Only a permanent denial triggers the settings dialog, and
                                    // only from the second time on; the first permanent denial
                                    // just sets the stored flag.
                                    if (never) {
                                        boolean firstTime = (boolean) SharedPrefs.get(RecordActivity.this,
                                                "permanently_deny_storage_permission_first_time", false);
                                        if (firstTime) {
                                            // 权限被永久拒绝，提醒用户去设置里打开权限
                                            CommonUtils.showPermissionDialog(RecordActivity.this,
                                                    "录音权限");
                                        } else {
                                            SharedPrefs.put(RecordActivity.this,
                                                    "permanently_deny_storage_permission_first_time", true);
                                        }
                                    }
                                    ToastUtils.show(RecordActivity.this,
                                            "您拒绝了文件存储权限，请设置中手动打开");
                                }
                            });
                }
            });
            confirmDialog.show();
        } else {

            // Before the microphone is used, any other audio in the app is stopped: the loop
            // position is cleared, stop_play is posted on "refresh", and PlayerService is stopped.
            SharedPrefs.remove(MyApplication.getInstance(), "loop_index");
            RxBus.get().post("refresh",
                    new BusEvent("stop_play"));

            stopService(new Intent(RecordActivity.this, PlayerService.class));

            // Both permissions are checked again through StoragePermissionHelper; if either
            // reports missing, an explanatory dialog is shown and the state does not change.
            if (!StoragePermissionHelper.isPermissionGranted("android.permission.RECORD_AUDIO")) {
                ConfirmDialog.show(RecordActivity.this, String.format
                        ("此功能需要使用麦克风录音，您已经禁用录音权限，如需使用此功能" +
                                        "，请在\"手机设置\"->\"应用\"->\"权限管理\"里面找到%s应用，" +
                                        "打开录音使用权限！",
                                getString(R.string.app_name)));
                return;
            }
            if (!StoragePermissionHelper.isPermissionGranted("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                ConfirmDialog.show(RecordActivity.this, String.format("此功能需要将合成作品存储到存储卡，您已经禁用了存储卡权限，如需使用此功能"
                                + "，请在\"手机设置\"->\"应用\"->\"权限管理\"里面找到%s应用，打开存储卡使用权限！",
                        getString(R.string.app_name)));
                return;
            }
            // Each case posts a RecordCommand on the "record" tag with the current segment index:
            // code 1 on the first start, 3 on pause, and 2 on resume after segmentCount has been
            // increased.
            switch (state) {
                case start:
                    mTipLl.setVisibility(View.GONE);
                    RxBus.get().post("record", new RecordCommand(
                            1, segmentCount));
                    // 记录开始时间
                    lastStartTime = SystemClock.elapsedRealtime();

                    // The base is reset first, so the whole minutes since it, the leading field of
                    // the display, are 0: the format is "00:%s" and the text starts at "00:00:00",
                    // which the back handling treats as nothing recorded.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    // Right after the base is reset, time is 0, so the format becomes "00:%s".
                    int time = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60);
                    chronometer.setFormat("0" + String.valueOf(time) + ":%s");
                    chronometer.start();
                    // The next tap now pauses.
                    state = RecordState.pause;
                    recordBtn.setImageDrawable(recordAnim);
                    recordAnim.start();
                    isRecording = true;
                    break;
                case pause:
                    if (recordAnim != null) {
                        recordAnim.stop();
                    }
                    // 累计已录音的时长
                    pausedDuration += SystemClock.elapsedRealtime() - lastStartTime;
                    // Pausing enables playback, delete and save, which are all disabled while a
                    // segment records.
                    yesImg.setImageResource(R.mipmap.icon_yes_select);
                    yesImg.setClickable(true);
                    noImg.setImageResource(R.mipmap.icon_no_select);
                    playLayout.setBackgroundResource(R.drawable.rect_change_theme_10);
                    playLayout.setClickable(true);
                    noImg.setClickable(true);
                    state = RecordState.resume;
                    recordBtn.setImageResource(R.drawable.record_pause);
                    chronometer.stop();
                    // The stop command carries the index of the segment just finished.
                    RxBus.get().post("record", new RecordCommand(
                            3, segmentCount));
                    isRecording = false;
                    // The text is captured after stop, so it matches what the display froze on and
                    // what onChronometerTick compares against.
                    pausedTimeText = chronometer.getText().toString();
                    break;
                case resume:
                    isRecording = true;
                    pausedTimeText = null;
                    // Playback of earlier segments is stopped before a new segment records, and
                    // playIndex is reset so the next playback starts at segment 0.
                    if (player != null && player.isPlaying()) {
                        if (player != null) {
                            player.stop();
                        }
                        mPlayBtn.setText(R.string.click_play);
                        playIndex = 0;
                    }
                    if (recordAnim != null) {
                        recordAnim.stop();
                    }
                    // The index is raised before command 2 is posted, so the new segment gets its
                    // own file instead of overwriting the previous one.
                    segmentCount++;

                    // 计算继续录音的起始时间
                    lastStartTime = SystemClock.elapsedRealtime();
                    state = RecordState.pause;
                    // 调整Chronometer从上次暂停处开始
                    chronometer.setBase(SystemClock.elapsedRealtime() - pausedDuration);
                    // Moving the base back by pausedDuration also undoes any reset made for
                    // playback; for example, with 15000 ms already recorded, the display resumes
                    // at 00:00:15.
                    chronometer.start();
                    recordBtn.setImageDrawable(recordAnim);
                    recordAnim.start();
                    RxBus.get().post("record", new RecordCommand(2, segmentCount));
                    // The review controls are disabled again until the next pause.
                    playLayout.setClickable(false);
                    playLayout.setBackgroundResource(R.drawable.rect_change_gray_10);
                    yesImg.setImageResource(R.mipmap.icon_yes);
                    yesImg.setClickable(false);
                    noImg.setImageResource(R.mipmap.icon_no);
                    noImg.setClickable(false);
                    break;
            }
        }
    }

    /**
     * This is reached from back handling after stopAll. It puts the screen into the paused layout
     * and asks whether to keep the recording.
     */
    private void showBackSaveConfirm() {
        // The state is pause only while a segment is running, so only then is the time of the
        // unfinished segment added.
        boolean wasRecording = state == RecordState.pause;
        // Setting the state to resume means that dismissing the dialog and tapping record again
        // continues with a new segment.
        state = RecordState.resume;

        // 累计已录音的时长
        if (wasRecording) {
            pausedDuration += SystemClock.elapsedRealtime() - lastStartTime;
        }
        yesImg.setImageResource(R.mipmap.icon_yes_select);
        yesImg.setClickable(true);
        noImg.setImageResource(R.mipmap.icon_no_select);
        noImg.setClickable(true);
        playLayout.setBackgroundResource(R.drawable.rect_change_theme_10);
        playLayout.setClickable(true);
        recordBtn.setImageResource(R.drawable.record_pause);
        final CoinNotEnoughDialog confirm = new CoinNotEnoughDialog(RecordActivity.this, "", "是否保存此条录音", "是", "否");

        confirm.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                // The keep answer opens the full save dialog; the discard answer closes the screen
                // without merging.
                showSaveDialog();
                confirm.dismiss();
            }

            @Override
            public void onCancel() {
                confirm.dismiss();
                finish();
            }
        });
        confirm.show();
    }

    /**
     * The dialog offers cancel, save, and save-then-open-TTS-settings; both save paths build a new
     * WorkRecord with type 3.
     */
    private void showSaveDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
        dialog.show();
        Window window = dialog.getWindow();
        // The dialog window is sized to the full screen width and height.
        int[] size = DisplayUtils.getScreenSize(this);
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = size[0];
        p.height = size[1];
        window.setAttributes(p);
        // The content is set on the window after show(), so the lookups below find the buttons of
        // the inflated layout.
        window.setContentView(R.layout.dialog_record_save_dialog);
        // 取消
        window.findViewById(R.id.dialog_three_thirdBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 保存
        window.findViewById(R.id.dialog_three_secondBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordAnim != null) {
                    recordAnim.stop();
                }
                recordInfo = new WorkRecord();
                recordInfo.versionCode = CommonUtils.getVersionCode(RecordActivity.this);
                recordInfo.fileId = TimeUtils.newFileId();
                recordInfo.fileName = recordInfo.fileId;
                // fileId is parsed as a long, so TimeUtils.newFileId must return digits; title and
                // createTime get the same formatted string.
                recordInfo.title = recordInfo.createTime = StringUtils.format(Long.parseLong(recordInfo.fileId));
                recordInfo.author = "示例工作室-专业配音服务软件";
                recordInfo.text = "";
                if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).photo)
                        && !UserInfo.getInstance(RecordActivity.this).photo.equals("null")) {
                    recordInfo.coverUrl = UserInfo.getInstance(RecordActivity.this).photo;
                } else {
                    if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).photo)) {
                        recordInfo.coverUrl = UserInfo.getInstance(RecordActivity.this).photo;
                    }
                }
                recordInfo.type = 3;
                recordInfo.isLocal = true;

                // Recording and playback are stopped before the save confirmation, so no segment
                // is still open when the merge runs.
                stopAll();
                ConfirmDialog.showSave(RecordActivity.this, recordInfo, new ConfirmDialog.SaveCallback() {
                    @Override
                    public void onConfirm() {
                        // The order matters: mergeSegments writes raw.pcm, finishRecording reads
                        // it to set path and duration, and only then is the record saved.
                        mergeSegments();
                        finishRecording();
                        WorkRepository.getInstance(getApplicationContext()).save(recordInfo);
                        // These fields are cleared only after the repository save, so the stored
                        // record keeps them and the player receives the blanked copy.
                        recordInfo.icon = "";
                        recordInfo.anchorName = "";
                        recordInfo.coverUrl = "";
                        MusicPlayerActivity2.start(RecordActivity.this, recordInfo);
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        ConfirmDialog.SaveCallback.super.onError(message);
                    }
                });
                dialog.dismiss();
            }
        });
        // 保存并进入 TTS 设置
        window.findViewById(R.id.dialog_three_firstBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                recordInfo = new WorkRecord();
                recordInfo.text = "";
                recordInfo.type = 3;
                recordInfo.versionCode = CommonUtils.getVersionCode(RecordActivity.this);
                recordInfo.fileId = TimeUtils.newFileId();
                recordInfo.fileName = recordInfo.fileId;
                recordInfo.title = recordInfo.createTime = StringUtils.format(Long.parseLong(recordInfo.fileId));
                recordInfo.author = "示例工作室-专业配音服务软件";
                recordInfo.type = 3;
                if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).photo)
                        && !UserInfo.getInstance(RecordActivity.this).photo.equals("null")) {
                    recordInfo.coverUrl = UserInfo.getInstance(RecordActivity.this).photo;
                } else {
                    if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).photo)) {
                        recordInfo.coverUrl = UserInfo.getInstance(RecordActivity.this).photo;
                    }
                }
                recordInfo.coverUrl = UserInfo.getInstance(RecordActivity.this).photo;
                // As with the plain save, the merge runs before finishRecording, which needs
                // raw.pcm.
                mergeSegments();
                finishRecording();
                stopAll();
                // This hands the saved recording to the TTS settings screen, which reads
                // sourcePath set in finishRecording.
                TTsSettingsActivity2.start2(RecordActivity.this, recordInfo);
                finish();
            }
        });
    }

    // 将各段录音（跳过 44 字节文件头）拼接到 raw.pcm，并删除分段文件
    private void mergeSegments() {
        String tempPath = AppPaths.getSavePath();
        String rawPath = getRawPath();
        // The segments are written one after another in index order, so raw.pcm plays them back to
        // back.
        try (RandomAccessFile out = new RandomAccessFile(rawPath, "rw")) {
            byte[] buf = new byte[1024 * 5];
            int len;

            // The bound is inclusive, because segmentCount is the index of the last segment, not
            // the number of segments.
            for (int i = 0; i <= segmentCount; i++) {
                String file = String.format("%s%d.pcm", tempPath, i);
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    // Seeking to byte 44 skips the header so that only sample data is
                    // concatenated.
                    in.seek(44);
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                }
                // A segment file is deleted only after it has been fully copied; any exception
                // ends the whole loop, and the later segments are neither merged nor deleted.
                FileUtils.delete(file);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Everything is stopped first, so the chronometer text is frozen before it is compared.
        stopAll();
        // "00:00:00" means the chronometer never advanced, so the screen closes with no save
        // prompt.
        if ("00:00:00".equals(chronometer.getText().toString())) {
            finish();
        } else {
            showBackSaveConfirm();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清理资源
        if (player != null && player.isPlaying()) {
            // Handler messages still pending are removed below as well, so no segment starts
            // playing after the screen is gone.
            player.stop();
        }
        handler.removeMessages(1);
        handler.removeMessages(2);
        FileUtils.ensureDir(AppPaths.getSavePath());
        // This stops the service started in initViews.
        stopService(new Intent(this, RecordService.class));

        RxBus.get().unregister(this);
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag("record")})
    public void onRecordData(AudioDataEvent event) {
        // Only the first getReadSize entries of the array are valid, so the loop is bounded by
        // that size rather than by the array length.
        short[] samples = event.getSamples();
        // Every 60th sample is drawn, which keeps the number of waveform points per buffer small.
        for (int i = 0; i < event.getReadSize(); i += 60) {
            waveView.onSamples(samples[i]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 also records phone-state permission, enables storage, and copies the
        // bundled diamond.mp3 before starting the record flow; other codes only recheck storage.
        if (requestCode == 1) {
            boolean permissionGranted = XXPermissions.isGranted(RecordActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE");
            boolean phoneState = XXPermissions.isGranted(RecordActivity.this, "android.permission.READ_PHONE_STATE");
            if (phoneState) {
                SharedPrefs.put(RecordActivity.this, "isShowYZS", true);
            }
            if (permissionGranted) {
                CommonUtils.enableStorage();
            } else {
                ToastUtils.show(RecordActivity.this, "本功能需要SD卡写入读取权限");
                return;
            }
            FileUtils.copyRawFile(this, R.raw.diamond, "diamond.mp3", AppPaths.getResourceDir());
            checkRecordPermission();
        } else {
            boolean permissionGranted = XXPermissions.isGranted(RecordActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE");
            if (permissionGranted) {
                checkRecordPermission();
            } else {
                ToastUtils.show(RecordActivity.this, "本功能需要SD卡写入读取权限");
            }
        }
    }

    @OnClick({R.id.bot_layout, R.id.no, R.id.yes, R.id.record_btn, R.id.m_back_iv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.bot_layout:
                // While playback runs, a tap stops it and rewinds to segment 0; otherwise the
                // chronometer is reset to count playback from zero.
                if (player.isPlaying()) {
                    if (player != null) {
                        player.stop();
                    }
                    mPlayBtn.setText(R.string.click_play);
                    playIndex = 0;
                } else {
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    mPlayBtn.setText(R.string.click_pause);
                    playLayout.setBackgroundResource(R.drawable.rect_change_theme_10);
                    // Playback always begins at playIndex, and the handler advances it through the
                    // later segments.
                    player.play(AppPaths.getSavePath() + playIndex + ".pcm", dataListener);
                }
                break;
            case R.id.record_btn:
                // A consent dialog is shown only when storage permission is missing; both branches
                // lead to checkStoragePermission and then to checkRecordPermission.
                boolean granted = XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE");
                if (!granted) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setTitle("使用提示");
                    confirmDialog.setMessage("存储权限用于将合成作品存储到存储卡,保存您的作品");
                    confirmDialog.setNegativeButton("不同意", null);
                    confirmDialog.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            checkStoragePermission();
                        }
                    });
                    confirmDialog.show();
                } else {
                    checkStoragePermission();
                }
                break;
            case R.id.no:
                if (recordAnim != null) {
                    recordAnim.stop();
                }
                AlertDialog dialog = new AlertDialog.Builder(RecordActivity.this)
                        .setTitle("是否要删除此条录音？")
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a confirmed deletion resets the state; the segment files
                                // are left for the next recording to overwrite.
                                resetRecord();
                            }
                        }).create();
                dialog.show();
                break;
            case R.id.yes:
                if (recordAnim != null) {
                    recordAnim.stop();
                }
                // This opens the same save dialog that the back prompt reaches.
                showSaveDialog();
                break;
            case R.id.m_back_iv:
                // The back arrow follows the same path as the system back key.
                stopAll();
                if ("00:00:00".equals(chronometer.getText().toString())) {
                    finish();
                } else {
                    showBackSaveConfirm();
                }
                break;
        }
    }

    private void stopAll() {
        // stopAll is called from back handling and the save path, and it posts stop command 3 even
        // when no segment is running.
        if (player.isPlaying()) {
            player.stop();
        }
        if (recordAnim != null) {
            recordAnim.stop();
        }
        if (chronometer != null) {
            chronometer.stop();
        }
        RxBus.get().post("record", new RecordCommand(3, segmentCount));
        isRecording = false;
    }

    private void checkStoragePermission() {
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // App setup that depends on storage is run before the record permission
                        // check.
                        MyApplication.getInstance().initAfterPermissionGranted();
                        checkRecordPermission();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        // This follows the same two-step rule as checkRecordPermission: the flag
                        // is set on the first permanent denial, and the settings dialog appears on
                        // later ones.
                        if (never) {
                            // 判断权限是否已经被永久拒绝过
                            boolean firstTime = (boolean) SharedPrefs.get(RecordActivity.this,
                                    "permanently_deny_storage_permission_first_time", false);
                            if (firstTime) {
                                // 权限被永久拒绝，提醒用户去设置里打开权限
                                CommonUtils.showPermissionDialog(RecordActivity.this,
                                        "存储权限");
                            } else {
                                // 设置永久拒绝过的标志为 true
                                SharedPrefs.put(RecordActivity.this,
                                        "permanently_deny_storage_permission_first_time", true);
                            }
                        }
                        ToastUtils.show(RecordActivity.this,
                                "您拒绝了文件存储权限，请设置中手动打开");
                    }
                });
    }

    /**
     * This must run after mergeSegments; it turns the shared raw.pcm into a file named after the
     * work and fills in path, sourcePath and duration.
     */
    public void finishRecording() {
        // recordInfo is set only by the save buttons, so a call made before saving does nothing.
        if (recordInfo == null) {
            return;
        }
        // For example, fileName "1734567890123" gives the app directory plus "1734567890123raw.pcm".
        String musicPath = String.format("%s%sraw.pcm", AppPaths.getAppDir(), recordInfo.fileName);
        String rawPath = getRawPath();
        // When raw.pcm is absent, path, sourcePath and duration keep their previous values.
        if (FileUtils.exists(rawPath)) {
            File raw = new File(rawPath);
            File music = new File(musicPath);
            try {
                FileUtils.copyFile(raw, music);
                recordInfo.path = musicPath;
                // The settings screen mixes from sourcePath: the recording is its own source.
                recordInfo.sourcePath = musicPath;
                // The duration is derived from the copied file's byte length, with 16 and 16000
                // passed as the format arguments.
                recordInfo.duration = PcmPlayer.getDuration(new File(musicPath).length(), 16, 16000);
                // raw.pcm is deleted only after a successful copy; on IOException it stays in
                // place.
                raw.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // mix.pcm is copied only when this setting is on, and recordInfo.anchorName is set only then.
        if (SettingsStore.getInstance().isShowNextTip()) {
            // This follows the same naming as musicPath; for example, fileName "1734567890123"
            // gives "1734567890123mix.pcm" in the app directory.
            String mixPath = String.format("%s%smix.pcm", AppPaths.getAppDir(), recordInfo.fileName);
            String path = getMixPath();
            if (FileUtils.exists(path)) {
                File mix = new File(path);
                File music = new File(mixPath);
                try {
                    FileUtils.copyFile(mix, music);
                    recordInfo.anchorName = mixPath;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
