/*
 * Connects a CoinsAdapter.ViewHolder to a row view. The constructor looks up four TextViews, a
 * LinearLayout and a GradientView by resource id and assigns them to the holder's fields, and
 * unbind nulls all six fields along with its own target reference. Each lookup fails with an error
 * naming the field if the id is absent or the view has another type.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.GradientView;

public class CoinsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private CoinsAdapter.ViewHolder target;

    public CoinsAdapter$ViewHolder_ViewBinding(CoinsAdapter.ViewHolder target, View source) {
        this.target = target;

        target.mCoinTv = Utils.findRequiredViewAsType(source, R.id.m_coin_tv, "field 'mCoinTv'", TextView.class);
        target.mPriceTv = Utils.findRequiredViewAsType(source, R.id.m_price_tv, "field 'mPriceTv'", TextView.class);
        target.mUnitTv = Utils.findRequiredViewAsType(source, R.id.m_unit_tv, "field 'mUnitTv'", TextView.class);
        // The mOldPriceTv field is bound to the m_price2_tv id, not to an id matching its name.
        target.mOldPriceTv = Utils.findRequiredViewAsType(source, R.id.m_price2_tv, "field 'mOldPriceTv'", TextView.class);
        target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
        target.mDiscountGv = Utils.findRequiredViewAsType(source, R.id.discount_gv, "field 'mDiscountGv'", GradientView.class);
    }

    @Override
    public void unbind() {
        CoinsAdapter.ViewHolder target = this.target;
        // Clearing target first limits unbind to one call; a repeat throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCoinTv = null;
        target.mPriceTv = null;
        target.mUnitTv = null;
        target.mOldPriceTv = null;
        target.layout = null;
        target.mDiscountGv = null;
    }
}
