/*
 * How to reach customer service and the user group: the contact page under its own title.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

public class AddGroupActivity extends ContactActivity {

    @Override
    protected void initViews() {
        super.initViews();
        mTitleTv.setText("加入用户群");
    }
}
