package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.InviteInfo;
import com.telnelia.cuxiaopeiyin.core.payhelper.Sender;

import java.util.List;

/**
 * Dialog themed with DialogStyle. Its onClick handles only the close icon.
 */
public class InviteListDialog extends Dialog implements View.OnClickListener {
    Context context;
    public InviteListDialog(Context context) {
        super(context, R.style.DialogStyle);
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String code = (String) msg.obj;
                Sender.getInstance(InviteListDialog.this.context, code);
                Sender.getInstance(InviteListDialog.this.context).post("", null);
                InviteListDialog.this.dismiss();
                return false;
            }
        });

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setInviteList(List<InviteInfo> inviteLists) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The close icon just dismisses, with no other side effect.
            case R.id.m_close_iv:
                InviteListDialog.this.dismiss();
            break;
        }
    }
}
