/*
 * Binds BillsActivity's views from a source view and clears them again. The constructor looks up
 * each required view by id, casts it to its expected type and stores it in a field of the
 * activity. It also wires two listeners: a click on a bills list item passes the position to
 * OnItemClick, and a click on the back image calls onViewClicked. The list and back views are held
 * in fields so that unbind can detach those listeners later. unbind works once; a second call
 * throws.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

/**
 * Written by hand in the form of the generated bindings, for the ids BillsActivity's annotations
 * name.
 */
public class BillsActivity_ViewBinding implements Unbinder {
  private BillsActivity target;

  /**
   * Kept so that unbind can remove the item-click listener set on the list.
   */
  private View billsView;

  private View backView;

  public BillsActivity_ViewBinding(final BillsActivity target, View source) {
    this.target = target;

    View view;
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.m_bills_lv, "field 'mBillsLv' and method 'OnItemClick'");
    target.mBillsLv = Utils.castView(view, R.id.m_bills_lv, "field 'mBillsLv'", ListView.class);
    billsView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position p2 is passed on; the clicked view and the row id are dropped.
        target.OnItemClick(p2);
      }
    });
    target.mEmptyLl = Utils.findRequiredViewAsType(source, R.id.m_empty_ll, "field 'mEmptyLl'", LinearLayout.class);
    target.mLoadingLl = Utils.findRequiredViewAsType(source, R.id.m_loading_ll, "field 'mLoadingLl'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    backView = view;
    // The debouncing listener drops repeat taps that arrive in quick succession, so onViewClicked
    // does not run twice for one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BillsActivity target = this.target;
    // target is set to null just below, so a second unbind always ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLl = null;
    target.mTitleTv = null;
    target.mBillsLv = null;
    target.mEmptyLl = null;
    target.mLoadingLl = null;

    ((AdapterView<?>) billsView).setOnItemClickListener(null);
    billsView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
