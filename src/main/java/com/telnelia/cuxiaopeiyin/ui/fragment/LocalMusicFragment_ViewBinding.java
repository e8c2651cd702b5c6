/*
 * Assigns the local-music fragment's list view and empty-state layout from its inflated view.
 * unbind nulls both fields so the fragment stops holding the views. A second unbind throws because
 * the target is already cleared.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class LocalMusicFragment_ViewBinding implements Unbinder {
  private LocalMusicFragment target;

  public LocalMusicFragment_ViewBinding(LocalMusicFragment target, View source) {
    this.target = target;

    target.mMusicLv = Utils.findRequiredViewAsType(source, R.id.m_music_lv, "field 'mMusicLv'", ListView.class);
    target.mEmptyLl = Utils.findRequiredViewAsType(source, R.id.m_empty_ll, "field 'mEmptyLl'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    LocalMusicFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMusicLv = null;
    target.mEmptyLl = null;
  }
}
