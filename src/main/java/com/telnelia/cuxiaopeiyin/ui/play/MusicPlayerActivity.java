/*
 * Plays back a synthesized PCM work record and lets the user seek, finish or export it. initViews
 * reads the WorkRecord from the intent, picks the cached file when it exists, otherwise the
 * record's path, and starts a PcmPlayer prepared with this activity. The activity implements
 * PcmPlayer.Listener, and its callbacks post codes to a Handler. The Handler swaps the play/pause
 * icon and refreshes the seek bar every 100 ms while playing. Dragging the bar pauses playback and
 * restarts it from a new source at the released position; the export screen's result updates the
 * export label.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.audio.player.PcmPlayer;
import com.telnelia.cuxiaopeiyin.audio.player.PcmSource;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;
import com.hwangjr.rxbus.RxBus;

import java.io.File;

@Deprecated
public class MusicPlayerActivity extends BaseActivity implements PcmPlayer.Listener {

    @BindView(R.id.m_back_iv)
    ImageView mBackIv;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_right_tv)
    TextView mRightTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.container)
    FrameLayout container;
    @BindView(R.id.play_img)
    ImageView mPlayImg;
    @BindView(R.id.seekbar)
    SeekBar playSeekBar;
    @BindView(R.id.export)
    TextView mExportTV;
    @BindView(R.id.duration_tv)
    TextView mDurationTV;
    View playView;
    /**
     * True only when a drag began while playing, so releasing the bar restarts playback; dragging
     * while paused just moves the bar.
     */
    private boolean seeking = false;
    private PcmPlayer player;
    /**
     * The file last chosen for playback, reused when the user seeks.
     */
    private String currentPath = null;
    /**
     * First taken from the record, then overwritten by player.getDuration() once playback has been
     * attempted.
     */
    private int duration;
    private WorkRecord ttsData;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mPlayImg.setBackgroundResource(R.mipmap.icon_record_pause);
                    break;
                case 2:
                    mPlayImg.setBackgroundResource(R.mipmap.icon_record_play);

                    break;
                case 3:
                    playSeekBar.setProgress(player.getCurrentPosition());
                    // Reposting makes a 100 ms loop that runs until onPlayPaused or
                    // onPlayCompleted removes code 3.
                    handler.sendEmptyMessageDelayed(3, 100);
                    break;
                case 4:
                    synchronized (MusicPlayerActivity.this) {
                        if (playView != null) {
                            container.setVisibility(View.VISIBLE);
                            // A view may have only one parent, and addView throws
                            // IllegalStateException otherwise, so it is detached first.
                            if (playView.getParent() != null) {
                                ((ViewGroup) playView.getParent()).removeView(playView);
                            }
                            container.addView(playView);
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_player;
    }

    @Override
    protected void initViews() {
        // A missing extra yields null, which the check below handles by finishing.
        ttsData = (WorkRecord) getIntent().getSerializableExtra("tts_data");
        player = new PcmPlayer();
        player.prepare(this);

        mTitleTv.setText("作品试听");
        mRightTv.setVisibility(View.VISIBLE);
        mRightTv.setText("完成");
        CommonUtils.applyStatusBar(this, mRootLl);
        //防止合成异常
        if (ttsData == null) {
            ToastUtils.show(MusicPlayerActivity.this, "合成异常，请重新合成");
            finish();
            return;
        }

        duration = (int) ttsData.duration;
        // The price comes from the first id of the semicolon-separated list, for example "a;b"
        // gives "a". The coin cost is shown only when the work is unpurchased and the price is
        // above zero.
        int price = AnchorManager.instance().getAnchorPriceById(ttsData.anchorIds.split(";")[0], ttsData.anchorType)[0];
        ChargeCacheManager.getInstance(this).applyChargeState(ttsData);
        if (ttsData.purchased || price <= 0) {
            mExportTV.setText("导出MP3文件");
        } else {
            mExportTV.setText(String.format("导出MP3文件（%d金币）", price));
        }

        // The cache is used only when the path is non-empty and the file exists; otherwise the
        // record's own path is played.
        if (StringUtils.isNotEmpty(ttsData.cachePath) && FileUtils.exists(ttsData.cachePath)) {
            if (new File(ttsData.cachePath).exists()) {
                currentPath = ttsData.cachePath;
            }
        } else {
            currentPath = ttsData.path;
        }
        try {
            // 16 kHz, mono, 16-bit PCM
            PcmSource source = new PcmSource(currentPath, 16000, 1, 16);
            source.seekTo(playSeekBar.getProgress());
            player.play(source);
            // The bar's max matches the player's duration, so getCurrentPosition values and seekTo
            // positions share one scale.
            playSeekBar.setMax(player.getDuration());
        } catch (Exception e) {
            Toast.makeText(this, "播放错误", Toast.LENGTH_LONG).show();
        }

        // This runs even if starting playback threw, reading whatever duration the player reports.
        duration = player.getDuration();
        mDurationTV.setText(TimeUtils.formatTime(duration));
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing triggers onPlayPaused, which stops the progress loop so it does not
                // overwrite the user's drag.
                if (player.isPlaying()) {
                    seeking = true;
                    player.pause();
                } else {
                    seeking = false;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seeking) {
                    // Instead of moving the current source, a fresh source is opened and
                    // positioned at the released progress.
                    PcmSource source = new PcmSource(currentPath, 16000, 1, 16);
                    source.seekTo(playSeekBar.getProgress());
                    player.play(source);
                }
                seeking = false;
            }
        });

    }

    @OnClick({R.id.m_back_iv, R.id.m_right_tv, R.id.play, R.id.export})
    public void onViewClicked(View view) {
        Intent i = new Intent();
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_right_tv:
                // The back-to-home action pauses playback, posts "save_file" under the "refresh"
                // tag and opens HomeActivity on tab 1 without finishing this activity.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
                RxBus.get().post("refresh", new BusEvent("save_file"));
                i.setClass(this, HomeActivity.class);
                i.putExtra("index", 1);
                startActivity(i);
                break;
            case R.id.play:
                // The player is recreated if absent before toggling.
                if (player == null) {
                    player = new PcmPlayer();
                    player.prepare(this);
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    if (StringUtils.isNotEmpty(ttsData.cachePath) && FileUtils.exists(ttsData.cachePath)) {
                        if (new File(ttsData.cachePath).exists()) {
                            currentPath = ttsData.cachePath;
                        }
                    } else {
                        currentPath = ttsData.path;
                    }

                    try {
                        PcmSource source = new PcmSource(currentPath, 16000, 1, 16);
                        source.seekTo(playSeekBar.getProgress());
                        player.play(source);

                        // Here the max comes from the record's duration rather than the player's,
                        // unlike in initViews.
                        playSeekBar.setMax((int) ttsData.duration);
                    } catch (Exception e) {
                        Toast.makeText(this, "播放错误", Toast.LENGTH_LONG).show();
                    }

                }
                break;
            case R.id.export:
                i.setClass(this, ExportActivity.class);
                i.putExtra("key_tts_data", ttsData);
                // The result is matched against this requestCode field in onActivityResult.
                startActivityForResult(i, requestCode);
                break;
        }
    }

    int requestCode = 1000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == this.requestCode) {
            // The returned record replaces the current one. The label drops the coin cost once the
            // work is purchased or exported and is otherwise left unchanged.
            ttsData = (WorkRecord) data.getSerializableExtra("data");
            if (ttsData.purchased || ttsData.exported) {
                mExportTV.setText("导出MP3文件");
            }
        }
    }

    @Override
    public void onPlayStarted() {
        // Clearing any pending refresh first keeps a single progress loop running after repeated
        // starts.
        handler.removeMessages(3);
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(3, 100);
    }

    @Override
    public void onPlayPaused() {
        // Dropping queued icon updates before sending 2 leaves the icon on play even if a start
        // message was still pending.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
        handler.removeMessages(3);

    }

    @Override
    public void onPlayStopped() {

    }

    @Override
    public void onPlayCompleted() {
        handler.sendEmptyMessage(2);
        handler.removeMessages(3);
        // Resetting the bar makes the next play start from the beginning, since play reads the bar
        // position.
        playSeekBar.setProgress(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels a pending icon change and pauses playback. The player was
        // created in initViews before any early finish.
        handler.removeMessages(1);
        if (player.isPlaying()) {
            player.pause();
        }
    }


}
