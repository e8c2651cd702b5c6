/*
 * Binds a UserCenterFragment to views under a source view in the constructor and undoes that in
 * unbind. The constructor looks up each view by id, assigns the views the fragment keeps as
 * fields, and gives each clickable view a DebouncingOnClickListener that forwards to
 * target.onViewClicked. It keeps its own reference to each clickable view so unbind can detach the
 * listener. Lookups use Butter Knife's required variants, so a layout missing an id fails
 * construction with an exception rather than leaving a null field. unbind may run only once.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.GradientView;
import com.telnelia.widget.GridViewForScrollView;
import com.telnelia.widget.RoundImageView;

public class UserCenterFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null and uses that null as its already-unbound marker.
   */
  private UserCenterFragment target;

  /**
   * These per-view references exist so unbind can remove listeners. They are needed even for views
   * the fragment also holds, because unbind nulls the fragment's fields before it removes any
   * listener.
   */
  private View chargeIvView;

  private View buyCharacterPackView;

  private View refreshView;

  private View reportView;

  private View userinfoView;

  private View kefuView;

  private View chargeLlView;

  private View coinView;

  private View billsView;

  private View setView;

  private View aboutView;

  private View clearView;

  private View outLoginView;

  private View bindAccountView;

  private View myPointsView;

  public UserCenterFragment_ViewBinding(final UserCenterFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType does the lookup and the cast in one step; the quoted text only names
    // the field in the exception message when the id is absent or the view has another type.
    target.mHeadIv = Utils.findRequiredViewAsType(source, R.id.m_head_iv, "field 'mHeadIv'", RoundImageView.class);
    target.mVipIv = Utils.findRequiredViewAsType(source, R.id.m_vip_iv, "field 'mVipIv'", ImageView.class);
    // A view that is both a field and a click source is found once with findRequiredView and then
    // cast with castView, so one lookup serves both uses.
    view = Utils.findRequiredView(source, R.id.m_charge_iv, "field 'mChargeIv' and method 'onViewClicked'");
    target.mChargeIv = Utils.castView(view, R.id.m_charge_iv, "field 'mChargeIv'", ImageView.class);
    chargeIvView = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
    // thread, so a quick double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every listener calls the same method with the clicked view, so that view is the only
        // thing that tells the sources apart.
        target.onViewClicked(v);
      }
    });
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.m_name_tv, "field 'mNameTv'", TextView.class);
    target.mVipTimeTv = Utils.findRequiredViewAsType(source, R.id.m_viptime_tv, "field 'mVipTimeTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buy_character_pack_tv, "field 'mBuyCharacterPackTv' and method 'onViewClicked'");
    target.mBuyCharacterPackTv = Utils.castView(view, R.id.buy_character_pack_tv, "field 'mBuyCharacterPackTv'", TextView.class);
    buyCharacterPackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mUserinfoTv = Utils.findRequiredViewAsType(source, R.id.m_userinfo_tv, "field 'mUserinfoTv'", TextView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
    target.mMenuGv = Utils.findRequiredViewAsType(source, R.id.menu_gv, "field 'mMenuGv'", GridViewForScrollView.class);
    view = Utils.findRequiredView(source, R.id.m_refresh_tv, "field 'mRefreshTv' and method 'onViewClicked'");
    // The view under this id must be a GradientView, or castView throws.
    target.mRefreshTv = Utils.castView(view, R.id.m_refresh_tv, "field 'mRefreshTv'", GradientView.class);
    refreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.report_ll, "field 'mReportLl' and method 'onViewClicked'");
    target.mReportLl = Utils.castView(view, R.id.report_ll, "field 'mReportLl'", LinearLayout.class);
    reportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Rows that only handle clicks get no fragment field, so the reference kept here is the only
    // one the binding holds.
    view = Utils.findRequiredView(source, R.id.m_userinfo_ll, "method 'onViewClicked'");
    userinfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_kefu_ll, "method 'onViewClicked'");
    kefuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_charge_ll, "method 'onViewClicked'");
    chargeLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_coin_ll, "method 'onViewClicked'");
    coinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_bills_ll, "method 'onViewClicked'");
    billsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_set_ll, "method 'onViewClicked'");
    setView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_about_ll, "method 'onViewClicked'");
    aboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_clear_ll, "method 'onViewClicked'");
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_out_login_ll, "method 'onViewClicked'");
    outLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The bind-account text and the points row are listed in the fragment's @OnClick as well.
    view = Utils.findRequiredView(source, R.id.m_bind_account, "field 'mBindAccount' and method 'onViewClicked'");
    target.mBindAccount = Utils.castView(view, R.id.m_bind_account, "field 'mBindAccount'", GradientView.class);
    bindAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Each click binding here is matched by a removal in unbind. A binding added without a
    // matching removal would keep its listener, and with it target, after unbinding.
    view = Utils.findRequiredView(source, R.id.m_my_points_ll, "method 'onViewClicked'");
    myPointsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local so the fragment's fields can still be cleared after
    // this.target is set to null.
    UserCenterFragment target = this.target;
    // A second call throws here before touching any view or field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields this constructor assigned are nulled; the rest of the fragment's state is
    // left as it is.
    target.mHeadIv = null;
    target.mVipIv = null;
    target.mChargeIv = null;
    target.mNameTv = null;
    target.mVipTimeTv = null;
    target.mBuyCharacterPackTv = null;
    target.mUserinfoTv = null;
    target.container = null;
    target.mMenuGv = null;
    target.mRefreshTv = null;
    target.mReportLl = null;
    target.mBindAccount = null;

    // Each listener is removed before its reference is dropped, because the anonymous listeners
    // capture target and would otherwise keep the fragment reachable from the views.
    chargeIvView.setOnClickListener(null);
    chargeIvView = null;
    buyCharacterPackView.setOnClickListener(null);
    buyCharacterPackView = null;
    refreshView.setOnClickListener(null);
    refreshView = null;
    reportView.setOnClickListener(null);
    reportView = null;
    userinfoView.setOnClickListener(null);
    userinfoView = null;
    kefuView.setOnClickListener(null);
    kefuView = null;
    chargeLlView.setOnClickListener(null);
    chargeLlView = null;
    coinView.setOnClickListener(null);
    coinView = null;
    billsView.setOnClickListener(null);
    billsView = null;
    setView.setOnClickListener(null);
    setView = null;
    aboutView.setOnClickListener(null);
    aboutView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    outLoginView.setOnClickListener(null);
    outLoginView = null;
    bindAccountView.setOnClickListener(null);
    bindAccountView = null;
    myPointsView.setOnClickListener(null);
    myPointsView = null;
  }
}
