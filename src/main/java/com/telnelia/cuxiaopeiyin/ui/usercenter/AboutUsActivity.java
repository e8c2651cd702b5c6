/*
 * About the app: the app's name and version, read from its package, under its own title.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;

public class AboutUsActivity extends ContactActivity {

    @Override
    protected void initViews() {
        super.initViews();
        mTitleTv.setText("关于我们");
        ((TextView) findViewById(R.id.m_app_name_tv)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        ((TextView) findViewById(R.id.m_version_tv)).setText("版本 " + CommonUtils.getVersionName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }
}
