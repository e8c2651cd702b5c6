package com.telnelia.cuxiaopeiyin.core.presenter;

/**
 * Ties a view's life to a piece of work: attach starts the view's life, cancel ends it, so work
 * that finishes later finds no view.
 */
public class Presenter {
    private Lifecycle view;

    public interface Lifecycle {
        void onCreate();

        void onStarted();

        void onResumed();

        void onViewDestroyed();

        void onDestroyed();
    }

    public void attach(Lifecycle view) {
        this.view = view;
        view.onCreate();
        view.onStarted();
        view.onResumed();
    }

    public void cancel() {
        Lifecycle detached = view;
        view = null;
        if (detached != null) {
            detached.onViewDestroyed();
            detached.onDestroyed();
        }
    }
}
