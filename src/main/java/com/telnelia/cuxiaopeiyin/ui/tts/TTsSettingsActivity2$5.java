/*
 * Handles the choice made in a two-option ConfirmDialog2 for a piece of music. Option 0 opens a
 * coin unlock dialog priced from the callback, and TTsSettingsActivity2$5$1 handles its
 * confirmation using this listener's activity and callback. Option 1 sends the user to pick
 * another track.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.content.Intent;

import com.telnelia.cuxiaopeiyin.dialog.ChargeCoinDialog;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorSelectCallback;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;

class TTsSettingsActivity2$5 implements ConfirmDialog.OptionListener {
    final TTsSettingsActivity2 activity;
    final AnchorSelectCallback callback;

    TTsSettingsActivity2$5(TTsSettingsActivity2 activity, AnchorSelectCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override // com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog.OptionListener
    public void onOptionChosen(int index) {
        // Any index other than 0 or 1 is ignored.
        if (index == 0) {
            ChargeCoinDialog.builder(activity).show(null, callback.coinPrice, "解锁音乐", ChargeCoinDialog.STYLE_UNLOCK,
                    new TTsSettingsActivity2$5$1(this));
        } else if (index == 1) {
            // Clears the picking flag and switches mode before the picker is launched; the picked
            // track comes back to the activity under request code 1000.
            activity.musicPicking = false;
            activity.switchMode(2);
            Intent intent = new Intent(activity, SeleteMusicActivity.class);
            activity.startActivityForResult(intent, 1000);
        }
    }
}
