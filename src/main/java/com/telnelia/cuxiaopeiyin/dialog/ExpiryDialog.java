/*
 * Warns that VIP (type 0) or SVIP (type 1) rights expire soon or have expired; renewing opens the
 * membership tab of ChargeActivity.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;

public class ExpiryDialog extends ConfirmDialog {
    int type;

    public ExpiryDialog(Context context) {
        super(context, null, null, "去续费", "取消");
        setListener(() -> ChargeActivity.start2(getContext(), 0));
    }

    public void setData(String title, String message, int type) {
        setTitle(title);
        setMessage(message);
        this.type = type;
    }
}
