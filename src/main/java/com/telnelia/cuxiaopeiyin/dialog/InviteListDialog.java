/*
 * Shows a list of inviters as one block of text in a dialog. setInviteList stores the list, and
 * onCreate builds the text once, when the dialog is first shown. The list therefore has to be set
 * before the first show(); setting it later does not refresh the view. The close icon dismisses
 * the dialog.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.InviteInfo;
import com.telnelia.cuxiaopeiyin.core.payhelper.Sender;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog themed with DialogStyle listing the user's inviters, one line each. Its onClick handles
 * only the close icon.
 */
public class InviteListDialog extends Dialog implements View.OnClickListener {
    Context context;
    /**
     * Starts empty, so a dialog shown without setInviteList displays a blank text view rather than
     * failing.
     */
    List<InviteInfo> inviteList = new ArrayList<>();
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
        setContentView(R.layout.dialog_invite_list);
        findViewById(R.id.m_close_iv).setOnClickListener(this);
        StringBuilder text = new StringBuilder();
        for (InviteInfo info : inviteList) {
            // A newline is added only before the second and later entries, so two records give two
            // lines with no trailing newline. Each line is the inviter label, the name, the ID in
            // full-width parentheses, and then the time with no separator.
            text.append(text.length() == 0 ? "" : "\n").append("邀请人：").append(info.name)
                    .append("（ID：").append(info.userid).append("）").append(info.time);
        }
        ((TextView) findViewById(R.id.m_invite_list_tv)).setText(text);
    }

    public void setInviteList(List<InviteInfo> inviteLists) {
        // Keeps the caller's list itself, not a copy. Passing null makes the for-each loop in
        // onCreate throw.
        inviteList = inviteLists;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m_close_iv:
                InviteListDialog.this.dismiss();
            break;
        }
    }
}
