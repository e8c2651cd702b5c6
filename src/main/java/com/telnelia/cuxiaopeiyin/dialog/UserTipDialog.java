/*
 * Shown after login to users without VIP: offers the membership screen.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;

public class UserTipDialog extends ConfirmDialog {

    public UserTipDialog(Context context) {
        super(context, "温馨提示", "开通VIP会员，享受更多主播、更长文本和免费导出等特权", "去开通", "以后再说");
        setListener(() -> ChargeActivity.start2(getContext(), 0));
    }
}
