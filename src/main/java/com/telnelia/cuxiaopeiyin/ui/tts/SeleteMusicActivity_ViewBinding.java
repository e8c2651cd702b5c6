/*
 * Written by hand in the form of ButterKnife's generated bindings, since no annotation processor
 * runs: assigns the music picker's tabs, root and pager, and sends five clicks (back, right icon,
 * online tab, local tab, no music) to onViewClicked. A second unbind throws.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

/**
 * target is the activity while bound and null once unbind has run, which is how a repeated unbind
 * is detected.
 */
public class SeleteMusicActivity_ViewBinding implements Unbinder {
  private SeleteMusicActivity target;

  /**
   * These five fields exist only so that unbind can remove each click listener again.
   */
  private View viewMBackIv;

  private View viewMRightIv;

  private View viewMOnlineTv;

  private View viewMNativeTv;

  private View viewNoMusic;

  /**
   * A missing id or a view of another type makes Utils throw, using the quoted description to name
   * the field. The lookup order here matters only for which failure is reported first.
   */
  public SeleteMusicActivity_ViewBinding(final SeleteMusicActivity target, View source) {
    this.target = target;

    View view;
    // Each tab is looked up once as a View, then cast for the activity field, so the same object
    // gets both the field and the listener.
    view = Utils.findRequiredView(source, R.id.m_native_tv, "field 'mNativeTv' and method 'onViewClicked'");
    target.mNativeTv = Utils.castView(view, R.id.m_native_tv, "field 'mNativeTv'", TextView.class);
    viewMNativeTv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every listener passes the clicked view, so onViewClicked picks the action by its id.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_online_tv, "field 'mOnlineTv' and method 'onViewClicked'");
    target.mOnlineTv = Utils.castView(view, R.id.m_online_tv, "field 'mOnlineTv'", TextView.class);
    viewMOnlineTv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mRootLl = Utils.findRequiredViewAsType(source, R.id.m_root_ll, "field 'mRootLl'", LinearLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.m_view_pager, "field 'mViewPager'", ViewPager.class);
    // The back arrow, the right icon and the no-music view fill no activity field; their listeners
    // are the only link kept to them.
    view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onViewClicked'");
    viewMBackIv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.m_right_iv, "method 'onViewClicked'");
    viewMRightIv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.no_music, "method 'onViewClicked'");
    viewNoMusic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // The target field is cleared before any work is done, so a second call throws, while the
    // local copy still clears the activity's fields.
    SeleteMusicActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNativeTv = null;
    target.mOnlineTv = null;
    target.mRootLl = null;
    target.mViewPager = null;

    // Removing listeners breaks the reference each listener holds to the activity, so the views no
    // longer keep it alive after unbind.
    viewMBackIv.setOnClickListener(null);
    viewMBackIv = null;
    viewMRightIv.setOnClickListener(null);
    viewMRightIv = null;
    viewMOnlineTv.setOnClickListener(null);
    viewMOnlineTv = null;
    viewMNativeTv.setOnClickListener(null);
    viewMNativeTv = null;
    viewNoMusic.setOnClickListener(null);
    viewNoMusic = null;
  }
}
