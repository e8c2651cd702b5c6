/*
 * Forwards ResultCallback outcomes to the invite activity. A success goes to handleSuccess
 * together with the presenter held from construction, and both kinds of failure are passed, along
 * with this adapter, to ErrorDialogs.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import com.telnelia.cuxiaopeiyin.member.auth.AuthPresenter;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

public final class InviteCallbackAdapter implements ResultCallback {
    public final InviteToEarnCashActivity activity;
    public final AuthPresenter presenter;

    public InviteCallbackAdapter(InviteToEarnCashActivity activity, AuthPresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override public final void onSuccess(String message) {
        activity.handleSuccess(presenter, message);
    }

    @Override public void onFailed(String message) {
        ResultCallback.super.onFailed(message);
    }

    /**
     * Passes the raw JSON response along with the display text for the detailed error.
     */
    @Override public void onFailed(String displayMessage, String rawJsonResponse) {
        ResultCallback.super.onFailed(displayMessage, rawJsonResponse);
    }
}
