/*
 * Binds a phone number to an account that signed in without one (e-mail login with no user id).
 * It is the phone and SMS-code screen of OtherLoginActivity under its own title; the "type" extra
 * names the account kind being completed.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

public class BindMobileActivity extends OtherLoginActivity {

    @Override
    public void initViews() {
        super.initViews();
        title.setText("绑定手机号");
    }
}
