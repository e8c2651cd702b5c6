/*
 * Tracking entry points whose bodies are empty, so calls to them record nothing.
 */
package com.telnelia.cuxiaopeiyin.dialog;

public final class AnalyticsHelper {

    // No-op.
    public static void trackEvent(
            Tracking.Target target,
            String eventType
    ) {

    }

    // No-op.
    public static void trackView(Tracking.Target target) {
    }
}
