/*
 * Lists recorded samples, one row per item, showing each item's title and formatted size. At most
 * one row is marked as the selected one, with a pause icon and a visible tip area. The owner
 * supplies the data through setItems, the marked row through setSelectedPosition, and an
 * ItemActionListener that receives row taps and export taps. The adapter never changes the
 * selection itself. None of the setters refresh the list, so callers have to trigger a redraw
 * after changing items or selection.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamples;

import java.util.List;

import app.lrc.core.util.LrcUtils;

public class FinishAdapter extends BaseAdapter {

    Context context;
    List<RecordSamples.ItemsBean> items;
    /**
     * -1 matches no position, so by default every row shows the play icon and a hidden tip area.
     */
    int selectedPosition = -1;
    ItemActionListener listener;

    public FinishAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated and its holder stored as the tag only when there is no recycled view;
        // recycled rows fetch the holder back and are fully rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_finish, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mNameTv.setText(items.get(position).getTitle());
        // The size string goes through Long.parseLong, so it must be a plain integer, otherwise
        // NumberFormatException is thrown; the formatted result fills the record_size template.
        viewHolder.mSizeTv.setText(String.format(context.getString(R.string.record_size), LrcUtils.formatSize(Long.parseLong(items.get(position).getSize()))));
        // Both branches set the icon and the tip visibility, so a recycled row never keeps the
        // state of the item it showed before.
        if (selectedPosition == position) {
            viewHolder.mPlayIv.setImageResource(R.mipmap.icon_record_pause3);
            viewHolder.mTipLl.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mPlayIv.setImageResource(R.mipmap.icon_record_play3);
            viewHolder.mTipLl.setVisibility(View.GONE);
        }
        // A final copy lets the anonymous listener reach this row's own ad container.
        final ViewHolder clickHolder = viewHolder;
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedPosition is read when the tap happens, not when the row was bound, so
                // the flag reflects the current selection.
                listener.showAd(clickHolder.adLayout, position, selectedPosition == position);
            }
        });

        viewHolder.mExportIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up at click time, so it comes from whatever list is set at
                // that moment.
                listener.exportItem(items.get(position));
            }
        });
        return convertView;
    }

    public void setItems(List<RecordSamples.ItemsBean> items) {
        this.items = items;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Caches one row's views; ButterKnife.bind fills every annotated field from the row view.
     */
    static class ViewHolder {

        @BindView(R.id.m_play_iv)
        ImageView mPlayIv;
        @BindView(R.id.m_name_tv)
        TextView mNameTv;
        @BindView(R.id.m_size_tv)
        TextView mSizeTv;
        @BindView(R.id.m_tip_iv)
        TextView mTipIv;
        @BindView(R.id.m_tip_ll)
        LinearLayout mTipLl;
        @BindView(R.id.m_export_iv)
        ImageView mExportIv;
        @BindView(R.id.ad_content)
        FrameLayout  adLayout;
        @BindView(R.id.root)
        RelativeLayout root;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public interface ItemActionListener {
        /**
         * isPlaying is true when the tapped row equals the adapter's selectedPosition.
         */
        void showAd(View adView, int position, boolean isPlaying);
        void exportItem(RecordSamples.ItemsBean itemsBean);
    }
}
