/*
 * Binds the sample fragment's four views and forwards list item clicks to its OnItemClick with the
 * clicked position. unbind clears the fields and the listener, and it may run only once.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class ExampleTxtFragment_ViewBinding implements Unbinder {
  private ExampleTxtFragment target;

  /**
   * The list view is kept here so unbind can still remove the item listener after the fragment's
   * field has been cleared.
   */
  private View viewMusicLv;

  public ExampleTxtFragment_ViewBinding(final ExampleTxtFragment target, View source) {
    this.target = target;

    View view;
    target.checkProgressBar = Utils.findRequiredViewAsType(source, R.id.checkProgressBar, "field 'checkProgressBar'", ProgressBar.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loading_layout, "field 'loadingLayout'", LinearLayout.class);
    target.failTip = Utils.findRequiredViewAsType(source, R.id.fail_tip, "field 'failTip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.m_music_lv, "field 'mMusicLv' and method 'OnItemClick'");
    target.mMusicLv = Utils.castView(view, R.id.m_music_lv, "field 'mMusicLv'", ListView.class);
    viewMusicLv = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position p2 is passed on; the fragment looks up the item in its own list.
        target.OnItemClick(p2);
      }
    });
  }

  @Override
  public void unbind() {
    ExampleTxtFragment target = this.target;
    // A second unbind throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkProgressBar = null;
    target.loadingLayout = null;
    target.failTip = null;
    target.mMusicLv = null;

    ((AdapterView<?>) viewMusicLv).setOnItemClickListener(null);
    viewMusicLv = null;
  }
}
