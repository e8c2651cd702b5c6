/*
 * Supplies rows for an AdapterView from parallel names and icons arrays, inflating either the
 * default layout or one passed to the constructor; a custom layout needs the same view ids.
 * getView reuses inflated rows through a view holder kept in the view's tag and rebinds the icon,
 * text and click handler every time. Item clicks pass through dispatchItemClick to the optional
 * ItemClickListener.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;

public class PowerAdapter extends BaseAdapter {
    Context context;
    String[] names;
    int textColor;
    int[] icons;
    private ItemClickListener listener;

    private int layoutRes=R.layout.adapter_power;

    private static class PowerViewHolder {
        ImageView icon;
        TextView name;
        View itemLayout;
    }

    public PowerAdapter(Context context) {
        this.context = context;
    }
    public PowerAdapter(Context context,int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // The count comes from names alone, so icons must hold at least as many entries for
        // getView to find an icon for each row.
        return names == null ? 0 : names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PowerViewHolder holder;

        // Only a fresh view does the findViewById lookups; recycled views fetch the cached holder
        // from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, null);
            holder = new PowerViewHolder();
            holder.itemLayout=convertView.findViewById(R.id.item);
            holder.icon = convertView.findViewById(R.id.m_pic_iv);
            holder.name = convertView.findViewById(R.id.m_name_tv);

            convertView.setTag(holder);
        } else {
            holder = (PowerViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(icons[position]);
        holder.name.setText(names[position]);
        // Zero means no color was set, leaving the layout's own text color.
        if (textColor != 0) {
            holder.name.setTextColor(textColor);
        }
        // Reattached on each bind so a recycled row reports its current position, not the one it
        // was first built for.
        holder.itemLayout.setOnClickListener(v -> dispatchItemClick(position, v));
        return convertView;
    }

    private void dispatchItemClick(int position, View v) {
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View pv, int position);
    }
}
