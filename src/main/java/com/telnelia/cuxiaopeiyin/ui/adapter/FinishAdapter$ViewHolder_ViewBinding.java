/*
 * Wires each field of a FinishAdapter row holder to its view in a row layout and clears those
 * fields again. The constructor looks up every field by its resource id inside the given source
 * view. unbind drops the holder reference and all eight fields, so the holder no longer keeps the
 * row's views reachable.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class FinishAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FinishAdapter.ViewHolder target;

  public FinishAdapter$ViewHolder_ViewBinding(FinishAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the source view or the view found is
    // not of the requested class; the quoted text names the field in that error.
    target.mPlayIv = Utils.findRequiredViewAsType(source, R.id.m_play_iv, "field 'mPlayIv'", ImageView.class);
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.m_name_tv, "field 'mNameTv'", TextView.class);
    target.mSizeTv = Utils.findRequiredViewAsType(source, R.id.m_size_tv, "field 'mSizeTv'", TextView.class);
    target.mTipIv = Utils.findRequiredViewAsType(source, R.id.m_tip_iv, "field 'mTipIv'", TextView.class);
    target.mTipLl = Utils.findRequiredViewAsType(source, R.id.m_tip_ll, "field 'mTipLl'", LinearLayout.class);
    target.mExportIv = Utils.findRequiredViewAsType(source, R.id.m_export_iv, "field 'mExportIv'", ImageView.class);
    target.adLayout = Utils.findRequiredViewAsType(source, R.id.ad_content, "field 'adLayout'", FrameLayout.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    FinishAdapter.ViewHolder target = this.target;
    // Clearing this.target first makes a second unbind call fail here instead of nulling an
    // already cleared holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayIv = null;
    target.mNameTv = null;
    target.mSizeTv = null;
    target.mTipIv = null;
    target.mTipLl = null;
    target.mExportIv = null;
    target.adLayout = null;
    target.root = null;
  }
}
