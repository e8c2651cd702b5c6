/*
 * Connects a MusicPlayerActivity layout to the activity: the constructor assigns nine view fields
 * and wires four views to onViewClicked, and unbind reverses this once. Each clickable view is
 * also kept in a private field so that its listener can be removed later. unbind throws if it is
 * called after the bindings are already cleared.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class MusicPlayerActivity_ViewBinding implements Unbinder {
  private MusicPlayerActivity target;

  private View backView;

  private View rightView;

  private View exportView;

  private View playView;

  public MusicPlayerActivity_ViewBinding(final MusicPlayerActivity target, View source) {
    this.target = target;

    View view;
    // The back button is both an activity field and a click source, so it is found once, cast to
    // ImageView and then given a listener. A missing id or a wrong view class throws here.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "field 'mBackIv' and method 'onViewClicked'");
    target.mBackIv = Utils.castView(view, R.id.m_back_iv, "field 'mBackIv'", ImageView.class);
    backView = view;
    // All four listeners call the same onViewClicked, which uses the clicked view it receives to
    // decide what to do. The debouncing base class ignores rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.m_right_tv, "field 'mRightTv' and method 'onViewClicked'");
    target.mRightTv = Utils.castView(view, R.id.m_right_tv, "field 'mRightTv'", TextView.class);
    rightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mPlayImg = Utils.findRequiredViewAsType(source, R.id.play_img, "field 'mPlayImg'", ImageView.class);
    target.playSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'playSeekBar'", SeekBar.class);
    target.mDurationTV = Utils.findRequiredViewAsType(source, R.id.duration_tv, "field 'mDurationTV'", TextView.class);
    view = Utils.findRequiredView(source, R.id.export, "field 'mExportTV' and method 'onViewClicked'");
    target.mExportTV = Utils.castView(view, R.id.export, "field 'mExportTV'", TextView.class);
    exportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
    // The play view has no activity field, so playView is its only reference, and unbind uses it
    // to detach the listener.
    view = Utils.findRequiredView(source, R.id.play, "method 'onViewClicked'");
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    MusicPlayerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the null check above instead of clearing
    // the fields twice.
    this.target = null;

    target.mBackIv = null;
    target.mTitleTv = null;
    target.mRightTv = null;
    target.mRootLl = null;
    target.mPlayImg = null;
    target.playSeekBar = null;
    target.mDurationTV = null;
    target.mExportTV = null;
    target.container = null;

    // Detaching the listeners stops later clicks on these views from reaching onViewClicked on the
    // released activity.
    backView.setOnClickListener(null);
    backView = null;
    rightView.setOnClickListener(null);
    rightView = null;
    exportView.setOnClickListener(null);
    exportView = null;
    playView.setOnClickListener(null);
    playView = null;
  }
}
