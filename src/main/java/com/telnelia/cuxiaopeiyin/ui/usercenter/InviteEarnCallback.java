/*
 * Passes a successful response's JSON to InviteToEarnCashActivity.handleInviteSuccess and shows
 * both failure forms through ErrorDialogs, where the two-argument form includes the error code.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

public final class InviteEarnCallback implements ResultCallback {
    /**
     * Held for the callback's lifetime; onSuccess calls into it directly.
     */
    public final InviteToEarnCashActivity activity;

    public InviteEarnCallback(InviteToEarnCashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String json) {
        activity.handleInviteSuccess(json);
    }

    @Override
    public void onFailed(String msg) {
        ResultCallback.super.onFailed(msg);
    }

    @Override
    public void onFailed(String code, String msg) {
        ResultCallback.super.onFailed(code, msg);
    }
}
