/*
 * A full-width popup that shows the given label strings in a four-column grid and reports which
 * one the user taps. The caller must run showLabels first, since it creates the adapter and
 * installs the click handler that later calls setSelectedPosition and the listener depend on. A
 * tap marks that label as selected, redraws the grid, passes the tapped index to the listener and
 * closes the popup.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.GridSpacingItemDecoration;
import com.telnelia.cuxiaopeiyin.ui.adapter.LabelAdapter;

public class LabelSelectPopup extends PopupWindow {
    Context context;

    /**
     * Receives the tapped index; it must be set before the user can tap a label, because the click
     * handler calls it without a null check.
     */
    OnLabelSelectListener listener;

    public LabelSelectPopup(Context context) {
        super(context);
        this.context = context;
        View mView = View.inflate(context, R.layout.dialog_example_label, null);
        recyclerView = mView.findViewById(R.id.m_label_gv);
        setContentView(mView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable, together with a background drawable, lets the popup take touches and close on
        // an outside tap.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.transparent)));
    }

    RecyclerView recyclerView;
    LabelAdapter adapter;

    /**
     * Builds a new adapter on each call, so any earlier selection is dropped; only split feeds the
     * grid.
     */
    public void showLabels(String labels, String[] split) {
        adapter = new LabelAdapter(context);
        adapter.setLabels(split);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The decoration is added only once, because RecyclerView stacks item decorations and
        // repeated calls would otherwise add the 20dp spacing again.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(4, DisplayUtils.dp2px(20.0F), false));
        }
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Records the selection before notifying the listener, so the grid shows it if the
                // popup is reopened without calling showLabels again.
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();
                listener.onLabelSelected(position);
                LabelSelectPopup.this.dismiss();
            }
        });
    }

    public void setListener(OnLabelSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Requires that showLabels has already run, since adapter is null until then.
     */
    public void setSelectedPosition(int selectedPosition) {
        adapter.selectedPosition = selectedPosition;
        adapter.notifyDataSetChanged();
    }

    public interface OnLabelSelectListener {
        void onLabelSelected(int position);
    }
}
