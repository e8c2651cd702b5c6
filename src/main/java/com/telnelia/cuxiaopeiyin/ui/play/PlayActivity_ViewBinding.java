/*
 * Looks up each view of the play screen inside the given root view and stores typed references on
 * the PlayActivity fields. It routes the clicks of nine views to the activity's single
 * onViewClicked(View) handler, where the passed view tells them apart. The constructor does every
 * lookup at once, so source must already hold every listed id or construction throws. unbind()
 * later undoes the work by nulling those fields and detaching each listener, and a second call
 * throws instead of repeating.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.GradientView;
import com.telnelia.widget.RoundImageView;

import me.wcy.lrcview.LrcView;

public class PlayActivity_ViewBinding implements Unbinder {
  /**
   * Held so unbind() can clear the activity's fields; set to null by unbind() to mark the bindings
   * as released.
   */
  private PlayActivity target;

  /**
   * Kept only so unbind() can remove the listener set on this view; each *View field below serves
   * the same purpose for its own view, including views the activity never stores.
   */
  private View editBtnView;

  private View shareTvView;

  private View playBtnView;

  private View backIvView;

  private View rightTvView;

  private View playOrderView;

  private View lastIvView;

  private View nextIvView;

  private View downloadView;

  public PlayActivity_ViewBinding(final PlayActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: it is fetched untyped first, so the same View can be cast
    // into an activity field and also given a listener.
    View view;
    // Each required lookup throws IllegalStateException if the id is absent or the view is not of
    // the given class, using the quoted description in the message.
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    target.partLine = Utils.findRequiredView(source, R.id.part_line, "field 'partLine'");
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.m_edit_btn, "field 'mEditBtn' and method 'onViewClicked'");
    target.mEditBtn = Utils.castView(view, R.id.m_edit_btn, "field 'mEditBtn'", GradientView.class);
    editBtnView = view;
    // A debounced listener drops a click that arrives in quick succession after another, so rapid
    // taps reach onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_share_tv, "field 'mShareTv' and method 'onViewClicked'");
    target.mShareTv = Utils.castView(view, R.id.m_share_tv, "field 'mShareTv'", GradientView.class);
    shareTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mAnchorIcon = Utils.findRequiredViewAsType(source, R.id.anchor_icon, "field 'mAnchorIcon'", RoundImageView.class);
    target.mAnchorNameTv = Utils.findRequiredViewAsType(source, R.id.anchor_name, "field 'mAnchorNameTv'", TextView.class);
    target.mPlayBar = Utils.findRequiredViewAsType(source, R.id.dur_bar, "field 'mPlayBar'", SeekBar.class);
    target.mCurDurTv = Utils.findRequiredViewAsType(source, R.id.played_dur, "field 'mCurDurTv'", TextView.class);
    target.mTotalDurTv = Utils.findRequiredViewAsType(source, R.id.total_dur, "field 'mTotalDurTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.play_btn, "field 'mBtnPlay' and method 'onViewClicked'");
    target.mBtnPlay = Utils.castView(view, R.id.play_btn, "field 'mBtnPlay'", ImageView.class);
    playBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mPlayModelIv = Utils.findRequiredViewAsType(source, R.id.m_play_model_iv, "field 'mPlayModelIv'", ImageView.class);
    target.mPlayModelTv = Utils.findRequiredViewAsType(source, R.id.m_play_model_tv, "field 'mPlayModelTv'", TextView.class);
    target.mExportIv = Utils.findRequiredViewAsType(source, R.id.m_export_iv, "field 'mExportIv'", ImageView.class);
    target.mExportTv = Utils.findRequiredViewAsType(source, R.id.m_export_tv, "field 'mExportTv'", TextView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.mLrcView = Utils.findRequiredViewAsType(source, R.id.lrc_view, "field 'mLrcView'", LrcView.class);
    // Click-only views from here on: no activity field is assigned, so the listener reference in
    // this class is the only handle unbind() has on them.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    backIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_right_tv, "method 'onViewClicked'");
    rightTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.play_order, "method 'onViewClicked'");
    playOrderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_last_iv, "method 'onViewClicked'");
    lastIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_next_iv, "method 'onViewClicked'");
    nextIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.download, "method 'onViewClicked'");
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read into a local and cleared first, so any later unbind() finds null and
    // throws.
    PlayActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references to every view that was cast into one of its fields.
    target.mTitleTv = null;
    target.partLine = null;
    target.mRootLl = null;
    target.mEditBtn = null;
    target.mShareTv = null;
    target.mAnchorIcon = null;
    target.mAnchorNameTv = null;
    target.mPlayBar = null;
    target.mCurDurTv = null;
    target.mTotalDurTv = null;
    target.mBtnPlay = null;
    target.mPlayModelIv = null;
    target.mPlayModelTv = null;
    target.mExportIv = null;
    target.mExportTv = null;
    target.container = null;
    target.mLrcView = null;

    // Each anonymous listener captures target, so removing it cuts the link from the view back to
    // the activity before the reference here is dropped.
    editBtnView.setOnClickListener(null);
    editBtnView = null;
    shareTvView.setOnClickListener(null);
    shareTvView = null;
    playBtnView.setOnClickListener(null);
    playBtnView = null;
    backIvView.setOnClickListener(null);
    backIvView = null;
    rightTvView.setOnClickListener(null);
    rightTvView = null;
    playOrderView.setOnClickListener(null);
    playOrderView = null;
    lastIvView.setOnClickListener(null);
    lastIvView = null;
    nextIvView.setOnClickListener(null);
    nextIvView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;
  }
}
