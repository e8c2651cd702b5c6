/*
 * Shows a list of HistoryBean records as rows of the item_invited layout, each giving a user id, a
 * name and a time. Rows come from the list held by BaseListAdapter through getItem, and an inner
 * view holder fills each row.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills.HistoryBean;
import com.telnelia.cuxiaopeiyin.ui.adapter.base.BaseListAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.ClickableAdapter;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class InvitedAdapter extends BaseListAdapter<HistoryBean> {

    public InvitedAdapter(Context context) {
        super(context);
    }

    @Override
    public ClickableAdapter<?>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InvitedViewHolder();
    }

    private final class InvitedViewHolder extends ItemViewHolder {

        /**
         * Each child view is looked up once, when the holder's fields are initialised, and is
         * reused on every later bind.
         */
        private final TextView idTv = (TextView) findChildView(R.id.id_tv);

        private final TextView nameTv = (TextView) findChildView(R.id.name_tv);

        private final TextView timeTv = (TextView) findChildView(R.id.time_tv);

        public InvitedViewHolder() {
            super(R.layout.item_invited);
        }

        @Override
        public void bindItem(int position) {

            HistoryBean itemData = InvitedAdapter.this.getItem(position);

            // An empty or missing name is replaced by a fixed fallback text, so the name view is
            // always set and a recycled row never keeps the previous item's name.
            if (!StringUtils.isEmpty(itemData.getName())) {
                nameTv.setText(itemData.getName());
            }else {
                nameTv.setText("未知");
            }

            timeTv.setText(itemData.getTime());
            idTv.setText(itemData.getUserid());
        }
    }
}
