/*
 * Membership agreement prompt shown before paying; agreeing reports AgreementListener.onAgree.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;

public class ShowVipXieyiDialog extends ConfirmDialog {

    public ShowVipXieyiDialog(Context context) {
        super(context, "会员服务协议", "开通前请阅读并同意《会员服务协议》", "同意并继续", "不同意");
    }

    public void setXieyiListener(AgreementListener listener) {
        // The listener is captured here and called only when the user agrees; a null listener
        // fails at that tap, not at this call.
        setListener(() -> listener.onAgree());
    }
}
