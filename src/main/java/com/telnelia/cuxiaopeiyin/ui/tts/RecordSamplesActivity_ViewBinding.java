/*
 * Connects RecordSamplesActivity's view fields to the views in source by ID and routes clicks on
 * the back and more views to onViewClicked. Each required lookup throws if the ID is missing or
 * the view has the wrong type. unbind undoes the work once by clearing the fields and listeners,
 * and a second call throws.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.flyco.tablayout.SlidingTabLayout;

public class RecordSamplesActivity_ViewBinding implements Unbinder {
  private RecordSamplesActivity target;

  /**
   * Kept so unbind can detach the click listener.
   */
  private View moreClickView;

  private View backClickView;

  public RecordSamplesActivity_ViewBinding(RecordSamplesActivity target, View source) {
    this.target = target;

    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.partLine = Utils.findRequiredView(source, R.id.part_line, "field 'partLine'");
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTabLayout'", SlidingTabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    View view;
    // One lookup serves both the mMoreTv field and its click handler.
    view = Utils.findRequiredView(source, R.id.m_more_tv, "field 'mMoreTv' and method 'onViewClicked'");
    target.mMoreTv = Utils.castView(view, R.id.m_more_tv, "field 'mMoreTv'", TextView.class);
    moreClickView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before the first one is handled,
    // so rapid taps do not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    target.shadow = Utils.findRequiredView(source, R.id.shadow, "field 'shadow'");
    target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
    // The back view has no field in the activity; only its click is bound.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    backClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
  }

  @Override
  public void unbind() {
    RecordSamplesActivity target = this.target;
    // A null target marks bindings that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, activity code that still runs must treat these fields as possibly null.
    target.mTitleTv = null;
    target.partLine = null;
    target.mRootLl = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mMoreTv = null;
    target.shadow = null;
    target.line = null;

    moreClickView.setOnClickListener(null);
    moreClickView = null;
    backClickView.setOnClickListener(null);
    backClickView = null;
  }
}
