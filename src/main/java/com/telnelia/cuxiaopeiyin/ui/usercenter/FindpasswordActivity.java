/*
 * Password recovery for e-mail accounts goes through customer service, so this is the contact page under its own title.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

public class FindpasswordActivity extends ContactActivity {

    @Override
    protected void initViews() {
        super.initViews();
        mTitleTv.setText("找回密码");
    }
}
