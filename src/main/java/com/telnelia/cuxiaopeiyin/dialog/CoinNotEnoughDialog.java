/*
 * Two-button prompt shown when coins are short or a login is needed first; the caller's
 * ConfirmDialog.Listener decides what confirm does (usually login or the charge screen).
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

public class CoinNotEnoughDialog extends ConfirmDialog {

    public CoinNotEnoughDialog(Context context, String title, String message, String positive, String negative) {
        super(context, title, message, positive, negative);
    }
}
