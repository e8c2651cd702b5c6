/*
 * Backs a list of emotion voice samples, drawing each row's name and a play icon, and plays the
 * sample's audio through MediaPlayerUtils when its play area is tapped. One row at a time is
 * tracked as playing through playingPosition and playState, which the click handlers set and
 * getView reads to choose the icon. Playback callbacks reset that state, report it to the
 * OnSampleClickListener and call notifyDataSetChanged so visible rows are redrawn. setSamples and
 * setOnSampleClickListener should run before rows are drawn or tapped, since the handlers call the
 * listener directly.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.widget.ProgressWheel;

import java.util.List;

public class EmotionAdapter extends BaseAdapter {
    Context context;
    List<AnchorDetail.SampleBean> samples;
    /**
     * Index of the row currently marked as playing, or -1 when none is.
     */
    int playingPosition = -1;
    /**
     * Equals playingState while a row plays and -1 otherwise; getView draws a row as playing only
     * when both this and playingPosition match.
     */
    int playState = -1;
    /**
     * Fixed marker for the playing state, and also the value onSampleClick always reports.
     */
    int playingState = 1;
    OnSampleClickListener listener;

    public EmotionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so no row is drawn before setSamples supplies data.
        return samples == null ? 0 : samples.size();
    }

    @Override
    public Object getItem(int position) {
        return samples.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_emotion, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AnchorDetail.SampleBean sample = samples.get(position);
        holder.mEmotionTv.setText(sample.getName());
        // Every branch sets the icon, because a recycled convertView still shows whatever the
        // previous row drew.
        if (playingPosition == position && playState == playingState) {
            // If the player is idle while this row is still marked as playing, the stale markers
            // are cleared here, so this row and later taps treat nothing as playing.
            if (MediaPlayerUtils.isIdle()) {
                playingPosition = -1;
                playState = -1;
                holder.mPlayIv.setImageResource(R.mipmap.anchor_pause);
            } else {
                holder.mPlayIv.setImageResource(R.mipmap.anchor_play);
            }
        } else {
            holder.mPlayIv.setImageResource(R.mipmap.anchor_pause);
        }
        holder.mPlayRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the item that is playing stops it; otherwise this item starts playing
                if (playingPosition != -1 && playingPosition == position) {
                    playingPosition = -1;
                    playState = -1;
                    holder.mPlayIv.setImageResource(R.mipmap.anchor_pause);
                    listener.updatePlayState(position, playState);
                    MediaPlayerUtils.release();
                } else {
                    // The markers change at once, but the icon only updates when onPrepared calls
                    // notifyDataSetChanged; tapping another row while one plays moves
                    // playingPosition to the new row.
                    playingPosition = position;
                    playState = playingState;
                    MediaPlayerUtils.play(samples.get(playingPosition).getUrl(), new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                            listener.updatePlayState(position, playState);
                            // Redraws all rows: the new row matches playingPosition and shows
                            // anchor_play, while an earlier playing row falls back to
                            // anchor_pause.
                            notifyDataSetChanged();
                        }
                    }, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            playingPosition = -1;
                            playState = -1;
                            listener.updatePlayState(position, -1);
                            notifyDataSetChanged();
                        }
                    });
                }

            }
        });

        holder.mRootLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the constant playingState rather than playState, so the reported state is
                // 1 whatever the row is doing.
                listener.onSampleClick(position, playingState);
            }
        });

        return convertView;
    }

    /**
     * Keeps the caller's list by reference and does not redraw; call notifyDataSetChanged
     * afterwards to show the new items.
     */
    public void setSamples(List<AnchorDetail.SampleBean> samples) {
        this.samples = samples;
    }

    /**
     * Only releases the player; playingPosition and playState stay set until a tap, or a getView
     * pass that finds the player idle, clears them.
     */
    public void stopPlayback() {
        MediaPlayerUtils.release();
    }

    public void setOnSampleClickListener(OnSampleClickListener listener) {
        this.listener = listener;
    }

    public List<AnchorDetail.SampleBean> getSamples() {
        return samples;
    }

    /**
     * updatePlayState reports a row's play state (playingState while it plays, -1 when it stops);
     * onSampleClick reports a tap on the row.
     */
    public interface OnSampleClickListener {
        void onSampleClick(int position, int state);

        void updatePlayState(int position, int state);
    }

    /**
     * Fields stay package-private because EmotionAdapter$ViewHolder_ViewBinding assigns them
     * directly.
     */
    static class ViewHolder {
        @BindView(R.id.iv_emotion_icon)
        ImageView mIvEmotionIcon;
        @BindView(R.id.m_emotion_tv)
        TextView mEmotionTv;
        @BindView(R.id.progress_wheel)
        ProgressWheel progressWheel;
        @BindView(R.id.m_play_iv)
        ImageView mPlayIv;
        @BindView(R.id.m_play_rl)
        RelativeLayout mPlayRl;
        @BindView(R.id.m_make_tv)
        TextView mMakeTv;
        @BindView(R.id.m_root_ll)
        LinearLayout mRootLl;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
