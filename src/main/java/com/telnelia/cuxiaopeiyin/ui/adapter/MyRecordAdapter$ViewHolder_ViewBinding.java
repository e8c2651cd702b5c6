/*
 * Connects the seven view fields of MyRecordAdapter.ViewHolder to their children in a row view,
 * and releases them again. The constructor looks up each child by id and type. unbind nulls the
 * fields and may run only once.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class MyRecordAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MyRecordAdapter.ViewHolder target;

  public MyRecordAdapter$ViewHolder_ViewBinding(MyRecordAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required. A missing id or a view of another type fails here, and the quoted
    // field name appears in the error.
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.mHeadIv = Utils.findRequiredViewAsType(source, R.id.m_head_iv, "field 'mHeadIv'", ImageView.class);
    target.mPlayIv = Utils.findRequiredViewAsType(source, R.id.play_iv, "field 'mPlayIv'", ImageView.class);
    target.mAnchorTv = Utils.findRequiredViewAsType(source, R.id.m_anchor_tv, "field 'mAnchorTv'", TextView.class);
    target.mMusicTv = Utils.findRequiredViewAsType(source, R.id.m_music_tv, "field 'mMusicTv'", TextView.class);
    target.mMoreLl = Utils.findRequiredViewAsType(source, R.id.m_more_ll, "field 'mMoreLl'", LinearLayout.class);
    target.mExportLl = Utils.findRequiredViewAsType(source, R.id.m_export_ll, "field 'mExportLl'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MyRecordAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding is released at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTv = null;
    target.mHeadIv = null;
    target.mPlayIv = null;
    target.mAnchorTv = null;
    target.mMusicTv = null;
    target.mMoreLl = null;
    target.mExportLl = null;
  }
}
