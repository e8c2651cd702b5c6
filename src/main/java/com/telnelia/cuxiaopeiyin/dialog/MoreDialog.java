/*
 * Bottom action sheet for one saved work: rename (note), edit, share and delete. Each action
 * closes the sheet and reports the position given by setPosition.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;

public class MoreDialog extends Dialog {

    public interface OnMoreActionListener {
        void onNote(int position);

        void onDelete(int position);

        void onEdit(int position);

        void onShare(int position);
    }

    /**
     * This is passed back to whichever callback fires. It stays 0 until setPosition is called, so
     * set it before each show.
     */
    int position;
    OnMoreActionListener listener;

    public MoreDialog(Context context) {
        super(context);
        // This has to come before setContentView, because Android refuses window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(item(context, "重命名", 0));
        root.addView(item(context, "编辑", 1));
        root.addView(item(context, "分享", 2));
        root.addView(item(context, "删除", 3));
        // The action -1 matches no case in the switch, so Cancel only dismisses.
        root.addView(item(context, "取消", -1));
        setContentView(root);
        // Bottom gravity plus full width and wrapped height make the dialog a sheet along the
        // screen's bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one row; action selects which listener method the row calls, with 0 to 3 mapping to
     * note, edit, share and delete.
     */
    private TextView item(Context context, String text, int action) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        int pad = DisplayUtils.dp2px(14);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(v -> {
            // The sheet is dismissed first, so a row tap closes it even when no listener is set.
            dismiss();
            if (listener == null) return;
            switch (action) {
                case 0:
                    // The position is read when the row is tapped, so it is the latest value
                    // passed to setPosition.
                    listener.onNote(position);
                    break;
                case 1:
                    listener.onEdit(position);
                    break;
                case 2:
                    listener.onShare(position);
                    break;
                case 3:
                    listener.onDelete(position);
                    break;
            }
        });
        return view;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setListener(OnMoreActionListener listener) {
        this.listener = listener;
    }
}
