/*
 * Drop-down list of play modes: 0 single, 1 in order, 2 loop. The current mode is highlighted; a
 * tap reports the mode's position and closes the popup.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;

public class LoopModePopup extends PopupWindow {
    /**
     * The array order is the mode number: an entry's index is both the position reported on a tap
     * and the value setMode compares against.
     */
    static final String[] MODES = {"单次播放", "顺序播放", "循环播放"};

    final TextView[] items = new TextView[MODES.length];
    OnItemClickListener listener;
    int type;

    public LoopModePopup(Context context, int type) {
        super(context);
        this.type = type;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = DisplayUtils.dp2px(10);
        for (int i = 0; i < MODES.length; i++) {
            // The index is copied into a final local so each click lambda captures its own
            // position; the changing loop variable i cannot be captured.
            final int position = i;
            items[i] = new TextView(context);
            items[i].setText(MODES[i]);
            items[i].setGravity(Gravity.CENTER);
            // Horizontal padding is twice the vertical, so with dp2px(10) giving p pixels each row
            // has 2p left and right and p top and bottom.
            items[i].setPadding(pad * 2, pad, pad * 2, pad);
            items[i].setOnClickListener(v -> {
                // The popup closes before the callback runs. The listener field is read at tap
                // time, so a listener set after construction still receives the tap.
                dismiss();
                if (listener != null) listener.onItemClick(position);
            });
            root.addView(items[i]);
        }
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with a background lets an outside tap close it.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * This only recolours the rows, and no row is highlighted until it is called. A mode outside 0
     * to 2 leaves every row dark gray; it neither changes type nor notifies the listener.
     */
    public void setMode(int mode) {
        for (int i = 0; i < items.length; i++) {
            items[i].setTextColor(i == mode ? Color.parseColor("#FA4E56") : Color.DKGRAY);
        }
    }

    public void setOnModeSelectListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
