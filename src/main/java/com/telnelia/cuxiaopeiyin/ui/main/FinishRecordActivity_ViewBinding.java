/*
 * Written by hand in the form of ButterKnife's generated bindings, since no annotation processor
 * runs. The screen shares activity_finish_record with FinishRecordFragment, so it binds that
 * layout's ids: the label and sample lists, title and root; item clicks on the label list go to
 * OnLabelItemClick and the back arrow's click to onViewClicked. A second unbind throws.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class FinishRecordActivity_ViewBinding implements Unbinder {
  private FinishRecordActivity target;

  private View viewMBackIv;

  private View viewMLeftLv;

  public FinishRecordActivity_ViewBinding(final FinishRecordActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.m_left_lv, "field 'mLeftLv' and method 'OnLabelItemClick'");
    target.mLeftLv = Utils.castView(view, R.id.m_left_lv, "field 'mLeftLv'", ListView.class);
    viewMLeftLv = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.OnLabelItemClick(p2);
      }
    });
    target.mRightLv = Utils.findRequiredViewAsType(source, R.id.m_right_lv, "field 'mRightLv'", ListView.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    viewMBackIv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    FinishRecordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLeftLv = null;
    target.mRightLv = null;
    target.mTitleTv = null;
    target.mRootLl = null;

    viewMBackIv.setOnClickListener(null);
    viewMBackIv = null;
    ((AdapterView<?>) viewMLeftLv).setOnItemClickListener(null);
    viewMLeftLv = null;
  }
}
