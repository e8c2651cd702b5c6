/*
 * Binds a MyRecordFragment layout's views into the fragment's fields and wires two listeners. A
 * list item click forwards only its position to target.OnItemClick, and a debounced click on
 * m_work_tv forwards to target.onViewClicked. The constructor runs once against an inflated
 * layout, and unbind reverses every assignment and may run only once.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class MyRecordFragment_ViewBinding implements Unbinder {
  private MyRecordFragment target;

  /**
   * Kept so unbind can still detach the item-click listener after target.mRecordLv has been set to
   * null.
   */
  private View recordLvView;

  /**
   * m_work_tv has no field on the target, so this reference is the only way unbind can reach it.
   */
  private View workView;

  public MyRecordFragment_ViewBinding(final MyRecordFragment target, View source) {
    this.target = target;

    target.mBackIv = Utils.findRequiredViewAsType(source, R.id.m_back_iv, "field 'mBackIv'", ImageView.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.mRightTv = Utils.findRequiredViewAsType(source, R.id.m_right_tv, "field 'mRightTv'", TextView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    View view;
    // The description names both the field and the method, so a missing view reports everything
    // that depended on it.
    view = Utils.findRequiredView(source, R.id.m_record_lv, "field 'mRecordLv' and method 'OnItemClick'");
    target.mRecordLv = Utils.castView(view, R.id.m_record_lv, "field 'mRecordLv'", ListView.class);
    recordLvView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position p2 is passed on; the clicked view and row id are dropped.
        target.OnItemClick(p2);
      }
    });
    target.mEmptyLl = Utils.findRequiredViewAsType(source, R.id.m_empty_ll, "field 'mEmptyLl'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.m_work_tv, "method 'onViewClicked'");
    workView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MyRecordFragment target = this.target;
    // Clearing this.target first means a second call throws here instead of nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackIv = null;
    target.mTitleTv = null;
    target.mRightTv = null;
    target.mRootLl = null;
    target.mRecordLv = null;
    target.mEmptyLl = null;

    ((AdapterView<?>) recordLvView).setOnItemClickListener(null);
    recordLvView = null;

    workView.setOnClickListener(null);
    workView = null;
  }
}
