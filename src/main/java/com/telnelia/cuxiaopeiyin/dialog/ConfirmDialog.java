/*
 * The app's confirm, tip and name-editing dialogs. An instance shows an optional title, a message,
 * an optional text field and a positive and a negative button; either button closes the dialog
 * before its handler and the Listener run. The static show* methods build the common forms: tips
 * with one button (AlertDialog), two-button confirms, three-way choices, and editors that ask for
 * a work or file name. Builder shows a dialog from a layout resource instead.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.data.MusicLoader;

/**
 * Holds the views made by buildContent and the handlers the buttons read at click time, so
 * setListener or setPositiveButton still take effect after show(); on a Builder dialog (custom)
 * every view field stays null.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Two-button result. onCancel has an empty default, so callers that only confirm override
     * onConfirm alone.
     */
    public interface Listener {
        void onConfirm();

        default void onCancel() {
        }
    }

    /**
     * Result of a name editor that stores the name: onError gets the reason the name was refused.
     */
    public interface SaveCallback {
        void onConfirm();

        default void onError(String message) {
            // Overriding onError replaces this toast; showEditDialog and showSave call it with
            // their empty-name message and return before touching the record.
            ToastUtils.show(message);
        }
    }

    /**
     * showTitleEditor calls onCancel both for the cancel button and for a confirm with an empty or
     * blank name.
     */
    public interface TitleListener {
        default void onCancel() {
        }

        void onTitleChanged(String title);
    }

    /**
     * Export rename: onFileNameEntered gets the new name, then onExportConfirmed starts the export.
     */
    public interface RenameListener extends Tracking.Target {
        void onFileNameEntered(String fileName);

        void onExportConfirmed();
    }

    /**
     * Receives the trimmed text from showEditor; the music-import editor passes it on only when it
     * is not empty.
     */
    public interface OnConfirmListener {
        void onConfirm(String name);
    }

    /**
     * showChoice maps each method to one AlertDialog button, and the AlertDialog closes itself
     * when any of them is pressed.
     */
    public interface ChoiceListener {
        void onPositive();

        void onNeutral();

        void onNegative();
    }

    public interface OptionListener {
        void onOptionChosen(int index);
    }

    /**
     * Used by Builder; the dialog is passed along so a handler can dismiss it or look up other
     * views.
     */
    public interface OnClickListener {
        void onClick(ConfirmDialog dialog, View view);
    }

    TextView titleView;
    TextView messageView;
    /**
     * Hidden by buildContent; only showEditor makes it visible and reads it.
     */
    EditText inputView;
    TextView negativeView;
    TextView positiveView;
    /**
     * Set by setPositiveButton and run before listener.onConfirm when the positive button is
     * pressed.
     */
    View.OnClickListener positiveClick;
    View.OnClickListener negativeClick;
    Listener listener;

    public ConfirmDialog(Context context) {
        this(context, false);
    }

    /**
     * Chains to the non-custom constructor, so the views exist before setTitle and setMessage use
     * them; an empty or null title or message hides that view.
     */
    public ConfirmDialog(Context context, String title, String message, String positive, String negative) {
        this(context);
        setTitle(title);
        setMessage(message);
        positiveView.setText(positive);
        negativeView.setText(negative);
    }

    /**
     * A custom dialog (Builder) gets no content here; its layout is set by the builder.
     */
    ConfirmDialog(Context context, boolean custom) {
        super(context);
        // The no-title feature has to be requested before any content is set, and the transparent
        // window lets the rounded white background from buildContent be the visible shape.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!custom) {
            setContentView(buildContent(context));
        }
    }

    private View buildContent(Context context) {
        int pad = DisplayUtils.dp2px(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding is half the rest because the buttons add their own 12 dp padding.
        root.setPadding(pad, pad, pad, pad / 2);
        // Minimum width is three quarters of getScreenSize(context)[0]; for example 1080 gives
        // 810.
        root.setMinimumWidth(DisplayUtils.getScreenSize(context)[0] * 3 / 4);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DisplayUtils.dp2px(10));
        root.setBackground(background);

        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        // Starts hidden; setTitle shows it only for non-empty text.
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextSize(15);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(messageView);

        inputView = new EditText(context);
        inputView.setSingleLine(true);
        inputView.setVisibility(View.GONE);
        root.addView(inputView);

        LinearLayout buttons = new LinearLayout(context);
        // Negative is added before positive, so positive sits at the right end of a right-aligned
        // row.
        buttons.setGravity(Gravity.END);
        negativeView = button(context, "取消");
        positiveView = button(context, "确定");
        buttons.addView(negativeView);
        buttons.addView(positiveView);
        root.addView(buttons);

        negativeView.setOnClickListener(v -> {
            // Dismiss comes first, so the dialog is already closing when negativeClick and
            // onCancel run; a back-key cancel does not pass through here and reports neither.
            dismiss();
            if (negativeClick != null) negativeClick.onClick(v);
            if (listener != null) listener.onCancel();
        });
        positiveView.setOnClickListener(v -> {
            // Order is dismiss, then positiveClick, then listener.onConfirm; editors that refuse a
            // name cannot keep the dialog open.
            dismiss();
            if (positiveClick != null) positiveClick.onClick(v);
            if (listener != null) listener.onConfirm();
        });
        return root;
    }

    private static TextView button(Context context, String text) {
        TextView view = new TextView(context);
        // These default labels are replaced by the five-argument constructor and the setters.
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(Color.parseColor("#FA4E56"));
        int pad = DisplayUtils.dp2px(12);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // titleView is null on a Builder dialog, so only the window title is set there.
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        // Relies on messageView from buildContent, so it is only valid on dialogs built without
        // the custom flag.
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * textColor and backgroundRes of 0 keep the default look.
     */
    public void setPositiveButton(String text, int textColor, int backgroundRes, View.OnClickListener listener) {
        positiveView.setText(text);
        // A value of 0 for either keeps the built-in red text or the default background.
        if (textColor != 0) positiveView.setTextColor(textColor);
        if (backgroundRes != 0) positiveView.setBackgroundResource(backgroundRes);
        positiveClick = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeView.setText(text);
        negativeClick = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ---- tips (one button) ----

    public static AlertDialog show(Context context, String message) {
        // Passes a null title, so the AlertDialog shows only the message and an OK button.
        return showMessage(context, null, message);
    }

    public static AlertDialog showMessage(Context context, String message) {
        return show(context, message);
    }

    public static AlertDialog showText(Context context, String message) {
        return show(context, message);
    }

    public static AlertDialog showMessage(Context context, String title, String message) {
        // The OK button has no listener; AlertDialog closes itself when it is pressed.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    // ---- confirms (two buttons) ----

    public static ConfirmDialog show(Context context, Listener listener, String message) {
        // Message-only confirm with the default labels "确定" and "取消".
        return showConfirm(context, null, message, "确定", "取消", listener);
    }

    public static ConfirmDialog showDialog(Context context, Listener listener, String message) {
        return show(context, listener, message);
    }

    public static ConfirmDialog showConfirm(Context context, Listener listener, String title, String message) {
        return showConfirm(context, title, message, "确定", "取消", listener);
    }

    public static ConfirmDialog show(Context context, String title, String message, String positive, String negative, Listener listener) {
        return showConfirm(context, title, message, positive, negative, listener);
    }

    public static ConfirmDialog showConfirm(Context context, String title, String message, String positive, String negative, Listener listener) {
        // The listener is set before show() so a click can never run without it.
        ConfirmDialog dialog = new ConfirmDialog(context, title, message, positive, negative);
        dialog.setListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * The left button reports position 0 and the right button position 1.
     */
    public static ConfirmDialog showConfirm(Context context, String message, String left, String right, OnItemClickListener listener) {
        // right goes to the positive view, which sits at the right, and left to the negative view,
        // so the labels match their placement; confirm reports 1, cancel reports 0, and a back-key
        // cancel reports nothing.
        return showConfirm(context, null, message, right, left, new Listener() {
            @Override
            public void onConfirm() {
                listener.onItemClick(1);
            }

            @Override
            public void onCancel() {
                listener.onItemClick(0);
            }
        });
    }

    public static AlertDialog showChoice(Context context, String message, String positive, String neutral, String negative, ChoiceListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, (d, which) -> listener.onPositive())
                .setNeutralButton(neutral, (d, which) -> listener.onNeutral())
                .setNegativeButton(negative, (d, which) -> listener.onNegative())
                .show();
    }

    // ---- name editors ----

    /**
     * Shows an editor holding text; onName gets the trimmed entry when the user confirms.
     */
    private static ConfirmDialog showEditor(Context context, String title, String text, OnConfirmListener onName, Runnable onCancel) {
        // The message is null, so the message view is hidden and the text field takes its place.
        ConfirmDialog dialog = new ConfirmDialog(context, title, null, "确定", "取消");
        dialog.inputView.setVisibility(View.VISIBLE);
        dialog.inputView.setText(text);
        // Puts the cursor after the last character, e.g. at 3 for a three-character title.
        dialog.inputView.setSelection(dialog.inputView.getText().length());
        dialog.setListener(new Listener() {
            @Override
            public void onConfirm() {
                // Trimming turns a blank entry such as "   " into "", which every editor below
                // refuses.
                onName.onConfirm(dialog.inputView.getText().toString().trim());
            }

            @Override
            public void onCancel() {
                // onCancel may be null; only the title editor passes one.
                if (onCancel != null) onCancel.run();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Renames a saved work and stores it again.
     */
    public static ConfirmDialog showEditDialog(Context context, WorkRecord record, SaveCallback callback) {
        // The button dismisses before this runs, so a refused name closes the editor and the
        // record keeps its old title.
        return showEditor(context, "修改作品名称", record.title, name -> {
            if (TextUtils.isEmpty(name)) {
                callback.onError("作品名称不能为空");
                return;
            }
            // The title changes in memory first and is then stored through WorkRepository.update
            // before the callback runs.
            record.title = name;
            WorkRepository.getInstance(context).update(record);
            callback.onConfirm();
        }, null);
    }

    /**
     * Names a new work; the caller stores it in onConfirm.
     */
    public static ConfirmDialog showSave(Context context, WorkRecord record, SaveCallback callback) {
        return showEditor(context, "保存作品", record.title, name -> {
            if (TextUtils.isEmpty(name)) {
                callback.onError("作品名称不能为空");
                return;
            }
            // Only the in-memory title changes; nothing is stored here.
            record.title = name;
            callback.onConfirm();
        }, null);
    }

    public static ConfirmDialog showTitleEditor(Context context, WorkRecord record, TitleListener listener) {
        return showEditor(context, "修改标题", record.title, name -> {
            if (TextUtils.isEmpty(name)) {
                listener.onCancel();
                return;
            }
            record.title = name;
            // The record's title is already updated when onTitleChanged gets the same name.
            listener.onTitleChanged(name);
        }, listener::onCancel);
    }

    /**
     * Asks for the export file name; the work's fileName becomes name + ".mp3".
     */
    public static ConfirmDialog showRename(Context context, WorkRecord record, RenameListener listener) {
        // Starts from the work's title but leaves the title unchanged; only fileName is changed.
        return showEditor(context, "重命名", record.title, name -> {
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(context, "文件名不能为空");
                return;
            }
            listener.onFileNameEntered(name);
            // Set after onFileNameEntered and before onExportConfirmed, so the export sees the new
            // name; "录音" becomes "录音.mp3".
            record.fileName = name + ".mp3";
            listener.onExportConfirmed();
        }, null);
    }

    /**
     * Asks for the name under which a local music file is imported.
     */
    public static ConfirmDialog show(Context context, MusicLoader.Track track, OnConfirmListener listener) {
        // An empty name only shows a toast; the listener is not called.
        return showEditor(context, "导入音乐", track.title, name -> {
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(context, "音乐名称不能为空");
                return;
            }
            listener.onConfirm(name);
        }, null);
    }

    /**
     * Shows a dialog built from a layout resource. Click listeners may be set before or after the
     * dialog is created; findViewById and setText create it.
     */
    public static class Builder<B extends Builder<?>> {
        /**
         * B is the concrete builder type, so setters inherited by subclasses such as
         * EmotionDialog.Builder keep returning that subclass for chaining.
         */
        protected final Context context;
        ConfirmDialog dialog;
        int layoutId;
        /**
         * 0 leaves the width to the gravity rule in create.
         */
        int widthPercent;
        int gravity = Gravity.CENTER;
        int animStyle;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        /**
         * Keyed by view id; a second listener for the same id replaces the first.
         */
        final SparseArray<OnClickListener> clickListeners = new SparseArray<>();

        public Builder(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setContentView(int layoutId) {
            this.layoutId = layoutId;
            return self();
        }

        /**
         * Width as a percentage of the screen width.
         */
        public B setWidth(int percent) {
            this.widthPercent = percent;
            return self();
        }

        public B setGravity(int gravity) {
            this.gravity = gravity;
            return self();
        }

        public B setAnimStyle(int animStyle) {
            this.animStyle = animStyle;
            return self();
        }

        public B setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return self();
        }

        public B setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return self();
        }

        public B setOnClickListener(int id, OnClickListener listener) {
            clickListeners.put(id, listener);
            // Before create the listener is only stored and bound in create; afterwards it is
            // bound at once as well.
            if (dialog != null) bindClick(id, listener);
            return self();
        }

        public B setText(int id, CharSequence text) {
            ((TextView) findViewById(id)).setText(text);
            return self();
        }

        public <V extends View> V findViewById(int id) {
            return create().findViewById(id);
        }

        /**
         * Subclasses override this to supply their own dialog type; the custom flag keeps the
         * built-in content out so the layout resource can be set.
         */
        protected ConfirmDialog createDialog(Context context) {
            return new ConfirmDialog(context, true);
        }

        public ConfirmDialog create() {
            // The dialog is built once and cached, so later show() calls reuse it with its state.
            if (dialog == null) {
                dialog = createDialog(context);
                dialog.setContentView(layoutId);
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                Window window = dialog.getWindow();
                window.setGravity(gravity);
                if (animStyle != 0) window.setWindowAnimations(animStyle);
                // A percent wins: 90 on a width of 1080 gives 972; otherwise bottom gravity fills
                // the width and any other gravity wraps the content.
                int width = widthPercent > 0 ? DisplayUtils.getScreenSize(context)[0] * widthPercent / 100
                        : gravity == Gravity.BOTTOM ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                // The window size is set after the content, and listeners collected so far are
                // bound to views of the new layout.
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < clickListeners.size(); i++) {
                    bindClick(clickListeners.keyAt(i), clickListeners.valueAt(i));
                }
            }
            return dialog;
        }

        private void bindClick(int id, OnClickListener listener) {
            View view = dialog.findViewById(id);
            // An id not found in the layout is skipped without error.
            if (view != null) view.setOnClickListener(v -> listener.onClick(dialog, v));
        }

        public void show() {
            create().show();
        }

        public void dismiss() {
            // Does nothing before create; the dialog stays cached, so show() reopens the same one.
            if (dialog != null) dialog.dismiss();
        }
    }
}
