/*
 * Shows the contact screen from activity_contact and sets its title in initViews; the back image
 * closes the activity through onViewClicked, which ContactActivity_ViewBinding wires up.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

public class ContactActivity extends BaseActivity {

    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;

    @OnClick({R.id.m_back_iv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Only the back image's id is handled, so a click from any other id falls through and
            // does nothing.
            case R.id.m_back_iv:
                finish();
                break;
        }
    }

    @Override
    protected void initViews() {
        applyImmersionView(mRootLl);
        mTitleTv.setText("联系我们");
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact;
    }
}
