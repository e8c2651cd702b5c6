/*
 * Backs an AdapterView list of anchors with one extra trailing row that is not bound to data.
 * Anchors are supplied through setData, and the selected index is kept in selectedPosition and
 * only read back. getView marks the selected row and loads each anchor's avatar through
 * AnchorManager and AvatarLoader.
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
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;
import com.telnelia.widget.RoundImageView;

import java.util.List;

public class UseAnchorAdapter extends BaseAdapter {
    /**
     * Index of the row whose check mark is visible; setSelectedPosition only stores it, so the
     * mark moves once the list is redrawn.
     */
    int selectedPosition = 0;

    Context context;
    private List<AnchorDetail.AnchorBean> anchorList;

    public UseAnchorAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list still gives one row; three anchors give a count of 4, with positions 0 to 2
        // as anchors and 3 as the extra row.
        return 1 + (anchorList == null ? 0 : anchorList.size());
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not an AnchorBean.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        UseAnchorAdapter.ViewHolder holder = null;
        // The last row is always inflated anew instead of reused, so it never keeps the name, mark
        // or avatar of a recycled anchor row.
        if(view == null || position == (getCount() - 1)) {
            view = LayoutInflater.from(this.context).inflate(R.layout.adapter_use_anchor, null);
            holder = new UseAnchorAdapter.ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (UseAnchorAdapter.ViewHolder) view.getTag();
        }

        // the extra last row is not bound to an anchor
        if(position != (getCount() - 1)) {
            holder.mNameTv.setText(anchorList.get(position).getName());
            if(selectedPosition == position)
                holder.mAnchorSelectedIv.setVisibility(View.VISIBLE);
            else
                holder.mAnchorSelectedIv.setVisibility(View.INVISIBLE);

            Anchor anchor = AnchorManager.instance().getAnchorById(anchorList.get(position).getId());
            // Without a known Anchor for the id, the default avatar is set, so a recycled row does
            // not show another anchor's picture.
            if(anchor != null)
                AvatarLoader.load(context, holder.mAnchorIv, anchor);
            else
                holder.mAnchorIv.setImageResource(R.mipmap.avatar_default);
        }

        return view;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setData(List<AnchorDetail.AnchorBean> list){
        anchorList = list;
    }

    public int getSelectedIndex() {
        return selectedPosition;
    }

    static class ViewHolder {
        @BindView(R.id.layout)
        LinearLayout layout;
        @BindView(R.id.anchor_selected_iv)
        ImageView mAnchorSelectedIv;
        @BindView(R.id.m_anchor_iv)
        RoundImageView mAnchorIv;
        @BindView(R.id.m_name_tv)
        TextView mNameTv;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
