/*
 * Runs when the user confirms the coin unlock dialog opened by TTsSettingsActivity2$5, and it
 * reads and changes the AnchorSelectCallback held by that outer listener. On confirmation it
 * zeroes the price, then submits either through the user-info and pay path or through the local
 * pay API, depending on sourceType. It then refreshes user info and records the consumption.
 * Cancelling does nothing.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorSelectCallback;

class TTsSettingsActivity2$5$1 implements ConfirmDialog.Listener {
    final TTsSettingsActivity2$5 this$1;

    TTsSettingsActivity2$5$1(TTsSettingsActivity2$5 optionListener) {
        this$1 = optionListener;
    }

    @Override
    public void onConfirm() {
        AnchorSelectCallback callback = this$1.callback;
        // The price is zeroed before either branch, so submitLocal already receives the callback
        // with coinPrice set to 0.
        callback.coinPrice = 0;
        if (callback.sourceType == AnchorSelectCallback.SourceType.Store) {
            PayManager.getInstance(MyApplication.getInstance()).payWithReporter(callback.seq, null);
            PayManager.getInstance(this$1.activity).payWithReporter("", null);
        } else if (callback.sourceType == AnchorSelectCallback.SourceType.Local) {
            PayManager.getInstance(MyApplication.getInstance()).payWithReporter(callback.seq, null);
        }
        // Refreshing, logging and recording run for every source type, including ones that match
        // neither branch above.
        PayManager.getInstance(MyApplication.getInstance()).refreshCoinAccount(null, "0", "解锁音乐", "");
        EventTracker.logEvent(this$1.activity, "Music_Coin_Consume", callback.musicId);
        SettingsStore.getInstance().recordConsume(callback.musicId);
    }

    @Override
    public void onCancel() {

    }
}
