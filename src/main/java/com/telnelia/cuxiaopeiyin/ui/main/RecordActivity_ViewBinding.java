/*
 * Written by hand in the form of ButterKnife's generated bindings, since no annotation processor
 * runs: assigns the recorder's timer, record button, title, play row, discard and save icons,
 * waveform, root, play label and tip row, and sends clicks on the play row, discard, save, record
 * and back to onViewClicked. A second unbind throws.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.WaveView;

public class RecordActivity_ViewBinding implements Unbinder {
  private RecordActivity target;

  /**
   * Each of these five fields holds a clicked view only so that unbind can remove its listener
   * later.
   */
  private View viewBotLayout;

  private View viewNo;

  private View viewYes;

  private View viewRecordBtn;

  private View viewMBackIv;

  /**
   * Each view is looked up under source by its id, and Utils throws with the quoted description if
   * the id is absent or the view has another type, so the layout must hold every id used here.
   * Clickable views are fetched once as plain View, then cast for the field, so the same object
   * gets both the field and the listener.
   */
  public RecordActivity_ViewBinding(final RecordActivity target, View source) {
    this.target = target;

    View view;
    target.chronometer = Utils.findRequiredViewAsType(source, R.id.chronometer, "field 'chronometer'", Chronometer.class);
    view = Utils.findRequiredView(source, R.id.record_btn, "field 'recordBtn' and method 'onViewClicked'");
    target.recordBtn = Utils.castView(view, R.id.record_btn, "field 'recordBtn'", ImageView.class);
    viewRecordBtn = view;
    // The listener is DebouncingOnClickListener rather than a plain OnClickListener, so rapid
    // repeat taps are held back before onViewClicked sees them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All five listeners pass the clicked view itself, so onViewClicked has to tell them apart
        // by view id.
        target.onViewClicked(p0);
      }
    });
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'mTitleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bot_layout, "field 'playLayout' and method 'onViewClicked'");
    target.playLayout = Utils.castView(view, R.id.bot_layout, "field 'playLayout'", LinearLayout.class);
    viewBotLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.no, "field 'noImg' and method 'onViewClicked'");
    target.noImg = Utils.castView(view, R.id.no, "field 'noImg'", ImageView.class);
    viewNo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.yes, "field 'yesImg' and method 'onViewClicked'");
    target.yesImg = Utils.castView(view, R.id.yes, "field 'yesImg'", ImageView.class);
    viewYes = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.waveView = Utils.findRequiredViewAsType(source, R.id.wave_view, "field 'waveView'", WaveView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mPlayBtn = Utils.findRequiredViewAsType(source, R.id.m_play_btn, "field 'mPlayBtn'", TextView.class);
    target.mTipLl = Utils.findRequiredViewAsType(source, R.id.m_tip_ll, "field 'mTipLl'", LinearLayout.class);
    // The back arrow fills no activity field; the only reference to it is viewMBackIv, kept for
    // unbind.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    viewMBackIv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target is copied to a local and the field is cleared at once, so a second call finds null
    // and throws, while this call still clears the activity's fields through the local.
    RecordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind these activity fields are null, so any later use of them from the activity
    // throws NullPointerException.
    target.chronometer = null;
    target.recordBtn = null;
    target.mTitleTv = null;
    target.playLayout = null;
    target.noImg = null;
    target.yesImg = null;
    target.waveView = null;
    target.mRootLl = null;
    target.mPlayBtn = null;
    target.mTipLl = null;

    // Each anonymous listener captures target, so the listeners are removed to keep the views from
    // holding on to the activity after unbind.
    viewBotLayout.setOnClickListener(null);
    viewBotLayout = null;
    viewNo.setOnClickListener(null);
    viewNo = null;
    viewYes.setOnClickListener(null);
    viewYes = null;
    viewRecordBtn.setOnClickListener(null);
    viewRecordBtn = null;
    viewMBackIv.setOnClickListener(null);
    viewMBackIv = null;
  }
}
