/*
 * About the app: the contact page under its own title.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

public class AboutUsActivity extends ContactActivity {

    @Override
    protected void initViews() {
        super.initViews();
        mTitleTv.setText("关于我们");
    }
}
