/*
 * Bottom dialog listing an anchor's emotion styles, built from a layout by its Builder. The
 * ConfirmListener runs whenever the dialog goes away, so the caller can stop sample playback.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

public class EmotionDialog extends ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm(EmotionDialog dialog);
    }

    ConfirmListener confirmListener;

    EmotionDialog(Context context) {
        super(context, true);
        setOnDismissListener(d -> {
            if (confirmListener != null) confirmListener.onConfirm(this);
        });
    }

    public static class Builder<B extends Builder<?>> extends ConfirmDialog.Builder<B> {
        ConfirmListener confirmListener;

        public Builder(Context context) {
            super(context);
        }

        @SuppressWarnings("unchecked")
        public B setOnConfirmListener(ConfirmListener listener) {
            confirmListener = listener;
            if (dialog != null) ((EmotionDialog) dialog).confirmListener = listener;
            return (B) this;
        }

        @Override
        protected ConfirmDialog createDialog(Context context) {
            EmotionDialog dialog = new EmotionDialog(context);
            dialog.confirmListener = confirmListener;
            return dialog;
        }
    }
}
