/*
 * Shows a list of voice anchors, one row per Anchor, each with a name, description, avatar,
 * collection icon, VIP/hot tags and a play button. A single AudioPlayer serves every row, and this
 * adapter is its listener. Tapping a row's play area records the row index, the current category
 * and the tapped view, then plays that anchor's URL. The player callbacks then update the
 * remembered view's spinner and icons. Collection, emotion-choice and use taps are all forwarded
 * to the owner's play method. setData must supply the list before rows are bound.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.telnelia.cuxiaopeiyin.member.AudioEffects.OnAnchorPlayListener;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.member.favorite.FavoriteManager;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

import java.util.List;

/**
 * 发音人列表
 */
public class AnchorListAdapter extends BaseAdapter implements AudioPlayer.Listener {

    /**
     * Used to inflate rows and cast to Activity for avatar loading, so it must be an Activity.
     */
    Context context;

    /**
     * Set true in showLoading and cleared in stopPlaying and onPlayFinished; the click handler
     * reads it to decide whether to stop the player first.
     */
    private boolean playing = false;
    private List<Anchor> anchors;

    /**
     * Index of the row last tapped, or -1 before any tap.
     */
    private int playingPosition = -1;
    /**
     * Category in effect when playback last started. getView compares it with category so the same
     * index in another category is not shown as playing. For example, after playing row 2 in
     * category 1 and switching to category 3, row 2 shows the play icon.
     */
    private int lastPosition = -1;
    /**
     * play_layout of the tapped row, which the callbacks update directly. Because rows are
     * recycled, it may later display a different anchor.
     */
    private View playingView;

    int category = 0;
    private AudioPlayer player;
    private LoadingListener listener;
    private OnAnchorPlayListener owner;

    /**
     * Registers this adapter as the player's listener, so the player's callbacks arrive in the
     * methods below.
     */
    public AnchorListAdapter(Context context){

        this.context=context;
        player = new AudioPlayer();
        player.setListener(this);
    }

    /**
     * Does nothing until setOwner has been called.
     */
    private void onEmotionClick(int position, View view){
        if (owner != null) {
            owner.play(view, position);
        }
    }

    /**
     * Sends the same arguments to owner.play as the other two tap handlers.
     */
    private void onUseClick(int position, View view) {
        if (owner != null) {
            owner.play(view, position);
        }
    }

    private void onCollectClick(int position, View view) {
        if (owner != null) {
            owner.play(view, position);
        }
    }

    /**
     * Caches a row's child views, stored on the row with setTag.
     */
    private static class ViewHolder{
        TextView nameView;
        RelativeLayout playLayout;
        TextView descView;
        ImageView iconView;
        ImageView collectionIcon;
        TextView useView;
        TextView choiceView;
        ImageView tagView1;
        ImageView tagView2;
    }

