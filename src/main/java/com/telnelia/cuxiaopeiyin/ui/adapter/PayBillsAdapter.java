/*
 * Fills a list of withdrawal-commission rows from data cached in SharedPrefs under
 * "PayBillsRVAdapterData". Twenty random entries dated today are generated and cached whenever the
 * cache is empty or its first entry carries another date. Loading happens once, in the
 * constructor. After that, each row shows its fee formatted into a string resource, along with its
 * date.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills.HistoryBean;
import com.telnelia.cuxiaopeiyin.ui.adapter.base.BaseListAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.ClickableAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;

public class PayBillsAdapter extends BaseListAdapter<HistoryBean> {


    public PayBillsAdapter(Context context) {
        super(context);
        initData();
    }

    @Override
    public ClickableAdapter<?>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PayBillViewHolder();
    }


    /**
     * The held list is created or emptied first, so both generating branches add to an empty list
     * and never append to old entries.
     */
    private void initData() {
        if (getList() == null) {
            setData(new ArrayList<HistoryBean>());
        } else {
            getList().clear();
        }
        Gson gson = new Gson();
        String dataStr = (String) SharedPrefs.get(getContext(), "PayBillsRVAdapterData", "");

        // Today's date as yyyy-MM-dd is both the stamp on new entries and the value compared with
        // the cache to decide whether the cache is stale.
        String timeInfo = TimeUtils.format(TimeUtils.now(), "yyyy-MM-dd");
        Logger.d(String.valueOf(StringUtils.isEmpty(dataStr)));
        if (StringUtils.isEmpty(dataStr)) {
            for (int i = 0; i < 20; i++) {
                // Math.random()*20+1 lies in [1, 21), so rounding gives 1 to 21; s = 7 gives the
                // fee string "700".
                int s = (int) Math.round((Math.random() * 20 + 1));

                HistoryBean bean = new HistoryBean();
                bean.setTime(timeInfo);
                bean.setFee(s * 100 + "");

                getList().add(bean);
            }
            SharedPrefs.put(getContext(), "PayBillsRVAdapterData", gson.toJson(getList()));
        } else {
            // Only the first stored entry's date is checked, because each generated batch stamps
            // all of its entries with the same date.
            ArrayList<HistoryBean> dataList = gson.fromJson(dataStr, new TypeToken<ArrayList<HistoryBean>>() {
            }.getType());
            Logger.d("timeInfo = " + timeInfo + "; list.get(0).getTime() = " + dataList.get(0).getTime());
            // stored entries are regenerated once the saved date is no longer today
            if (!timeInfo.equals(dataList.get(0).getTime())) {
                for (int i = 0; i < 20; i++) {
                    // Here the range is 0 to 20, so a fee string of "0" can occur.
                    int s = (int) Math.round((Math.random() * 20));
                    HistoryBean bean = new HistoryBean();
                    bean.setTime(timeInfo);
                    bean.setFee(s * 100 + "");
                    getList().add(bean);
                }
                SharedPrefs.put(getContext(), "PayBillsRVAdapterData", gson.toJson(getList()));
            } else {
                // A cache dated today is used as is and replaces the emptied list.
                setData(dataList);
            }

        }

        notifyDataSetChanged();
    }

    private final class PayBillViewHolder extends ItemViewHolder {

        private final TextView descTv = (TextView) findChildView(R.id.desc_tv);
        private final TextView timeTv = (TextView) findChildView(R.id.time_tv);

        public PayBillViewHolder() {
            super(R.layout.item_pay_bill);
        }

        @Override
        public void bindItem(int position) {
            HistoryBean itemData = PayBillsAdapter.this.getItem(position);
            descTv.setText(String.format(PayBillsAdapter.this.getContext().getString(R.string.successful_withdrawal_commission), itemData.getFee()));
            timeTv.setText(itemData.getTime());
        }


    }


}
