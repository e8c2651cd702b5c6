/*
 * Shown after an e-mail registration so the new user can fill in name, phone and WeChat. It is
 * the profile screen of UserInfoActivity under its own title.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

public class UserInfoCompleteActivity extends UserInfoActivity {

    @Override
    protected void initViews() {
        super.initViews();
        mTitleTv.setText("完善资料");
    }
}
