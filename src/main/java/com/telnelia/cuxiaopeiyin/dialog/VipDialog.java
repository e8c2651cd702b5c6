/*
 * Tells a user without special access that the chosen voice is an SVIP voice, showing the text to
 * be read; agreeing reports AgreementListener.onAgree and the caller goes on with the text.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;

public class VipDialog extends ConfirmDialog {

    public VipDialog(Context context) {
        super(context, "SVIP主播", null, "继续", "取消");
    }

    public void setContent(String content) {
        setMessage(content);
    }

    public void setListener(AgreementListener listener) {
        super.setListener((Listener) () -> listener.onAgree());
    }
}
