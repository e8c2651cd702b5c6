/*
 * Binds OtherLoginActivity's view fields by id and sends taps on five views to its single onClick,
 * then reverses both in unbind. The constructor looks up each view in source. Required lookups
 * fail at once when the id is absent, while the invite field is optional and may stay null. Each
 * clickable view is kept in its own field so that unbind can detach its listener later. unbind may
 * run only once, because a second call throws after target has been cleared.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class OtherLoginActivity_ViewBinding implements Unbinder {
    /**
     * The activity being filled in. unbind sets it to null, so it also serves as the
     * already-unbound marker.
     */
    private OtherLoginActivity target;

    private View sendCodeView;
    private View consentIconView;
    private View confirmView;
    private View wxView;
    private View backView;

    public OtherLoginActivity_ViewBinding(final OtherLoginActivity target, View source) {
        this.target = target;

        View view;
        target.title = Utils.findRequiredViewAsType(source, R.id.m_title_tv, "field 'title'", TextView.class);
        target.phoneField = Utils.findRequiredViewAsType(source, R.id.m_phone_et, "field 'phoneField'", EditText.class);
        target.codeField = Utils.findRequiredViewAsType(source, R.id.m_code_et, "field 'codeField'", EditText.class);
        view = Utils.findRequiredView(source, R.id.m_code_tv, "field 'sendCode' and method 'onClick'");
        target.sendCode = Utils.castView(view, R.id.m_code_tv, "field 'sendCode'", TextView.class);
        sendCodeView = view;
        // A DebouncingOnClickListener suppresses repeated clicks that arrive in quick succession,
        // so a fast double tap does not reach onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_choice_iv, "field 'consentIcon' and method 'onClick'");
        target.consentIcon = Utils.castView(view, R.id.m_choice_iv, "field 'consentIcon'", ImageView.class);
        consentIconView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // An optional lookup: if the layout has no m_invite_et, inviteField is left null instead
        // of throwing, so the activity must check it before use.
        target.inviteField = Utils.findOptionalViewAsType(source, R.id.m_invite_et, "field 'inviteField'", EditText.class);
        // The back, confirm and wx views are bound only for clicks and fill no activity field,
        // which is why their description names just the method.
        view = Utils.findRequiredView(source, R.id.m_back_iv, "method 'onClick'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_confirm_btn, "method 'onClick'");
        confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.wx, "method 'onClick'");
        wxView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        OtherLoginActivity target = this.target;
        // Guards against a second unbind, which would otherwise dereference the already-cleared
        // views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.phoneField = null;
        target.codeField = null;
        target.sendCode = null;
        target.consentIcon = null;
        target.inviteField = null;

        // The listeners on the held views are removed so that those views no longer reach the
        // activity once it is torn down.
        sendCodeView.setOnClickListener(null);
        sendCodeView = null;
        consentIconView.setOnClickListener(null);
        consentIconView = null;
        backView.setOnClickListener(null);
        backView = null;
        confirmView.setOnClickListener(null);
        confirmView = null;
        wxView.setOnClickListener(null);
        wxView = null;
    }
}
