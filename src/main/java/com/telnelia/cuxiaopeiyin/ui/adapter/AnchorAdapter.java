/*
 * Lists anchors for a ListView and plays a short sample for one of them at a time. Each row shows
 * the name, character, avatar, favourite state, vip tags and an emotion badge. A single
 * MediaPlayer is shared by all rows: play stops whatever is current, then builds a new player and
 * prepares it asynchronously; onPrepared starts it, and completion or error release it through
 * stopPlayback. Every state change calls notifyDataSetChanged, so getView redraws the spinner or
 * pause icon by checking each row against playingAnchor. The collect, emotion and use buttons go
 * to OnAnchorPlayListener.play with the clicked view and row position.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.member.AudioEffects.OnAnchorPlayListener;
import com.telnelia.cuxiaopeiyin.member.favorite.FavoriteManager;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class AnchorAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount is 0 until setAnchors is called.
     */
    private List<Anchor> anchors = Collections.emptyList();
    private OnAnchorPlayListener listener;

    /**
     * Set together with playingAnchor in play and cleared together in stopPlayback, so it is
     * non-null exactly while some anchor is preparing or playing.
     */
    private MediaPlayer mediaPlayer;
    private Anchor playingAnchor;
    /**
     * True from prepareAsync until onPrepared; getView shows the spinner instead of the button
     * while it holds.
     */
    private boolean preparing;

    public AnchorAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return anchors.size();
    }

    @Override
    public Anchor getItem(int position) {
        return anchors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnchorViewHolder holder;
        // Reuses the holder stored as the view tag, so findViewById runs only when a row is first
        // inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.anchor_sample_item2, parent, false);
            holder = new AnchorViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AnchorViewHolder) convertView.getTag();
        }

        Anchor anchor = getItem(position);
        AnchorDetail anchorDetail = anchor.getDetail();
        AnchorDetail.AnchorBean bean = anchorDetail.getAnchor();

        holder.nameView.setText(bean.getName());
        holder.descView.setText(bean.getCharacter());
        AvatarLoader.load(context, holder.iconView, anchor);
        // Favourite state is looked up on every bind, so a refresh reflects changes made
        // elsewhere.
        boolean isCollect = FavoriteManager.getInstance().isCollected(bean.getId(), bean.getName());
        holder.collectionView.setImageResource(isCollect ? R.mipmap.ic_collectioned : R.mipmap.ic_collection_un);

        // Only an issvip of "1" gets the svip tag; any other value, null included, gets the vip
        // tag.
        holder.tagView1.setImageResource("1".equals(bean.getIssvip()) ? R.mipmap.ic_tag_anchor_svip : R.mipmap.ic_tag_anchor_vip);
        holder.tagView2.setImageResource(R.mipmap.ic_tag_anchor_hot);
        holder.emotionView.setVisibility(AnchorManager.instance().isEmotion(anchor) ? View.VISIBLE : View.GONE);

        // Falls back to the first sample's url when the anchor has none. For example, an empty url
        // with samples [s0, s1] plays s0's url; with no samples, the url stays empty and the play
        // area is disabled.
        String url = bean.getUrl();
        if (TextUtils.isEmpty(url) && !anchorDetail.getSample().isEmpty()) {
            url = anchorDetail.getSample().get(0).getUrl();
        }

        // Compares by identity, so a row counts as playing only if it holds the same Anchor object
        // that play was given.
        boolean isPlaying = playingAnchor == anchor;
        boolean isPreparing = isPlaying && preparing;
        holder.progressWheel.setVisibility(isPreparing ? View.VISIBLE : View.GONE);
        holder.playButton.setVisibility(isPreparing ? View.GONE : View.VISIBLE);
        holder.playButton.setBackgroundResource(isPlaying ? R.mipmap.icon_anchor_pause2 : R.mipmap.icon_anchor_play2);
        holder.playLayout.setEnabled(!TextUtils.isEmpty(url));
        // The lambda needs an effectively final copy, because url may have been reassigned above.
        String finalUrl = url;
        holder.playLayout.setOnClickListener(view -> onPlayClick(anchor, finalUrl, view));
        // The position is captured at bind time; dispatchItemClick checks it again against the
        // current count before using it.
        holder.collectionView.setOnClickListener(view -> onCollectClick(position, view));
        holder.emotionView.setOnClickListener(view -> onEmotionClick(position, view));
        holder.useView.setOnClickListener(view -> onUseClick(position, view));

        return convertView;
    }

    public void setAnchors(List<Anchor> anchors) {
        this.anchors = anchors;
    }

    public void setListener(OnAnchorPlayListener listener) {
        this.listener = listener;
    }

    public List<Anchor> getAnchors() {
        return anchors;
    }

    /**
     * Releases the player and resets all three playback fields together, then redraws the rows to
     * remove the spinner and pause icons.
     */
    public void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        playingAnchor = null;
        preparing = false;
        notifyDataSetChanged();
    }

    private void onPlayClick(Anchor anchor, String url, View playBtn) {
        play(anchor, url);
    }

    private void onUseClick(int position, View view) {
        dispatchItemClick(view, position);
    }

    private void onCollectClick(int position, View collectionView) {
        dispatchItemClick(collectionView, position);
    }

    private void onEmotionClick(int position, View emotionView) {
        dispatchItemClick(emotionView, position);
    }

    private void play(Anchor anchor, String url) {
        // Must be read before stopPlayback, which clears playingAnchor. Tapping the playing anchor
        // therefore only stops it: tap A and A plays; tap A again and it stops; tap B while A
        // plays and A stops, then B starts.
        boolean sameAnchor = playingAnchor == anchor;
        stopPlayback();
        if (sameAnchor || TextUtils.isEmpty(url)) {
            return;
        }

        // State is set before the listeners are attached so that callbacks from this player pass
        // the mediaPlayer identity checks.
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        playingAnchor = anchor;
        preparing = true;

        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener(this::onError);
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(url);
            // Returns at once; playback starts later in onPrepared, and the refresh below shows
            // the spinner in the meantime.
            player.prepareAsync();
            notifyDataSetChanged();
        } catch (IOException | RuntimeException ignored) {
            // Since mediaPlayer is still this player, onCompletion releases it and clears the
            // playing state.
            onCompletion(player);
        }
    }

    private void onPrepared(MediaPlayer player) {
        // A callback from a player that has since been replaced is ignored, so only the current
        // player ever starts.
        if (mediaPlayer != player) {
            return;
        }
        player.start();
        preparing = false;
        notifyDataSetChanged();
    }

    private void onCompletion(MediaPlayer player) {
        if (mediaPlayer == player) {
            stopPlayback();
        }
    }

    private boolean onError(MediaPlayer player, int what, int extra) {
        onCompletion(player);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    private void dispatchItemClick(View view, int position) {
        // Skips clicks when no listener is set, or when the row's bound position is past the end
        // of a list that has since shrunk.
        if (listener == null || position >= getCount()) {
            return;
        }
        listener.play(view, position);
    }

    /**
     * Stored as each row view's tag by getView and fetched back when the view is reused.
     */
    private static class AnchorViewHolder {
        final TextView nameView;
        final TextView descView;
        final RelativeLayout playLayout;
        final View playButton;
        final View progressWheel;
        final ImageView iconView;
        final ImageView collectionView;
        final ImageView tagView1;
        final ImageView tagView2;
        final TextView emotionView;
        final TextView useView;

        AnchorViewHolder(View root) {
            nameView = root.findViewById(R.id.name);
            descView = root.findViewById(R.id.desc);
            playLayout = root.findViewById(R.id.play_layout);
            playButton = root.findViewById(R.id.play_btn);
            progressWheel = root.findViewById(R.id.progress_wheel);
            iconView = root.findViewById(R.id.icon);
            collectionView = root.findViewById(R.id.collection);
            tagView1 = root.findViewById(R.id.tag_iv1);
            tagView2 = root.findViewById(R.id.tag_iv2);
            emotionView = root.findViewById(R.id.emotional_choice_tv);
            useView = root.findViewById(R.id.use_tv);
        }
    }
}
