/*
 * Connects the fields of a MusicAdapter.ViewHolder to the child views of one inflated row, using
 * ButterKnife's runtime helpers, and clears those fields again on unbind.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class MusicAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MusicAdapter.ViewHolder target;

  /**
   * Looks up each view by id under source and casts it to the field's type;
   * Utils.findRequiredViewAsType throws if an id is absent and uses the quoted string to name the
   * field.
   */
  public MusicAdapter$ViewHolder_ViewBinding(MusicAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.m_name_tv, "field 'mNameTv'", TextView.class);
    target.mSizeTv = Utils.findRequiredViewAsType(source, R.id.m_size_tv, "field 'mSizeTv'", TextView.class);
    target.mPlayIv = Utils.findRequiredViewAsType(source, R.id.m_play_iv, "field 'mPlayIv'", ImageView.class);
    target.mStatusTv = Utils.findRequiredViewAsType(source, R.id.m_status_tv, "field 'mStatusTv'", TextView.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MusicAdapter.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameTv = null;
    target.mSizeTv = null;
    target.mPlayIv = null;
    target.mStatusTv = null;
    target.root = null;
  }
}
