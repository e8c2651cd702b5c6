/*
 * Shows a vertical list of category labels taken from a string array. The row at selectedPosition
 * gets a white background, theme-coloured text and a visible line. selectedPosition is a public
 * field with no setter, so callers assign it directly and must refresh the list themselves. One
 * label value is displayed under different text, while getItem still returns the stored string.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;

public class LeftAdapter extends BaseAdapter {

    Context context;
    /**
     * Starts at 0, so the first label is highlighted before any choice is made; a value outside 0
     * to count minus one highlights no row.
     */
    public int selectedPosition = 0;
    String[] labels;

    public LeftAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array counts as empty.
        return labels == null ? 0 : labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the stored label, not the displayed text, so callers see "推荐" even where the row
        // shows its replacement.
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_left, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every branch sets the background, text colour and line visibility, because recycled rows
        // still carry the look of their earlier position.
        if (selectedPosition == position) {
            viewHolder.mLableTv.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.mLableTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
            viewHolder.line.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mLableTv.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.mLableTv.setTextColor(ContextCompat.getColor(context, R.color.second_txt));
            viewHolder.line.setVisibility(View.GONE);
        }
        // The replacement needs an exact string match and affects only the displayed text.
        String lable = labels[position];
        // The "推荐" category is displayed as "热门"
        if ("推荐".equals(lable)) {
            viewHolder.mLableTv.setText("热门");
        } else {
            viewHolder.mLableTv.setText(lable);
        }

        return convertView;
    }


    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    static class ViewHolder {

        @BindView(R.id.m_lable_tv)
        TextView mLableTv;
        @BindView(R.id.line)
        View line;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
