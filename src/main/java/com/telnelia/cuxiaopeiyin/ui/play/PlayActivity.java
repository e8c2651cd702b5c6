/*
 * Plays works in order from a list taken from the intent, or from every saved record when that
 * list is missing or empty, with position as the index into it. Each work is routed by isPcm: .pcm
 * files go through the PcmPlayer and all others through the static MediaPlayerUtils, so every
 * control handles both paths. The seek bar's progress is the shared playback position: showWork
 * resets it and sets its max, play() starts from it, and the tick loop of message 3 moves it
 * forward while playing. A finished work, reported by either player, goes through completed(),
 * which stops playback and, in loop mode, moves to the next work and plays it.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.audio.player.PcmPlayer;
import com.telnelia.cuxiaopeiyin.audio.player.PcmSource;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask;
import com.telnelia.cuxiaopeiyin.data.export.ShareExporter;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;
import com.telnelia.widget.GradientView;
import com.telnelia.widget.RoundImageView;

import java.io.File;
import java.util.ArrayList;

import me.wcy.lrcview.LrcView;

/**
 * Plays the works of the "my works" list one after another: seek, previous/next, loop or single
 * play, lyrics, and export, edit and share of the current work. Views come from
 * PlayActivity_ViewBinding.
 */
public class PlayActivity extends BaseActivity implements PcmPlayer.Listener {
    TextView mTitleTv;
    View partLine;
    LinearLayout mRootLl;
    GradientView mEditBtn;
    GradientView mShareTv;
    RoundImageView mAnchorIcon;
    TextView mAnchorNameTv;
    SeekBar mPlayBar;
    TextView mCurDurTv;
    TextView mTotalDurTv;
    ImageView mBtnPlay;
    ImageView mPlayModelIv;
    TextView mPlayModelTv;
    ImageView mExportIv;
    TextView mExportTv;
    RelativeLayout container;
    LrcView mLrcView;

