/*
 * Coin-pack price rows: coin amount, price and unit, the struck-through original price, and a
 * discount badge shown only when the pack is cheaper than its original price. setCharges must be
 * called before rows are bound; until then getCount reports 0.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.widget.GradientView;

import java.util.List;

public class CoinsAdapter extends BaseAdapter {
    /**
     * Set only by the constructor; used to inflate rows and to read the coin and yuan strings.
     */
    Context context;
    List<ChargeInfo> charges;

    public CoinsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list as is and does not notify, so callers call notifyDataSetChanged
     * after setting or changing it.
     */
    public void setCharges(List<ChargeInfo> charges) {
        this.charges = charges;
    }

    @Override
    public int getCount() {
        return charges == null ? 0 : charges.size();
    }

    /**
     * Expects setCharges to have run and position to be below getCount.
     */
    @Override
    public Object getItem(int position) {
        return charges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as the tag, so only new rows are inflated
        // and bound.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_coins, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChargeInfo charge = charges.get(position);
        holder.mCoinTv.setText(charge.quantity + context.getString(R.string.coins));
        holder.mPriceTv.setText(charge.promotionPrice);
        holder.mUnitTv.setText(R.string.yuan);
        holder.mOldPriceTv.setText(charge.price + context.getString(R.string.yuan));
        // setFlags replaces the paint's flags rather than adding to them, so a recycled row gets
        // strike-through and anti-aliasing again on each bind.
        holder.mOldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The badge shows the discount in tenths, e.g. 8 for 80 of 100; no discount hides it.
        float price = parse(charge.price);
        float promotion = parse(charge.promotionPrice);
        // With price "30" and promotion "25", 25 * 100 / 30 is 83.33, which rounds to 83, and 83 /
        // 10f gives "8.3折". An unparsable price is 0 and hides the badge.
        if (price > 0 && promotion < price) {
            holder.mDiscountGv.setVisibility(View.VISIBLE);
            holder.mDiscountGv.setText(Math.round(promotion * 100 / price) / 10f + "折");
        } else {
            holder.mDiscountGv.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Null or non-numeric text counts as 0 rather than throwing.
     */
    private static float parse(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    static class ViewHolder {
        @BindView(R.id.m_coin_tv)
        TextView mCoinTv;
        @BindView(R.id.m_price_tv)
        TextView mPriceTv;
        @BindView(R.id.m_unit_tv)
        TextView mUnitTv;
        @BindView(R.id.m_price2_tv)
        TextView mOldPriceTv;
        @BindView(R.id.layout)
        LinearLayout layout;
        @BindView(R.id.discount_gv)
        GradientView mDiscountGv;

        /**
         * Fills the annotated fields from the row view once, when it is inflated.
         */
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
