package com.telnelia.cuxiaopeiyin.api.callback;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

/**
 * Result of an asynchronous request. onSuccess gets the reply text; a failure comes as a message,
 * or as a code and a message. A caller that does not handle a failure gets the default: the
 * two-argument form passes the message on to the one-argument form, which shows it as a toast.
 */
public interface ResultCallback {
    void onSuccess(String result);

    default void onFailed(String msg) {
        // An empty message has nothing to tell the user.
        if (msg != null && !msg.isEmpty()) {
            ToastUtils.show(msg);
        }
    }

    default void onFailed(String code, String msg) {
        onFailed(msg);
    }
}
