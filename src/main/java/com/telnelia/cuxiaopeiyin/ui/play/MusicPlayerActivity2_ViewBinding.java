/*
 * Connects the views of a MusicPlayerActivity2 layout to the activity's fields, sends clicks on
 * eight of those views to its single onClick method, and undoes both in unbind. The constructor
 * looks up each view in source by id. It assigns twelve activity fields and keeps a private
 * reference to every clickable view. unbind may be called only once after construction, and it
 * clears the activity fields, removes the listeners and drops the kept references.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.RoundImageView;

import me.wcy.lrcview.LrcView;

public class MusicPlayerActivity2_ViewBinding implements Unbinder {
  private MusicPlayerActivity2 target;

  /**
   * Clickable views are held here, apart from the activity fields, because five of them have no
   * activity field at all and unbind still needs them to detach their listeners.
   */
  private View rightTvView;

  private View playBtnView;

  private View loopPlayView;

  private View reEditView;

  private View mp3DownloadView;

  private View mp4DownloadView;

  private View linkDownloadView;

  private View shareView;

  /**
   * A missing id or a view of the wrong class makes the lookup throw, so the layout behind source
   * must contain all seventeen ids listed here. The quoted strings only name the field or method
   * in that error message.
   */
  public MusicPlayerActivity2_ViewBinding(final MusicPlayerActivity2 target, View source) {
    this.target = target;

    View view;
    target.mBackIv = Utils.findRequiredViewAsType(source, R.id.m_back_iv, "field 'mBackIv'", ImageView.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    // Looking the view up once and then casting it lets the same object serve both as the mRightTv
    // field and as a click source.
    view = Utils.findRequiredView(source, R.id.m_right_tv, "field 'mRightTv' and method 'onClick'");
    target.mRightTv = Utils.castView(view, R.id.m_right_tv, "field 'mRightTv'", TextView.class);
    rightTvView = view;
    // Every clickable view sends its clicks to target.onClick, which must tell them apart by the
    // view it receives. The debouncing listener ignores rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mAnchorIv = Utils.findRequiredViewAsType(source, R.id.m_anchor_iv, "field 'mAnchorIv'", RoundImageView.class);
    target.mAnchorNameTv = Utils.findRequiredViewAsType(source, R.id.m_anchor_name_tv, "field 'mAnchorNameTv'", TextView.class);
    target.mLengthTv = Utils.findRequiredViewAsType(source, R.id.length_tv, "field 'mLengthTv'", TextView.class);
    target.mLrcView = Utils.findRequiredViewAsType(source, R.id.lrc_view, "field 'mLrcView'", LrcView.class);
    view = Utils.findRequiredView(source, R.id.m_play_btn, "field 'mPlayBtn' and method 'onClick'");
    target.mPlayBtn = Utils.castView(view, R.id.m_play_btn, "field 'mPlayBtn'", ImageView.class);
    playBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.seekbar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekbar'", SeekBar.class);
    target.playedDur = Utils.findRequiredViewAsType(source, R.id.played_dur, "field 'playedDur'", TextView.class);
    target.totalDur = Utils.findRequiredViewAsType(source, R.id.total_dur, "field 'totalDur'", TextView.class);
    view = Utils.findRequiredView(source, R.id.loop_play_tv, "field 'loop_play_tv' and method 'onClick'");
    target.loop_play_tv = Utils.castView(view, R.id.loop_play_tv, "field 'loop_play_tv'", TextView.class);
    loopPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // These five views have no activity field. They are bound only for their click handler and are
    // reached later only through the private references.
    view = Utils.findRequiredView(source, R.id.re_edit_tv, "method 'onClick'");
    reEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mp3_download_tv, "method 'onClick'");
    mp3DownloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mp4_download_tv, "method 'onClick'");
    mp4DownloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.link_download_tv, "method 'onClick'");
    linkDownloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_tv, "method 'onClick'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MusicPlayerActivity2 target = this.target;
    // A second unbind fails this check, because the first call set target to null before clearing
    // anything.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackIv = null;
    target.mTitleTv = null;
    target.mRightTv = null;
    target.mAnchorIv = null;
    target.mAnchorNameTv = null;
    target.mLengthTv = null;
    target.mLrcView = null;
    target.mPlayBtn = null;
    target.seekbar = null;
    target.playedDur = null;
    target.totalDur = null;
    target.loop_play_tv = null;

    // Removing the listeners means a later click on these views no longer reaches target.onClick.
    rightTvView.setOnClickListener(null);
    rightTvView = null;
    playBtnView.setOnClickListener(null);
    playBtnView = null;
    loopPlayView.setOnClickListener(null);
    loopPlayView = null;
    reEditView.setOnClickListener(null);
    reEditView = null;
    mp3DownloadView.setOnClickListener(null);
    mp3DownloadView = null;
    mp4DownloadView.setOnClickListener(null);
    mp4DownloadView = null;
    linkDownloadView.setOnClickListener(null);
    linkDownloadView = null;
    shareView.setOnClickListener(null);
    shareView = null;
  }
}
