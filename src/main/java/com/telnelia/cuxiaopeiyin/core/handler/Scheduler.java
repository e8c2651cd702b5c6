package com.telnelia.cuxiaopeiyin.core.handler;

/**
 * Something that runs delayed work on the main thread, tied to its own life: SchedulerHelper
 * keeps its pending work apart from everyone else's.
 */
public interface Scheduler {
    boolean postAtTime(Runnable r, long uptimeMillis);

    boolean postDelayed(Runnable r, long timeInMillis);
}
