/*
 * Finds the coin screen's five views by id and assigns them to TaskCenterActivity's fields. The
 * two clickable views get a debounced listener that forwards to onViewClicked, which branches on
 * the view's id. unbind clears those fields and detaches both listeners, and a second call throws.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class TaskCenterActivity_ViewBinding implements Unbinder {
  private TaskCenterActivity target;

  /**
   * Both listener views are kept so unbind can detach them. The back view has no field on the
   * activity, so only this one refers to it.
   */
  private View wechatView;

  private View backView;

  public TaskCenterActivity_ViewBinding(TaskCenterActivity target, View source) {
    this.target = target;

    View view;
    target.mCoinsTv = Utils.findRequiredViewAsType(source, R.id.m_coins_tv, "field 'mCoinsTv'", TextView.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    // The divider is looked up without a type, matching the activity's plain View field.
    target.partLine = Utils.findRequiredView(source, R.id.part_line, "field 'partLine'");
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    // A single lookup serves both the mWechatRl field and its click listener.
    view = Utils.findRequiredView(source, R.id.m_wechat_rl, "field 'mWechatRl' and method 'onViewClicked'");
    target.mWechatRl = Utils.castView(view, R.id.m_wechat_rl, "field 'mWechatRl'", RelativeLayout.class);
    wechatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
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
    TaskCenterActivity target = this.target;
    // A second unbind fails here, because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoinsTv = null;
    target.mTitleTv = null;
    target.partLine = null;
    target.mRootLl = null;
    target.mWechatRl = null;

    // The listeners capture the activity, so removing them keeps the views from holding it after
    // unbind.
    wechatView.setOnClickListener(null);
    wechatView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
