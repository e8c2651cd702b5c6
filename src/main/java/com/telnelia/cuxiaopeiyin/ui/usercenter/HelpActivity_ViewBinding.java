/*
 * Connects HelpActivity's annotated view fields and back-button handler to the views of an
 * inflated layout, and later undoes that link. The constructor looks up each view by id and
 * assigns it to the target's fields. unbind clears those fields and the click listener so the
 * activity's views can be released, and it may be called only once per binding.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.ProgressWheel;

public class HelpActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the binding as cleared.
   */
  private HelpActivity target;

  /**
   * Kept so unbind can remove the listener from the back view.
   */
  private View view2;

  public HelpActivity_ViewBinding(final HelpActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the layout, naming the field in the
    // message.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'titleTextView'", TextView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.partLine = Utils.findRequiredView(source, R.id.part_line, "field 'partLine'");
    target.wv = Utils.findRequiredViewAsType(source, R.id.webView1, "field 'wv'", WebView.class);
    target.mProgressWheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'mProgressWheel'", ProgressWheel.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loading_layout, "field 'loadingLayout'", RelativeLayout.class);
    target.sdkRetry = Utils.findRequiredViewAsType(source, R.id.sdk_disclosure_retry, "field 'sdkRetry'", TextView.class);
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    view2 = view;
    // The debouncing listener drops repeated clicks arriving in quick succession, so a double tap
    // on back calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    HelpActivity target = this.target;
    // A second unbind fails here instead of touching the cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.mRootLl = null;
    target.partLine = null;
    target.wv = null;
    target.mProgressWheel = null;
    target.loadingLayout = null;
    target.sdkRetry = null;

    view2.setOnClickListener(null);
    view2 = null;
  }
}
