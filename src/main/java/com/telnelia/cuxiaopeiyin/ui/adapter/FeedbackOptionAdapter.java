/*
 * Supplies the rows for a list of feedback options, each showing a TextBean's title and an icon
 * loaded from its image id. The list stays empty until setItems is called. Each row view is reused
 * together with a holder kept in its tag, and the icon is filled in through an ImageLoader fetched
 * from the context.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextBean;
import com.telnelia.cuxiaopeiyin.bl.common.ImageLoader;

import java.util.List;

public class FeedbackOptionAdapter extends BaseAdapter {
    Context context;
    List<TextBean> items;

    public FeedbackOptionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list, the state before setItems is called, gives zero rows.
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        OptionViewHolder viewHolder;
        if(convertView==null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_option,null);
            viewHolder = new OptionViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv);
            // Keeping the holder in the tag lets a reused row skip the findViewById lookups.
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (OptionViewHolder) convertView.getTag();
        viewHolder.title.setText(items.get(i).title);

        // The cast means the adapter must be built with an Activity context, or this throws
        // ClassCastException.
        ImageLoader imageLoader = ImageLoader.getInstance((Activity) context);
        imageLoader.reset();
        imageLoader.load(items.get(i).imgId);
        imageLoader.into(viewHolder.icon);

        return convertView;
    }

    /**
     * Keeps the caller's list reference as given, so later getCount and getView calls read that
     * same list.
     */
    public void setItems(List<TextBean> items) {
        this.items = items;
    }

    private static class OptionViewHolder
    {
        private ImageView icon;
        private TextView title;
    }
}
