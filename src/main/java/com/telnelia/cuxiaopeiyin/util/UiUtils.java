package com.telnelia.cuxiaopeiyin.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telnelia.cuxiaopeiyin.MyApplication;

/**
 * Small view helpers: the clipboard, and icons beside a text.
 */
public class UiUtils {

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        }
    }

    /**
     * Puts the icon, width by height pixels, left of the text.
     */
    public static void setDrawable(Context context, TextView view, int resId, int width, int height) {
        view.setCompoundDrawables(icon(context, resId, width, height), null, null, null);
    }

    /**
     * Puts the icon, width by height pixels, right of the text.
     */
    public static void setDrawableEnd(Context context, TextView view, int resId, int width, int height) {
        view.setCompoundDrawables(null, null, icon(context, resId, width, height), null);
    }

    private static Drawable icon(Context context, int resId, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
        }
        return drawable;
    }
}
