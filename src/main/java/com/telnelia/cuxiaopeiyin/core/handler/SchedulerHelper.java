package com.telnelia.cuxiaopeiyin.core.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Posts a scheduler's work to the main thread with the scheduler as token, so register (at each
 * new start) drops what an earlier start left pending.
 */
public class SchedulerHelper {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void register(Scheduler scheduler) {
        handler.removeCallbacksAndMessages(scheduler);
    }

    public static boolean postAtTime(Scheduler scheduler, Runnable r, long uptimeMillis) {
        return handler.postAtTime(r, scheduler, uptimeMillis);
    }

    public static boolean postDelayed(Scheduler scheduler, Runnable r, long timeInMillis) {
        return postAtTime(scheduler, r, SystemClock.uptimeMillis() + timeInMillis);
    }
}