    @Override
    public int getCount() {
        // Reports no rows while setData has not been called.
        if (anchors != null) {
            return anchors.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.anchor_sample_item2, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.playLayout = (RelativeLayout) convertView.findViewById(R.id.play_layout);
            holder.descView = (TextView) convertView.findViewById(R.id.desc);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.collectionIcon = (ImageView) convertView.findViewById(R.id.collection);
            holder.choiceView = (TextView)convertView.findViewById(R.id.emotional_choice_tv);
            holder.useView =(TextView) convertView.findViewById(R.id.use_tv);
            holder.tagView1 =(ImageView) convertView.findViewById(R.id.tag_iv1);
            holder.tagView2 =(ImageView) convertView.findViewById(R.id.tag_iv2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 刷新选中item状态
        if (category == lastPosition && i == playingPosition && (player.isPlaying() || player.isPaused())) {
            // The pause icon appears only when the category, row index and a playing or paused
            // player all match; every other row is reset, which undoes state left by a recycled
            // view.
            holder.playLayout.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            holder.playLayout.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
            ((ImageView) holder.playLayout.findViewById(R.id.play_btn)).setBackgroundResource(R.mipmap.icon_anchor_pause2);
        } else {
            holder.playLayout.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            holder.playLayout.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
            ((ImageView) holder.playLayout.findViewById(R.id.play_btn)).setBackgroundResource(R.mipmap.icon_anchor_play2);
        }

            AnchorDetail detail = anchors.get(i).getDetail();
            String type = detail.getAnchor().getType();
            if (StringUtils.isNotEmpty(detail.getAnchor().getName())) {
                holder.nameView.setText(detail.getAnchor().getName());
            } else {
                holder.nameView.setText("");
            }
            if (StringUtils.isNotEmpty(detail.getAnchor().getCharacter())) {
                holder.descView.setText(detail.getAnchor().getCharacter());
            } else {
                holder.descView.setText("");
            }
            // The avatar is loaded from the whole Anchor, not only its detail.
            if (anchors.get(i) != null) {
                AvatarLoader.load((Activity) context, holder.iconView, anchors.get(i));
            } else {
                holder.iconView.setImageResource(R.mipmap.avatar_default);
            }
            // Stores the row index on the play area, so the click handler reads its position from
            // the tapped view.
            holder.playLayout.setTag(i);

            // Collection state is looked up by both anchor id and name.
            if (FavoriteManager.getInstance().isCollected(detail.getAnchor().getId(), detail.getAnchor().getName())){
                holder.collectionIcon.setImageResource(R.mipmap.ic_collectioned);
            }else{
                holder.collectionIcon.setImageResource(R.mipmap.ic_collection_un);
            }

            // The SVIP tag is shown only for the value "1"; null or any other value shows the VIP
            // tag.
            if (detail.getAnchor().getIssvip() != null && "1".equals(detail.getAnchor().getIssvip())) {
                holder.tagView1.setImageResource(R.mipmap.ic_tag_anchor_svip);
            } else {
                holder.tagView1.setImageResource(R.mipmap.ic_tag_anchor_vip);
            }
            if ("1".equals(detail.getAnchor().getTag())) {
                holder.tagView2.setImageResource(R.mipmap.ic_tag_anchor_hot);
            } else {
                holder.tagView2.setImageResource(R.mipmap.ic_tag_anchor_hot);
            }

            // type is matched as text. For example, "3,9" shows the emotion choice, while "9" on
            // its own hides it.
            if (!TextUtils.isEmpty(type) && (type.contains(",9") || type.contains("9,"))) {
                holder.choiceView.setVisibility(View.VISIBLE);
            } else {
                holder.choiceView.setVisibility(View.GONE);
            }




        // 设置播放按钮点击事件
        holder.playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row index taken from the tag set when the row was bound.
                playingPosition = Integer.parseInt(v.getTag().toString());
                // 切换item
                if (playingView != null) {
                    // Resets the previously tapped row to its play icon before switching.
                    playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                    playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                    ((ImageView) playingView.findViewById(R.id.play_btn)).setBackgroundResource(R.mipmap.icon_anchor_play2);
                }

                // If a sound is loading or playing, it is stopped. Tapping the same row again ends
                // there, so a second tap acts as a stop.
                if (playing && playingView != null) {
                    if (player != null) {
                        player.stop();
                    }
                    if (v.getTag().equals(playingView.getTag())) {
                        return;
                    }
                }
                // Remembered so the callbacks and the next tap update this row.
                playingView = v;
                lastPosition = category;
                // 播放
                String url = anchors.get(Integer.parseInt(v.getTag().toString())).getDetail().getAnchor().getUrl();
                // The spinner and icons for this row are set later by the player's callbacks, not
                // here.
                player.play(url);
            }
        });

        // These lambdas capture i each time the row is bound, so a recycled view gets handlers for
        // its new position.
        holder.collectionIcon.setOnClickListener(view -> onCollectClick(i, view));

        holder.choiceView.setOnClickListener(view -> onEmotionClick(i, view));

        holder.useView.setOnClickListener(view -> onUseClick(i, view));

        return convertView;
    }

    /**
     * Restores the play icon on the remembered row; playingPosition is left unchanged.
     */
    @Override
    public void stopPlaying() {
        playing = false;
        if (playingView != null) {
            playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView) playingView.findViewById(R.id.play_btn)).setBackgroundResource(R.mipmap.icon_anchor_play2);
        }
    }

    /**
     * Does not refresh the list; callers notify the adapter themselves.
     */
    public void setData(List<Anchor> anchors, int category) {
        this.anchors = anchors;
        this.category = category;
    }

    public void setOwner(OnAnchorPlayListener owner) {
        this.owner = owner;
    }


    @Override
    public void onPlayFinished() {
        // Only clears the flag and leaves the row icons unchanged.
        playing = false;
    }

    public List<Anchor> getAnchors() {
        return anchors;
    }

    @Override
    public void showPaused() {
        // Assumes playingView has been set, which happens once playback is started from a row tap.
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView) playingView.findViewById(R.id.play_btn)).setBackgroundResource(R.mipmap.icon_anchor_pause2);

    }

    /**
     * Acts only while the player reports playing, so a paused player is left as it is.
     */
    public void stopCurrentPlayback() {
        if (player.isPlaying()) {
            player.stop();
            if (playingView != null) {
                playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                ((ImageView) playingView.findViewById(R.id.play_btn)).setBackgroundResource(R.mipmap.icon_anchor_play2);
            }
        }
    }

    @Override
    public void showLoading() {
        // Marks playback active, so the next tap stops the player before switching rows.
        playing = true;
        // 播放中的item显示loading
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.GONE);
        if (listener != null) {
            listener.showLoading();
        }
    }

    /**
     * Lets a host show its own loading state whenever a row starts loading.
     */
    public interface LoadingListener {
        void showLoading();
    }
}
