/*
 * Binds the seven views of an EmotionAdapter.ViewHolder from an inflated row view and clears them
 * again, following ButterKnife's Unbinder contract. The constructor looks up each view id under
 * source and casts it to the field's type. It fails with a message naming the field if a view is
 * missing or has another type. unbind() nulls the same fields and may be called only once.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.ProgressWheel;

public class EmotionAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EmotionAdapter.ViewHolder target;

  /**
   * Every lookup must succeed, or construction throws before the holder is fully bound, so source
   * must be the row inflated from the matching layout.
   */
  public EmotionAdapter$ViewHolder_ViewBinding(EmotionAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mIvEmotionIcon = Utils.findRequiredViewAsType(source, R.id.iv_emotion_icon, "field 'mIvEmotionIcon'", ImageView.class);
    target.mEmotionTv = Utils.findRequiredViewAsType(source, R.id.m_emotion_tv, "field 'mEmotionTv'", TextView.class);
    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progressWheel'", ProgressWheel.class);
    target.mPlayIv = Utils.findRequiredViewAsType(source, R.id.m_play_iv, "field 'mPlayIv'", ImageView.class);
    target.mPlayRl = Utils.findRequiredViewAsType(source, R.id.m_play_rl, "field 'mPlayRl'", RelativeLayout.class);
    target.mMakeTv = Utils.findRequiredViewAsType(source, R.id.m_make_tv, "field 'mMakeTv'", TextView.class);
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    EmotionAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind() hit the check above and throw instead of
    // running twice.
    this.target = null;

    target.mIvEmotionIcon = null;
    target.mEmotionTv = null;
    target.progressWheel = null;
    target.mPlayIv = null;
    target.mPlayRl = null;
    target.mMakeTv = null;
    target.mRootLl = null;
  }
}
