/*
 * Connects a BillsAdapter.ViewHolder to its row view. The constructor looks up three TextViews by
 * resource id and stores them in the holder, and unbind clears them along with its own target
 * reference.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class BillsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private BillsAdapter.ViewHolder target;

    public BillsAdapter$ViewHolder_ViewBinding(BillsAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the quoted field if the id is missing from source
        // or the view is not a TextView.
        target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
        target.mTimeTv = Utils.findRequiredViewAsType(source, R.id.m_time_tv, "field 'mTimeTv'", TextView.class);
        target.mTipsTv = Utils.findRequiredViewAsType(source, R.id.m_tips_tv, "field 'mTipsTv'", TextView.class);
    }

    @Override
    public void unbind() {
        BillsAdapter.ViewHolder target = this.target;
        // Because target is cleared right away, unbind works once; a second call throws instead of
        // silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitleTv = null;
        target.mTimeTv = null;
        target.mTipsTv = null;
    }
}
