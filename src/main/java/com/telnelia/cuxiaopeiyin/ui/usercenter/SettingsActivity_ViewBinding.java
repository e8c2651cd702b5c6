/*
 * Looks up the settings screen's views inside a source view and writes them into fields of a
 * SettingsActivity, so that activity must declare each of those fields. Six views get a debounced
 * click listener that calls the activity's single onViewClicked, which must branch on the clicked
 * view's id. Each listener view is also kept in a field here, because unbind needs it. unbind
 * reverses the work: it nulls the activity's view fields and removes the six listeners. It works
 * once per binding, and a second call throws.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.suke.widget.SwitchButton;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null marks the bindings as cleared and is the guard checked
   * there.
   */
  private SettingsActivity target;

  /**
   * The listener views are kept here because back, reset, clear and manage-subscription have no
   * field on the activity, so this is the only reference unbind can use to remove their listeners.
   */
  private View unregisterView;

  private View quitView;

  private View backView;

  private View resetView;

  private View clearView;

  private View manageSubscriptionView;

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is not in source or the view is not of the given
    // class. The quoted text only names the field in that error.
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.mClipTipTv = Utils.findRequiredViewAsType(source, R.id.clipboard_sw_title, "field 'mClipTipTv'", TextView.class);
    target.tip = Utils.findRequiredViewAsType(source, R.id.tip, "field 'tip'", TextView.class);
    target.clipboardBtn = Utils.findRequiredViewAsType(source, R.id.clipboard_btn, "field 'clipboardBtn'", SwitchButton.class);
    // One lookup serves both the field and the click listener, so the description names both.
    // castView then checks the type separately.
    view = Utils.findRequiredView(source, R.id.m_unregister_ll, "field 'mUnregisterLl' and method 'onViewClicked'");
    target.mUnregisterLl = Utils.castView(view, R.id.m_unregister_ll, "field 'mUnregisterLl'", 
        RelativeLayout.class);
    unregisterView = view;
    // DebouncingOnClickListener collapses rapid repeated taps into a single doClick, so
    // onViewClicked is not run twice for a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mResetTv = Utils.findRequiredViewAsType(source, R.id.m_reset_tv, "field 'mResetTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.quit_btn, "field 'mQuitBtn' and method 'onViewClicked'");
    target.mQuitBtn = Utils.castView(view, R.id.quit_btn, "field 'mQuitBtn'", Button.class);
    quitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The back view only gets a listener; the activity keeps no field for it.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_reset_ll, "method 'onViewClicked'");
    resetView = view;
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
    view = Utils.findRequiredView(source, R.id.manage_subscription, "method 'onViewClicked'");
    manageSubscriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the work below, so any later unbind hits the guard even though
    // the local copy is still in use.
    this.target = null;

    target.mRootLl = null;
    target.mTitleTv = null;
    target.mClipTipTv = null;
    target.tip = null;
    target.clipboardBtn = null;
    target.mUnregisterLl = null;
    target.mResetTv = null;
    target.mQuitBtn = null;

    // The anonymous listeners capture the activity, so detaching them stops the views from keeping
    // it reachable after unbind.
    unregisterView.setOnClickListener(null);
    unregisterView = null;
    quitView.setOnClickListener(null);
    quitView = null;
    backView.setOnClickListener(null);
    backView = null;
    resetView.setOnClickListener(null);
    resetView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    manageSubscriptionView.setOnClickListener(null);
    manageSubscriptionView = null;
  }
}
