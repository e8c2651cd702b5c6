/*
 * Binds ContactActivity's root layout and title text to its fields and wires the back image to its
 * onViewClicked. The constructor must run before initViews reads mRootLl and mTitleTv. unbind
 * clears those fields and the listener, and is allowed only once.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class ContactActivity_ViewBinding implements Unbinder {
  private ContactActivity target;

  private View backView;

  public ContactActivity_ViewBinding(final ContactActivity target, View source) {
    this.target = target;

    View view;
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    // A missing back image fails the lookup at once, and the error names onViewClicked.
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
    ContactActivity target = this.target;
    // The target is nulled first, so any later unbind call throws instead of repeating the
    // cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLl = null;
    target.mTitleTv = null;

    backView.setOnClickListener(null);
    backView = null;
  }
}
