/*
 * Stand-in for Toaster (com.github.getActivity:Toaster), com.hjq.toast.Toaster: the app only
 * initialises it.
 */
package com.hjq.toast;

import android.app.Application;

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
}
