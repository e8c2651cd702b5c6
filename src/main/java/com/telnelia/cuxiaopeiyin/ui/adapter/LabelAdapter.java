/*
 * Shows an array of strings as GradientView labels and highlights the one at selectedPosition. The
 * selected label gets white text on theme_color; all others get title_txt on gray. Clicks are
 * passed on to the listener as a position only. Nothing here changes selectedPosition or refreshes
 * the list, so the caller updates that field and notifies the adapter itself.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.widget.GradientView;

public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelViewHolder> {
    /**
     * Public and 0 by default, so the first label starts highlighted; this class only reads it.
     */
    public int selectedPosition = 0;
    Context context;
    String[] labels;
    OnItemClickListener listener;

    public LabelAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setLabels(String[] labels) {
        // Does not notify, so the caller must refresh after swapping labels.
        this.labels = labels;
    }

    @Override
    public int getItemCount() {
        // A null array counts as no items, so nothing binds before setLabels.
        return labels == null ? 0 : labels.length;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LabelViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_lable, parent, false));
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        // Both branches set both colours because a recycled holder keeps the colours of the row it
        // showed before.
        if (selectedPosition == position){
            holder.labelView.setContentColor(ContextCompat.getColor(context, R.color.white));
            holder.labelView.setBgColor(ContextCompat.getColor(context, R.color.theme_color));
        } else{
            holder.labelView.setContentColor(ContextCompat.getColor(context, R.color.title_txt));
            holder.labelView.setBgColor(ContextCompat.getColor(context, R.color.gray));

        }

        holder.labelView.setText(labels[position]);

        // The position is fixed when the row is bound, but listener is read only when the click
        // happens.
        holder.labelView.setOnClickListener(view -> listener.onItemClick( position));
    }

    class LabelViewHolder extends RecyclerView.ViewHolder {
        GradientView labelView;
        public LabelViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.m_lable_tv);
        }
    }

}
