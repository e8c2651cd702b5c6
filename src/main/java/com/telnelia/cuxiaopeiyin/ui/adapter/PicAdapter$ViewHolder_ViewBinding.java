/*
 * Binds the picture and close views of PicAdapter.ViewHolder by id, requiring both to exist as
 * ImageView. unbind nulls them, and a second unbind throws IllegalStateException.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class PicAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PicAdapter.ViewHolder target;

  public PicAdapter$ViewHolder_ViewBinding(PicAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mPicIv = Utils.findRequiredViewAsType(source, R.id.m_pic_iv, "field 'mPicIv'", ImageView.class);
    target.mCloseIv = Utils.findRequiredViewAsType(source, R.id.m_close_iv, "field 'mCloseIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    PicAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes the check above reject a repeated unbind.
    this.target = null;

    target.mPicIv = null;
    target.mCloseIv = null;
  }
}
