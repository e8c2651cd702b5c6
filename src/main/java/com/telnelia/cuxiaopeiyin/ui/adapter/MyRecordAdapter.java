/*
 * Backs a list of saved records in which at most one row at a time is the selected one, shown as
 * playing or paused. getView fills each row with a title, an anchor avatar, and anchor and music
 * labels, and wires the play, export and more controls to the OnRecordActionListener. getView and
 * onPlayClick share selectedPosition and playStates. Clicking another row moves the selection,
 * clears the map and redraws the whole list. Clicking the selected row toggles its icon in place.
 * setRecords and setListener must be called before the list is shown or clicked.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class MyRecordAdapter extends BaseAdapter {
    Context context;
    ArrayList<WorkRecord> records;
    OnRecordActionListener listener;
    /**
     * Index of the row whose play control was last clicked. The value -1 means no row is selected,
     * so every row shows the play icon.
     */
    public int selectedPosition = -1;

    /**
     * Maps a row index to whether that row is playing. After a switch to another row it holds only
     * the new selected row, because onPlayClick clears it first.
     */
    HashMap<Integer, Boolean> playStates = new HashMap<>();

    public MyRecordAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Reports zero rows until setRecords supplies a list.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int i) {
        return records.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null){
            view = LayoutInflater.from(context).inflate(R.layout.adapter_my_record, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }
        WorkRecord record = records.get(i);
        // Title falls back to fileName and then to name. For example, a record with an empty title
        // and fileName "a.mp3" shows "a.mp3".
        if (StringUtils.isEmpty(record.title)){
            if (StringUtils.isEmpty(record.fileName)){
                viewHolder.mTitleTv.setText(record.anchorNames);
            }else {
                viewHolder.mTitleTv.setText(record.fileName);
            }

        }else {
            viewHolder.mTitleTv.setText(record.title);
        }
        // The avatar is looked up by anchorNames. An unknown anchor shows the default image, which
        // also overwrites any avatar left on a recycled row.
        Anchor anchor = AnchorManager.instance().getAnchorByName(record.anchorNames);
        if (anchor != null){
            AvatarLoader.load(context, viewHolder.mHeadIv, anchor);
        }else {
            viewHolder.mHeadIv.setImageResource(R.mipmap.avatar_default);
        }
        viewHolder.mAnchorTv.setText("主播："+record.anchorNames);
        if (StringUtils.isEmpty(record.musicName)){
            viewHolder.mMusicTv.setText("音乐：无");
        }else {
            viewHolder.mMusicTv.setText("音乐："+record.musicName);
        }
        // Redrawing the selected row keeps its stored state. A selected row with no map entry is
        // marked playing and shows the pause icon.
        if (selectedPosition == i){
            if (playStates.get(selectedPosition) == null){
                playStates.put(selectedPosition, true);
            }
            viewHolder.mPlayIv.setImageResource(playStates.get(selectedPosition)
                    ? R.mipmap.icon_anchor_pause2 : R.mipmap.icon_anchor_play2);
        }else {
            viewHolder.mPlayIv.setImageResource(R.mipmap.icon_anchor_play2);
        }
        // Handlers are set again on every bind because recycled views still hold the previous
        // row's handlers. Each lambda captures this row's index and record.
        viewHolder.mPlayIv.setOnClickListener(v -> onPlayClick(i, viewHolder, record, v));
        viewHolder.mExportLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onExport(record);
            }
        });
        viewHolder.mMoreLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMore(i);
            }
        });
        return view;
    }

    /**
     * For the selected row, it toggles between pause and play and reports selectStateChanged as
     * false. For any other row, it takes over the selection, reports selectStateChanged true with
     * playing true, and redraws so the old row's icon returns to play.
     */
    private void onPlayClick(int i, ViewHolder viewHolder, WorkRecord record, View v) {
        // Example: row 2 is selected with map {2=true}. Clicking row 2 stores {2=false} and shows
        // the play icon. Clicking row 5 then sets selectedPosition to 5 and the map to {5=true}.
        if (selectedPosition == i){
            //需要考虑 第一次点击和恢复状态
            if (playStates.get(i) != null && playStates.get(i)){
                //不为空, 说明之前点击过. (即可定位之前点过的view)
                if (playStates.get(i)){
                    //在播放,就暂停
                    viewHolder.mPlayIv.setImageResource(R.mipmap.icon_anchor_play2);
                    playStates.put(selectedPosition, false);
                    listener.onPlayStateChanged(record, false, false);
                }else {
                    //暂停中,就开始
                    viewHolder.mPlayIv.setImageResource(R.mipmap.icon_anchor_pause2);
                    playStates.put(selectedPosition, true);
                    listener.onPlayStateChanged(record, false, true);
                }

            }else {
                //为空或已暂停, 重新点击播放
                viewHolder.mPlayIv.setImageResource(R.mipmap.icon_anchor_pause2);
                listener.onPlayStateChanged(record, false, true);
                playStates.put(selectedPosition, true);
            }

        }else {
            //需要重置所有状态, 改变正在播放的
            selectedPosition = i;
            // Clearing drops the old row's entry, so a later click on that row is treated as a
            // newly selected row.
            playStates.clear();
            playStates.put(selectedPosition, true);
            listener.onPlayStateChanged(record, true, true);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Only the reference is stored. The caller must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void setRecords(ArrayList<WorkRecord> records) {
        this.records = records;
    }

    public void setListener(OnRecordActionListener listener) {
        this.listener = listener;
    }

    /**
     * Holds one row's child views, bound once when the row is inflated and reused through the
     * view's tag.
     */
    static class ViewHolder {
        @BindView(R.id.m_title_tv)
        TextView mTitleTv;
        @BindView(R.id.m_head_iv)
        ImageView mHeadIv;
        @BindView(R.id.play_iv)
        ImageView mPlayIv;
        @BindView(R.id.m_anchor_tv)
        TextView mAnchorTv;
        @BindView(R.id.m_music_tv)
        TextView mMusicTv;
        @BindView(R.id.m_more_ll)
        LinearLayout mMoreLl;
        @BindView(R.id.m_export_ll)
        LinearLayout mExportLl;
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public interface OnRecordActionListener{
        /**
         * selectStateChanged is true only when a different row became selected. isPlaying gives
         * the state that the row's icon now shows.
         */
        void onPlayStateChanged(WorkRecord record, boolean selectStateChanged, boolean isPlaying);
        void onExport(WorkRecord record);
        void onMore(int position);
    }
}
