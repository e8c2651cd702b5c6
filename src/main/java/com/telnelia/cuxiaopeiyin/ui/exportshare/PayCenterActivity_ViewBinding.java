/*
 * Wires the pay center screen's views to its activity. The constructor looks up each required view
 * in the source hierarchy, stores six of them in the activity's fields, and routes clicks on five
 * views to the single onViewClicked handler, which tells them apart by the view passed in. The
 * layout must already hold every id, because each lookup is required and fails when an id is
 * missing or the view has the wrong type. unbind undoes this once, clearing the fields and
 * listeners so the released views no longer reach the activity.
 */
package com.telnelia.cuxiaopeiyin.ui.exportshare;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class PayCenterActivity_ViewBinding implements Unbinder {
  private PayCenterActivity target;

  /**
   * Each clickable view is kept here so unbind can remove its listener, including the views the
   * activity has no field for.
   */
  private View viewBackIv;

  private View viewEarnCoinLl;

  private View viewVip;

  private View viewLook;

  private View viewCharge;

  public PayCenterActivity_ViewBinding(PayCenterActivity target, View source) {
    this.target = target;

    View view;
    // The description string is used only in the error raised when the id is not found, and it
    // names the field and method that needed the view.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "field 'mBackIv' and method 'onViewClicked'");
    target.mBackIv = Utils.castView(view, R.id.m_back_iv, "field 'mBackIv'", ImageView.class);
    viewBackIv = view;
    // The debouncing listener drops a repeat tap that arrives before its posted reset has run, so
    // a quick double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mTipTv = Utils.findRequiredViewAsType(source, R.id.m_tip_tv, "field 'mTipTv'", TextView.class);
    target.mBalanceTv = Utils.findRequiredViewAsType(source, R.id.m_balance_tv, "field 'mBalanceTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.m_earn_coin_ll, "field 'mEarnCoinLl' and method 'onViewClicked'");
    target.mEarnCoinLl = Utils.castView(view, R.id.m_earn_coin_ll, "field 'mEarnCoinLl'", LinearLayout.class);
    viewEarnCoinLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // These three views have no field in the activity and only the click handler is bound, so the
    // reference saved here is the only handle unbind has for cleanup.
    view = Utils.findRequiredView(source, R.id.m_vip_ll, "method 'onViewClicked'");
    viewVip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_look_tv, "method 'onViewClicked'");
    viewLook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_charge_tv, "method 'onViewClicked'");
    viewCharge = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PayCenterActivity target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackIv = null;
    target.mTitleTv = null;
    target.mRootLl = null;
    target.mTipTv = null;
    target.mBalanceTv = null;
    target.mEarnCoinLl = null;

    viewBackIv.setOnClickListener(null);
    viewBackIv = null;
    viewEarnCoinLl.setOnClickListener(null);
    viewEarnCoinLl = null;
    viewVip.setOnClickListener(null);
    viewVip = null;
    viewLook.setOnClickListener(null);
    viewLook = null;
    viewCharge.setOnClickListener(null);
    viewCharge = null;
  }
}
