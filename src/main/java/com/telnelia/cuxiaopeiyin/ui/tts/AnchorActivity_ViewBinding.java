/*
 * Written by hand in the form of ButterKnife's generated bindings, since no annotation processor
 * runs: assigns the anchor screen's search box, label row, anchor grid and status line, and sends
 * the back arrow's click to onViewClicked. A second unbind throws.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class AnchorActivity_ViewBinding implements Unbinder {
  private AnchorActivity target;

  private View viewHeadBackIv;

  public AnchorActivity_ViewBinding(final AnchorActivity target, View source) {
    this.target = target;

    View view;
    target.mInputEt = Utils.findRequiredViewAsType(source, R.id.input_et, "field 'mInputEt'", EditText.class);
    target.mLabelRv = Utils.findRequiredViewAsType(source, R.id.label_rcy, "field 'mLabelRv'", RecyclerView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", GridView.class);
    target.catalogStatus = Utils.findRequiredViewAsType(source, R.id.catalog_status, "field 'catalogStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.head_back_iv, "method 'onViewClicked'");
    viewHeadBackIv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AnchorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInputEt = null;
    target.mLabelRv = null;
    target.mListView = null;
    target.catalogStatus = null;

    viewHeadBackIv.setOnClickListener(null);
    viewHeadBackIv = null;
  }
}
