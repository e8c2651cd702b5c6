/*
 * Supplies rows for a bill-history list: setData installs a list of Bills.HistoryBean entries,
 * getCount reports its size, and getView fills a bill_item row for each position. Rows are
 * recycled through a ViewHolder kept in the view's tag. Each row shows the entry's description and
 * time, plus a fee string whose sign, unit and colour are picked from the entry's numeric type.
 * The list is held by reference, so the next getCount or getView call sees any later change to it.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;

import java.util.List;

public class BillsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setData is called; getCount treats null as empty, but getItem and getView index
     * it directly, so they rely on rows existing.
     */
    List<Bills.HistoryBean> billList;

    public BillsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return billList == null ? 0 : billList.size();
    }

    @Override
    public Object getItem(int i) {
        return billList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and not the entries themselves.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder mViewHolder = null;
        // A new row is inflated with no parent and its holder is stored as the tag; a recycled row
        // returns that holder, so views are looked up once per row view.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.bill_item, null);
            mViewHolder = new ViewHolder(view);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }
        final Bills.HistoryBean historyBean = billList.get(i);
        // The type arrives as text; null or non-numeric text makes parseInt throw
        // NumberFormatException and the row is not built.
        int type = Integer.parseInt(historyBean.getType());
        // Sign, unit and colour of the fee depend on the bill type
        switch (type) {
            // Types 0, 9 and 10 all show a debit in whole coins in title_txt; types 1, 6 and 11
            // are the matching credit in theme_color.
            case 0:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                // Example: fee "12.7" parses to 12.7, the cast truncates toward zero to 12, and
                // the text becomes "-12" followed by the coins string; a non-numeric fee throws
                // here.
                mViewHolder.mTipsTv.setText("-" + (int) Double.parseDouble(historyBean.getFee()) + context.getString(R.string.coins));
                break;
            case 1:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                mViewHolder.mTipsTv.setText("+" + (int) Double.parseDouble(historyBean.getFee()) + context.getString(R.string.coins));
                break;
            // Types 3, 4, 12, 13 and 14 show the fee text unparsed as a debit in yuan, so "12.70"
            // appears as "-12.70" plus the yuan string, decimals kept.
            case 3:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + historyBean.getFee() + context.getString(R.string.yuan));
                break;
            case 4:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + historyBean.getFee() + context.getString(R.string.yuan));
                break;
            case 6:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                mViewHolder.mTipsTv.setText("+" + (int) Double.parseDouble(historyBean.getFee()) + context.getString(R.string.coins));
                break;
            case 9:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + (int) Double.parseDouble(historyBean.getFee()) + context.getString(R.string.coins));
                break;
            case 10:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + (int) Double.parseDouble(historyBean.getFee()) + context.getString(R.string.coins));
                break;
            case 11:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                mViewHolder.mTipsTv.setText("+" + (int) Double.parseDouble(historyBean.getFee()) + context.getString(R.string.coins));
                break;
            case 12:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + historyBean.getFee() + context.getString(R.string.yuan));
                break;
            case 13:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + historyBean.getFee() + context.getString(R.string.yuan));
                break;
            case 14:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                mViewHolder.mTipsTv.setText("-" + historyBean.getFee() + context.getString(R.string.yuan));
                break;
            case 15:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                // This branch shows a fixed label and does not display the fee.
                mViewHolder.mTipsTv.setText("会员导出");
                break;
            // Reward coins use the same colour as the other credited types.
            case 17:
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                // The fee is appended raw after a fixed label and a plus sign, with no unit and no
                // parsing.
                mViewHolder.mTipsTv.setText("奖励金币" + "+" +historyBean.getFee());
                break;
            default:
                // Every other type value, including 2, 5, 7, 8, 16, negatives and anything above
                // 17, shows the bare fee text without a sign in theme_color.
                mViewHolder.mTipsTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                mViewHolder.mTipsTv.setText(historyBean.getFee());
                break;
        }
        // Title and time are set for every row after the switch, and each branch sets both the
        // colour and the text, so a recycled row never keeps stale values.
        mViewHolder.mTitleTv.setText(historyBean.getDescription());
        mViewHolder.mTimeTv.setText(historyBean.getTime());
        return view;
    }

    class ViewHolder {
        @BindView(R.id.m_title_tv)
        TextView mTitleTv;
        @BindView(R.id.m_time_tv)
        TextView mTimeTv;
        @BindView(R.id.m_tips_tv)
        TextView mTipsTv;

        ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Passing null makes the list empty through getCount; the list is not copied.
     */
    public void setData(List<Bills.HistoryBean> billBeans) {
        this.billList = billBeans;

    }
}
