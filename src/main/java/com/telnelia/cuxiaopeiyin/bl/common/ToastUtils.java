/*
 * Shows toasts from any thread: the three show overloads end in one that drops null or empty text,
 * switches to the application context, and shows the toast directly on the main thread or posts it
 * there otherwise.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.MyApplication;

/**
 * Short toasts from any thread: the toast is posted to the main looper. Empty texts are not shown.
 */
public class ToastUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(CharSequence message) {
        show(MyApplication.getContext(), message);
    }

    public static void show(Context context, CharSequence message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence message, int duration) {
        if (context == null || message == null || message.length() == 0) {
            return;
        }
        // The application context keeps the toast from holding on to an Activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show();
        } else {
            // A toast must be made on a looper thread, so off-main calls post to the main-looper
            // handler.
            mainHandler.post(() -> Toast.makeText(appContext, message, duration).show());
        }
    }
}
