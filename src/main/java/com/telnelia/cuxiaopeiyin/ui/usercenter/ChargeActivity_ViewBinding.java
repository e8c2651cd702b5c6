/*
 * Binds ChargeActivity's layout views to its fields and wires its back button. The constructor
 * looks up the root layout, the pager and the tab strip under the given source view and stores
 * them on the activity. It then attaches a debounced click listener on the back image that
 * forwards to onViewClicked. unbind undoes all of this once, clearing the fields and removing the
 * listener.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.NavigationTabStrip;

public class ChargeActivity_ViewBinding implements Unbinder {
  private ChargeActivity target;

  private View backView;

  public ChargeActivity_ViewBinding(final ChargeActivity target, View source) {
    this.target = target;

    View view;
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.tab = Utils.findRequiredViewAsType(source, R.id.nts_top, "field 'tab'", NavigationTabStrip.class);
    // The back view is kept in backView so that unbind can detach its listener after the activity
    // fields are cleared.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    ChargeActivity target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of touching the
    // null backView.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLl = null;
    target.mViewPager = null;
    target.tab = null;

    backView.setOnClickListener(null);
    backView = null;
  }
}
