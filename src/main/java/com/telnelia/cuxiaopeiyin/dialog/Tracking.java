/*
 * Types that AnalyticsHelper tracks. A Target is any screen or dialog callback that reports events
 * through AnalyticsHelper.trackEvent/trackView.
 */
package com.telnelia.cuxiaopeiyin.dialog;

public interface Tracking {

    interface Target {
    }
}
