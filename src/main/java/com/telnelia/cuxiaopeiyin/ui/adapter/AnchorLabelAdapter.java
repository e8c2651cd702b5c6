/*
 * Binds an array of label strings to clickable chips, painting the one at selectedPosition in the
 * theme colors and the rest in neutral ones. A parallel tags array picks a badge for each row:
 * "HOT" or "NEW" show an icon, and anything else hides it. Labels and tags must both be set before
 * binding, since onBindViewHolder reads them at the same position. Clicks go to the
 * OnItemClickListener with the bound position.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.widget.GradientView;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class AnchorLabelAdapter extends RecyclerView.Adapter<AnchorLabelAdapter.AnchorViewHolder> {
    Context context;
    /**
     * Public so the owner can move the highlight; the adapter itself never changes it, so a click
     * alone does not restyle the chips.
     */
    public int selectedPosition=0;
    String[] labels;
    /**
     * Read at the same index as labels, so it needs at least as many entries as there are visible
     * labels.
     */
    String[] tags;

    OnItemClickListener listener;

    public void setCategoryListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public AnchorLabelAdapter(Context context){
        this.context=context;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    // A trailing empty label is not shown
    @Override
    public int getItemCount() {
        if(labels==null){
            return 0;
        }else{
            // For example {"A","B",""} gives a count of 2; only the last entry is checked, so an
            // empty label elsewhere still counts and is hidden at bind time.
            if(TextUtils.isEmpty(labels[labels.length-1])){
                return labels.length-1;
            }else{
                return labels.length;
            }
        }
    }
    public void setTags(String[] tags){
        this.tags = tags;
    }
    @Override
    public AnchorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnchorViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_anchor_lable,parent,false));
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(AnchorViewHolder holder, final int position) {
        // Both colors are set in each branch because recycled holders keep the style of their
        // previous row.
        if(selectedPosition==position){
            holder.labelView.setContentColor(ContextCompat.getColor(context,R.color.white));
            holder.labelView.setBgColor(ContextCompat.getColor(context,R.color.theme_color));
        }else{
            holder.labelView.setContentColor(ContextCompat.getColor(context,R.color.title_txt));
            holder.labelView.setBgColor(ContextCompat.getColor(context,R.color.color_f1f1f1));
        }
       if(TextUtils.isEmpty(labels[position])){
            // GONE collapses the cell, so an empty label takes no space.
            holder.itemLayout.setVisibility(View.GONE);
        } else{
            holder.itemLayout.setVisibility(View.VISIBLE);
        }

        if(!StringUtils.isEmpty(tags[position])){
            if(tags[position].equals("HOT")){
                holder.hotIcon.setVisibility(View.VISIBLE);
                holder.hotIcon.setImageResource(R.mipmap.icon_label_hot);
            } else if(tags[position].equals("NEW")){
                holder.hotIcon.setVisibility(View.VISIBLE);
                holder.hotIcon.setImageResource(R.mipmap.icon_label_new);
            } else{
                // INVISIBLE rather than GONE keeps the icon's slot reserved.
                holder.hotIcon.setVisibility(View.INVISIBLE);
            }
        }else{
            holder.hotIcon.setVisibility(View.INVISIBLE);
        }

        holder.labelView.setText(labels[position]);
        holder.labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Uses the position captured when this row was bound.
               listener.onItemClick(position);
            }
        });
    }
    class AnchorViewHolder extends RecyclerView.ViewHolder {
        GradientView labelView;
        ImageView hotIcon;
        FrameLayout itemLayout;

        public AnchorViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.m_lable_tv);
            itemLayout = itemView.findViewById(R.id.item);
            hotIcon=itemView.findViewById(R.id.m_hot_iv);
        }
    }
}
