/*
 * Fills the eight view fields of PersonalAdapter.ViewHolder from a row view and clears them in
 * unbind. Every lookup is required, so a layout that lacks one of these ids, or holds a different
 * view type, fails when the holder is bound rather than later. The binding keeps the holder only
 * until unbind, which throws if called twice.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class PersonalAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PersonalAdapter.ViewHolder target;

  public PersonalAdapter$ViewHolder_ViewBinding(PersonalAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.m_name_tv, "field 'mNameTv'", TextView.class);
    target.mArrowIv = Utils.findRequiredViewAsType(source, R.id.m_arrow_iv, "field 'mArrowIv'", ImageView.class);
    target.mInfoLl = Utils.findRequiredViewAsType(source, R.id.m_info_ll, "field 'mInfoLl'", LinearLayout.class);
    // The field named layout is matched to the id R.id.layout by the same exact-id rule as the
    // others.
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
    target.mObjectiveTv = Utils.findRequiredViewAsType(source, R.id.m_objective_tv, "field 'mObjectiveTv'", TextView.class);
    target.mSceneTv = Utils.findRequiredViewAsType(source, R.id.m_scene_tv, "field 'mSceneTv'", TextView.class);
    target.mCollectNumTv = Utils.findRequiredViewAsType(source, R.id.m_collect_num_tv, "field 'mCollectNumTv'", TextView.class);
    target.mLookTv = Utils.findRequiredViewAsType(source, R.id.m_look_tv, "field 'mLookTv'", TextView.class);
  }

  @Override
  public void unbind() {
    PersonalAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes the null check above reject any repeated call.
    this.target = null;

    // Nulling each field leaves the holder with no reference to the row's views.
    target.mNameTv = null;
    target.mArrowIv = null;
    target.mInfoLl = null;
    target.layout = null;
    target.mObjectiveTv = null;
    target.mSceneTv = null;
    target.mCollectNumTv = null;
    target.mLookTv = null;
  }
}
