/*
 * Connects the four view fields of UseAnchorAdapter.ViewHolder to children of a row view by id,
 * and clears them again on unbind. Utils.findRequiredViewAsType makes the constructor fail if any
 * of those ids is absent or has another view type.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.RoundImageView;

public class UseAnchorAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UseAnchorAdapter.ViewHolder target;

  public UseAnchorAdapter$ViewHolder_ViewBinding(UseAnchorAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
    target.mAnchorSelectedIv = Utils.findRequiredViewAsType(source, R.id.anchor_selected_iv, "field 'mAnchorSelectedIv'", ImageView.class);
    target.mAnchorIv = Utils.findRequiredViewAsType(source, R.id.m_anchor_iv, "field 'mAnchorIv'", RoundImageView.class);
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.m_name_tv, "field 'mNameTv'", TextView.class);
  }

  @Override
  public void unbind() {
    UseAnchorAdapter.ViewHolder target = this.target;
    // A second unbind throws, because target is nulled on the first call; nulling the holder's
    // fields lets the row views be released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.mAnchorSelectedIv = null;
    target.mAnchorIv = null;
    target.mNameTv = null;
  }
}
