package com.telnelia.cuxiaopeiyin;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that was resumed last, without keeping it alive.
 */
public class ActivityTracker {
    private static final ActivityTracker tracker = new ActivityTracker();

    private WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityTracker get() {
        return tracker;
    }

    public void onResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /**
     * Null before any activity has resumed, or once the last one is gone.
     */
    public Activity getCurrentActivity() {
        return current.get();
    }
}
