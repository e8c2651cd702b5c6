/*
 * Assigns the fragment's tab strip and pager from the inflated layout and clears both fields on
 * unbind. A second unbind throws instead of running twice.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.flyco.tablayout.SlidingTabLayout;

public class OnlineFragment_ViewBinding implements Unbinder {
  private OnlineFragment target;

  public OnlineFragment_ViewBinding(OnlineFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type, so binding
    // fails here rather than later.
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.slidetab, "field 'mTabLayout'", SlidingTabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    OnlineFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
