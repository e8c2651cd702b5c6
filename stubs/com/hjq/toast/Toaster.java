/*
 * Stand-in for Toaster (com.github.getActivity:Toaster), com.hjq.toast.Toaster: shows text through
 * android.widget.Toast, always on the main thread.
 */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public final class Toaster {

    private static Application sApplication;

    private static boolean sDebugMode;

    private Toaster() {
    }

    public static void init(Application application) {
        sApplication = application;
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void show(CharSequence text) {
        if (sApplication == null) {
            throw new IllegalStateException("Toaster has not been initialized");
        }
        if (text == null || text.length() == 0) {
            return;
        }
        if (sDebugMode) {
            Log.d("Toaster", text.toString());
        }
        Runnable show = () -> Toast.makeText(sApplication, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
