/*
 * ClickableAdapter over a list of items. The list is kept by reference: setData does not copy it
 * and does not notify, so callers that change it call notifyDataSetChanged themselves. Subclasses
 * create their own ItemViewHolder in onCreateViewHolder and read rows through getItem.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter.base;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.ui.main.ClickableAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends ClickableAdapter<ClickableAdapter<?>.ItemViewHolder> {
    private List<T> list;

    public BaseListAdapter(Context context) {
        super(context);
    }

    public List<T> getList() {
        return list;
    }

    public void setData(List<T> list) {
        this.list = list;
    }

    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        // No list yet counts as no rows.
        return list == null ? 0 : list.size();
    }
}
