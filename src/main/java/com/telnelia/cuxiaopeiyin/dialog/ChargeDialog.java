/*
 * Shown when the account may not synthesize any more for now: offers the membership screen.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;

public class ChargeDialog extends ConfirmDialog {

    public ChargeDialog(Context context) {
        super(context, "温馨提示", "您的免费合成次数已用完，开通VIP会员后可继续合成", "去开通", "取消");
        setListener(() -> ChargeActivity.start2(getContext(), 0));
    }
}
