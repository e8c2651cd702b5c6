/*
 * Looks up an image view, a text view, a root layout and two list views in an inflated view and
 * assigns them to the fragment. It also sends taps on the left list to the fragment's label
 * handler, passing the row position. The constructor needs the inflated layout. unbind clears
 * every field and the listener, and works only once.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class FinishRecordFragment_ViewBinding implements Unbinder {
  private FinishRecordFragment target;

  /**
   * Kept so unbind can detach the item-click listener from the same view it was attached to.
   */
  private View leftListView;

  public FinishRecordFragment_ViewBinding(final FinishRecordFragment target, View source) {
    this.target = target;

    View view;
    target.mBackIv = Utils.findRequiredViewAsType(source, R.id.m_back_iv, "field 'mBackIv'", ImageView.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.m_left_lv, "field 'mLeftLv' and method 'OnLabelItemClick'");
    target.mLeftLv = Utils.castView(view, R.id.m_left_lv, "field 'mLeftLv'", ListView.class);
    leftListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the row position is passed on; the adapter view, row view and row id are dropped.
        target.OnLabelItemClick(p2);
      }
    });
    target.mRightLv = Utils.findRequiredViewAsType(source, R.id.m_right_lv, "field 'mRightLv'", ListView.class);
  }

  @Override
  public void unbind() {
    FinishRecordFragment target = this.target;
    // A second call finds the target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackIv = null;
    target.mTitleTv = null;
    target.mRootLl = null;
    target.mLeftLv = null;
    target.mRightLv = null;

    ((AdapterView<?>) leftListView).setOnItemClickListener(null);
    leftListView = null;
  }
}
