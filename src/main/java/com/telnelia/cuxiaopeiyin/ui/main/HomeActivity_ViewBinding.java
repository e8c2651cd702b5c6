/*
 * Written by hand in the form of ButterKnife's generated bindings, since no annotation processor
 * runs: assigns the home pager and the four bottom tabs' icons and labels, and sends clicks on
 * the four tabs to onViewClicked. A second unbind throws.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

/**
 * Every id looked up here must exist in the view passed to the constructor; a missing or wrongly
 * typed one makes the constructor throw before any click listener is set.
 */
public class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind runs; unbind clears it first and uses the null to refuse a
   * second run.
   */
  private HomeActivity target;

  /**
   * The four tab rows are kept only so unbind can clear their listeners; the activity itself holds
   * only the icons and labels inside them.
   */
  private View viewMHomeLl;

  private View viewMFinishedRecordingLl;

  private View viewMWorkLl;

  private View viewMMineLl;

  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // The pager, the icons, the labels and the bottom bar are only assigned; none of them gets a
    // listener here.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.m_view_pager, "field 'mViewPager'", ViewPager.class);
    target.mHomeIv = Utils.findRequiredViewAsType(source, R.id.m_home_iv, "field 'mHomeIv'", ImageView.class);
    target.mHomeTv = Utils.findRequiredViewAsType(source, R.id.m_home_tv, "field 'mHomeTv'", TextView.class);
    target.mFinishedRecordingIv = Utils.findRequiredViewAsType(source, R.id.m_finished_recording_iv, "field 'mFinishedRecordingIv'", ImageView.class);
    target.mFinishedRecordingTv = Utils.findRequiredViewAsType(source, R.id.m_finished_recording_tv, "field 'mFinishedRecordingTv'", TextView.class);
    target.mWorkIv = Utils.findRequiredViewAsType(source, R.id.m_work_iv, "field 'mWorkIv'", ImageView.class);
    target.mWorkTv = Utils.findRequiredViewAsType(source, R.id.m_work_tv, "field 'mWorkTv'", TextView.class);
    target.mMineIv = Utils.findRequiredViewAsType(source, R.id.m_mine_iv, "field 'mMineIv'", ImageView.class);
    target.mMineTv = Utils.findRequiredViewAsType(source, R.id.m_mine_tv, "field 'mMineTv'", TextView.class);
    target.mBottomLl = Utils.findRequiredViewAsType(source, R.id.m_bottom_ll, "field 'mBottomLl'", LinearLayout.class);
    // The whole tab row is the click target, not its icon or label, so a tap anywhere in the row
    // reaches onViewClicked with the row view, whose id says which tab it was.
    view = Utils.findRequiredView(source, R.id.m_home_ll, "method 'onViewClicked'");
    viewMHomeLl = view;
    // These listeners share ButterKnife's global debounce flag, so two fast taps on different tabs
    // in the same frame run onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_finished_recording_ll, "method 'onViewClicked'");
    viewMFinishedRecordingLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_work_ll, "method 'onViewClicked'");
    viewMWorkLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_mine_ll, "method 'onViewClicked'");
    viewMMineLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy lets the field be cleared first while the activity's fields are still reached
    // through it.
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields lets the views be freed even if the activity instance is still
    // referenced after unbind.
    target.mViewPager = null;
    target.mHomeIv = null;
    target.mHomeTv = null;
    target.mFinishedRecordingIv = null;
    target.mFinishedRecordingTv = null;
    target.mWorkIv = null;
    target.mWorkTv = null;
    target.mMineIv = null;
    target.mMineTv = null;
    target.mBottomLl = null;

    // Each listener holds the activity; removing them stops a late tap from calling onViewClicked
    // after the fields above are null.
    viewMHomeLl.setOnClickListener(null);
    viewMHomeLl = null;
    viewMFinishedRecordingLl.setOnClickListener(null);
    viewMFinishedRecordingLl = null;
    viewMWorkLl.setOnClickListener(null);
    viewMWorkLl = null;
    viewMMineLl.setOnClickListener(null);
    viewMMineLl = null;
  }
}
