package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.GradientView;

/**
 * Its ViewBinding fills these fields. mOldPriceTv is bound to the id m_price2_tv.
 */
class CoinsAdapter$ViewHolder {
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
}
