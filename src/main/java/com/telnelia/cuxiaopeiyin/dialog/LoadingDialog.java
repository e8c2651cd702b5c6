/*
 * Synthesis progress dialog: a message, a horizontal progress bar with its percentage and an
 * optional button. It is built without a Context and opens on the activity in front when show()
 * runs. The button reports listener.onConfirm(); a cancel by back key or outside tap (when
 * cancelable) reports listener.onCancel(). dismiss() closes it without a callback.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;

/**
 * Settings live in fields so setMessage, setProgress and setCancelable may run before show;
 * updateViews copies them into the views once the Dialog exists.
 */
public class LoadingDialog {
    ConfirmDialog.Listener listener;
    Dialog dialog;
    TextView messageView;
    ProgressBar progressBar;
    TextView percentView;
    TextView buttonView;
    String message;
    String buttonText;
    boolean cancelable = true;
    /**
     * Default maximum, so setProgress(int) reads as a percentage until setProgress(max, progress)
     * changes it.
     */
    int max = 100;
    int progress;

    public LoadingDialog(ConfirmDialog.Listener listener) {
        this.listener = listener;
    }

    /**
     * A null buttonText shows no button.
     */
    public void setMessage(String message, String buttonText) {
        this.message = message;
        this.buttonText = buttonText;
        updateViews();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) dialog.setCancelable(cancelable);
    }

    public void setProgress(int max, int progress) {
        this.max = max;
        this.progress = progress;
        updateViews();
    }

    /**
     * Sets the progress against the current maximum; 0 starts a new run.
     */
    public void setProgress(int progress) {
        setProgress(max, progress);
    }

    public void show() {
        if (dialog == null) {
            // The Dialog is made once on the activity in front at the first show; with none, or
            // one that is finishing, show does nothing and later calls only update the fields.
            Activity activity = MyApplication.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) return;
            dialog = create(activity);
        }
        // Reapplied on every show because setCancelable may have run before the Dialog existed.
        dialog.setCancelable(cancelable);
        updateViews();
        dialog.show();
    }

    public void dismiss() {
        // Closing through dismiss does not trigger the cancel listener, so no onCancel is
        // reported.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private Dialog create(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = DisplayUtils.dp2px(20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setMinimumWidth(DisplayUtils.getScreenSize(activity)[0] * 3 / 4);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DisplayUtils.dp2px(10));
        root.setBackground(background);
        messageView = new TextView(activity);
        messageView.setTextSize(15);
        root.addView(messageView);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        percentView = new TextView(activity);
        root.addView(percentView);
        buttonView = new TextView(activity);
        buttonView.setTextSize(15);
        buttonView.setTextColor(Color.parseColor("#FA4E56"));
        buttonView.setPadding(pad, pad / 2, pad, 0);
        buttonView.setOnClickListener(v -> {
            // The button closes the dialog first, then reports onConfirm.
            dismiss();
            if (listener != null) listener.onConfirm();
        });
        root.addView(buttonView);
        dialog.setContentView(root);
        // Fires for back key or outside tap when cancelable, not for dismiss().
        dialog.setOnCancelListener(d -> {
            if (listener != null) listener.onCancel();
        });
        return dialog;
    }

    private void updateViews() {
        if (dialog == null) return;
        messageView.setText(message);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        // Integer percent: 37 of 200 gives 3700 / 200 = 18%; a max of 0 shows 0% instead of
        // dividing by zero.
        percentView.setText((max > 0 ? progress * 100 / max : 0) + "%");
        buttonView.setText(buttonText);
        // A null buttonText hides the button; any text, even empty, shows it.
        buttonView.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
    }
}
