/*
 * Binds the four child views of a MultiVoiceAdapter row to its ViewHolder and clears them again.
 * The constructor looks up each id in the inflated row through ButterKnife's
 * findRequiredViewAsType, which fails when a view is missing or has another type; unbind nulls the
 * fields.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.GradientView;

public class MultiVoiceAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MultiVoiceAdapter.ViewHolder target;

  public MultiVoiceAdapter$ViewHolder_ViewBinding(MultiVoiceAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mInputTv = Utils.findRequiredViewAsType(source, R.id.m_input_tv, "field 'mInputTv'", EditText.class);
    target.mAnchorTv = Utils.findRequiredViewAsType(source, R.id.m_anchor_tv, "field 'mAnchorTv'", GradientView.class);
    target.mPlayTv = Utils.findRequiredViewAsType(source, R.id.m_play_tv, "field 'mPlayTv'", GradientView.class);
    target.mDelTv = Utils.findRequiredViewAsType(source, R.id.m_del_tv, "field 'mDelTv'", GradientView.class);
  }

  @Override
  public void unbind() {
    MultiVoiceAdapter.ViewHolder target = this.target;
    // Unbinding works only once, because target is set to null straight after this check and a
    // second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInputTv = null;
    target.mAnchorTv = null;
    target.mPlayTv = null;
    target.mDelTv = null;
  }
}