    /**
     * After initViews returns normally this list is non-empty, and position stays within its
     * bounds, because initViews checks the range and move() wraps.
     */
    private ArrayList<WorkRecord> works;
    private int position;
    /**
     * true: after a work ends the next one plays (the list wraps); false: playback stops.
     */
    private boolean loopList = true;
    /**
     * Set only by started() and cleared by stop(); on the MediaPlayer path it turns true only once
     * preparation ends, not when play() is called.
     */
    private boolean isPlaying = false;
    /**
     * Plays the recordings (.pcm works), as the work player does.
     */
    private final PcmPlayer pcmPlayer = new PcmPlayer(this);

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick posts the next one itself, so the chain runs until stop(), onDestroy or a
            // new started() removes the pending message.
            if (msg.what == 3) {
                // Progress and lyric tick, every 100 ms while playing.
                int current = isPcm(current()) ? pcmPlayer.getCurrentPosition() : MediaPlayerUtils.getCurrentPosition();
                mPlayBar.setProgress(current);
                mCurDurTv.setText(TimeUtils.formatTime(current));
                mLrcView.updateTime(current);
                uiHandler.sendEmptyMessageDelayed(3, 100);
            }
        }
    };

    /**
     * An empty list means "all saved works"; they are read from WorkRepository on start.
     */
    public static void start(ArrayList<WorkRecord> works, int position, Context context, boolean autoPlay) {
        Intent intent = new Intent(context, PlayActivity.class);
        intent.putExtra("list", works);
        intent.putExtra("position", position);
        intent.putExtra("autoPlay", autoPlay);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; from an Activity the new screen joins the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_play;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initViews() {
        // The list is copied when it is loaded from the repository, so later moves index a list
        // this screen owns.
        works = (ArrayList<WorkRecord>) getIntent().getSerializableExtra("list");
        if (works == null || works.isEmpty()) {
            works = new ArrayList<>(WorkRepository.getInstance(this).getRecords());
        }
        position = getIntent().getIntExtra("position", 0);
        mTitleTv.setText("作品播放");
        partLine.setVisibility(View.GONE);
        CommonUtils.applyStatusBar(this, mRootLl);
        // This check runs before any listener is attached, so a bad position closes the screen
        // without binding anything. For example, position 3 with 3 works is rejected.
        if (works.isEmpty() || position < 0 || position >= works.size()) {
            toast("作品不存在");
            finish();
            return;
        }
        mPlayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While paused, nothing seeks here; the next play() reads the bar, so the dragged
                // position still takes effect.
                if (isPlaying && isPcm(current())) {
                    // PcmPlayer starts again from the bar's position.
                    play();
                } else if (isPlaying) {
                    MediaPlayerUtils.seekTo(seekBar.getProgress());
                }
            }
        });
        mLrcView.setOnPlayClickListener(new LrcView.OnPlayClickListener() {
            @Override
            public boolean onPlayClick(long time) {
                if (isPlaying && isPcm(current())) {
                    // PcmPlayer starts again from the bar's position.
                    mPlayBar.setProgress((int) time);
                    play();
                } else {
                    MediaPlayerUtils.seekTo((int) time);
                }
                return true;
            }
        });
        updatePlayModel();
        showWork();
        // Without the extra the work is only shown; playback waits for the play button.
        if (getIntent().getBooleanExtra("autoPlay", false)) {
            play();
        }
    }

    private WorkRecord current() {
        return works.get(position);
    }

    /**
     * The playable file: the mixed file, else the saved path; a .mykj mix plays from its plain copy
     * at the temp path, as in the work player.
     */
    private String audioPath(WorkRecord work) {
        // playPath wins when it is non-empty. Every .mykj work is converted to the same temp path,
        // so that file holds only the most recently converted work, and the conversion runs again
        // on every call, including each isPcm check.
        String path = StringUtils.isNotEmpty(work.playPath) ? work.playPath : work.path;
        if (!path.endsWith(".mykj")) {
            return path;
        }
        AudioConverter.convert(path, AppPaths.getTempPath());
        return AppPaths.getTempPath();
    }

    private boolean isPcm(WorkRecord work) {
        // The test is on the last three letters of the resolved path with no dot, so a converted
        // .mykj work counts as PCM only if the temp path ends that way.
        return audioPath(work).endsWith("pcm");
    }

    private void showWork() {
        WorkRecord work = current();
        mAnchorNameTv.setText(work.title);
        // Only the first of the ';'-separated anchor names gives the avatar; if no anchor matches,
        // the icon is left as it was.
        String[] names = work.anchorNames.split(";");
        Anchor anchor = AnchorManager.instance().getAnchorByName(names[0]);
        if (anchor != null) {
            AvatarLoader.load(this, mAnchorIcon, anchor);
        }
        mPlayBar.setProgress(0);
        mCurDurTv.setText("00:00");
        // The 16-bit, 16000 Hz figures here must match the PcmSource that play() builds, or the
        // bar's max and the reported positions stop agreeing.
        int total = isPcm(work) ? (int) PcmPlayer.getFileDuration(new File(audioPath(work)), 16, 16000)
                : MediaPlayerUtils.getDuration(audioPath(work)).intValue();
        mPlayBar.setMax(total);
        mTotalDurTv.setText(TimeUtils.formatTime(total));
        if (StringUtils.isNotEmpty(work.lrcPath) && new File(work.lrcPath).exists()) {
            mLrcView.loadLrc(new File(work.lrcPath));
        } else {
            mLrcView.loadLrc(null);
        }
    }

    /**
     * Both paths start from the bar's progress. The PCM path marks itself started right away,
     * while the MediaPlayer path does so only in onPrepared, after seeking.
     */
    private void play() {
        if (isPcm(current())) {
            PcmSource source = new PcmSource(audioPath(current()), 16000, 1, 16);
            source.seekTo(mPlayBar.getProgress());
            pcmPlayer.play(source);
            started();
            return;
        }
        MediaPlayerUtils.play(audioPath(current()), new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                MediaPlayerUtils.seekAndStart(mPlayBar.getProgress());
                started();
            }
        }, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                completed();
            }
        });
    }

    private void started() {
        isPlaying = true;
        mBtnPlay.setImageResource(R.mipmap.btn_pause_black);
        // Pending ticks are removed before one is sent, so repeated starts never run two update
        // chains at once.
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * In single mode playback simply stops at the end of a work. In loop mode, with 3 works at
     * position 2, move(1) gives (2+1+3)%3 = 0, so the first work plays next.
     */
    private void completed() {
        stop();
        if (loopList) {
            move(1);
            play();
        }
    }

    @Override
    public void onPlayCompleted() {
        // PcmPlayer reports completion on its own thread, maybe as the screen closes.
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                completed();
            }
        });
    }

    /**
     * Both players are stopped whichever one is active, so callers need not know the work's type.
     */
    private void stop() {
        isPlaying = false;
        uiHandler.removeMessages(3);
        pcmPlayer.stop();
        MediaPlayerUtils.release();
        mBtnPlay.setImageResource(R.mipmap.btn_play_black);
    }

    /**
     * Steps through the list and wraps at both ends.
     */
    private void move(int step) {
        // The size is added first because Java's % keeps the sign of the left operand. For
        // example, position 0 with step -1 and 4 works gives (0-1+4)%4 = 3. This holds for steps
        // no larger in size than the list.
        position = (position + step + works.size()) % works.size();
        showWork();
    }

    private void updatePlayModel() {
        mPlayModelIv.setImageResource(loopList ? R.mipmap.icon_choice_loop : R.mipmap.icon_choice_single);
        mPlayModelTv.setText(loopList ? "循环播放" : "单曲播放");
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
            case R.id.m_right_tv:
                finish();
                break;
            case R.id.play_btn:
                if (isPlaying) {
                    stop();
                } else {
                    play();
                }
                break;
            case R.id.play_order:
                loopList = !loopList;
                updatePlayModel();
                break;
            case R.id.m_last_iv:
            case R.id.m_next_iv:
                // The playing state is read before stop() clears it, so previous and next resume
                // playback only if it was already running.
                boolean wasPlaying = isPlaying;
                stop();
                move(view.getId() == R.id.m_next_iv ? 1 : -1);
                if (wasPlaying) {
                    play();
                }
                break;
            case R.id.download:
                // Playback is stopped before the export or edit screen opens, so audio does not
                // keep playing behind it.
                stop();
                ExportActivity.startExport(this, "tts", 0, current(), false);
                break;
            case R.id.m_edit_btn:
                stop();
                TTsSettingsActivity2.start2(this, current());
                break;
            case R.id.m_share_tv:
                // Only a work's file in the works folder (its export, a bought sample) is shared; a
                // work without one goes to the export screen first, which keeps its price.
                if (!FileUtils.exists(AppPaths.getExportDir() + current().getFileName())) {
                    stop();
                    ExportActivity.startExport(this, "tts", 0, current(), false);
                    break;
                }
                // ShareExporter is a shared instance; it receives the current work and
                // ExportToOther as its export type.
                ShareExporter exporter = ShareExporter.getInstance(this);
                exporter.setWorkData(current());
                exporter.setExportType(ExportTask.ExportType.ExportToOther);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the handler stops the tick from touching views after destroy, and both players
        // are released whichever one was used.
        uiHandler.removeCallbacksAndMessages(null);
        pcmPlayer.release();
        MediaPlayerUtils.release();
    }
}
