/*
 * Plain waiting dialog: a spinner and a message. The back key closes it only when no
 * CancelListener is set or the listener's onCancelRequest returns true.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;

/**
 * Being a Dialog, it can be shown and closed directly; showLoading and hideLoading only wrap show
 * and dismiss.
 */
public class LoadingDialog2 extends Dialog {

    public interface CancelListener {
        /**
         * Returns true to let the back key close the dialog.
         */
        boolean onCancelRequest();
    }

    TextView messageView;
    CancelListener cancelListener;

    public LoadingDialog2(Context context) {
        this(context, "加载中...");
    }

    public LoadingDialog2(Context context, String message) {
        super(context);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = DisplayUtils.dp2px(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DisplayUtils.dp2px(10));
        root.setBackground(background);
        root.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(0, pad / 2, 0, 0);
        root.addView(messageView);
        setContentView(root);
        // Runs after messageView is created and added, since setMessage writes to it.
        setMessage(message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void showLoading() {
        show();
    }

    public void hideLoading() {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        // Returning false keeps the dialog open on the back key; only the back key comes through
        // here, not other ways of cancelling.
        if (cancelListener == null || cancelListener.onCancelRequest()) {
            super.onBackPressed();
        }
    }
}
