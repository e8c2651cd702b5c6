/*
 * Shows what an export or ad removal costs in coins and the user's coin balance. It also offers
 * buttons that lead to charging, VIP purchase, the task center or the pricing help page. initViews
 * reads the "type" and "coins" intent extras once and fills the texts. onViewClicked routes each
 * button and closes this screen whenever it hands off to a charge or task screen.
 */
package com.telnelia.cuxiaopeiyin.ui.exportshare;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.TaskCenterActivity;

@Deprecated
public class PayCenterActivity extends BaseActivity {

    /**
     * Compared against the "type" extra in initViews; a missing extra reads as 0, which matches
     * this field while it keeps its default value.
     */
    public static int TYPE_EXPORT;
    int type;
    int coins;

    @BindView(R.id.m_back_iv)
    ImageView mBackIv;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.m_tip_tv)
    TextView mTipTv;
    @BindView(R.id.m_balance_tv)
    TextView mBalanceTv;
    @BindView(R.id.m_earn_coin_ll)
    LinearLayout mEarnCoinLl;

    /**
     * Each button that opens ChargeActivity or TaskCenterActivity also finishes this screen, so
     * back from there does not return here; the help page opens on top, so back comes back to this
     * screen.
     */
    @OnClick({R.id.m_back_iv, R.id.m_charge_tv, R.id.m_vip_ll, R.id.m_earn_coin_ll, R.id.m_look_tv})
    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_charge_tv:
                intent.setClass(PayCenterActivity.this, ChargeActivity.class);
                // ChargeActivity gets index 1 from the charge button and 0 from the VIP row, so
                // the same target screen opens in a different starting state.
                intent.putExtra("index", 1);
                startActivity(intent);
                finish();
                break;
            case R.id.m_vip_ll:
                intent.setClass(PayCenterActivity.this, ChargeActivity.class);
                intent.putExtra("index", 0);
                startActivity(intent);
                finish();
                break;
            case R.id.m_earn_coin_ll:
                intent.setClass(PayCenterActivity.this, TaskCenterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.m_look_tv:
                HelpActivity.start(PayCenterActivity.this, "收费标准",
                        "http://www.voicehelp.example/app/android/help/zh_hans/payhelp/index-new.html");
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_center;
    }

    @Override
    protected void initViews() {
        // Both extras default to 0, so a caller that passes neither gets the export wording with 0
        // coins while TYPE_EXPORT is unchanged.
        type = getIntent().getIntExtra("type", 0);
        coins = getIntent().getIntExtra("coins", 0);
        mBackIv.setImageResource(R.mipmap.icon_arrow_left_black);
        mTitleTv.setTextColor(ContextCompat.getColor(PayCenterActivity.this, R.color.title_txt));
        mTitleTv.setText("支付中心");
        mRootLl.setBackgroundColor(ContextCompat.getColor(PayCenterActivity.this, R.color.white));
        CommonUtils.applyStatusBar(PayCenterActivity.this, mRootLl);
        if (type == TYPE_EXPORT) {
            // Html.fromHtml renders the coin count larger and in colour inside the sentence; any
            // type other than TYPE_EXPORT gets the ad-removal wording below.
            mTipTv.setText(Html.fromHtml("导出此作品需要<font color='#FEEE3A'><big>" + coins + "</big></font>金币"));
        } else {
            mTipTv.setText(Html.fromHtml("去除广告需要<font color='#FEEE3A'><big>" + coins + "</big></font>金币"));
        }
        // The balance is read once here, so a change made while the screen is open only shows when
        // the screen is created again.
        mBalanceTv.setText("金币支付（账户余额：" + CoinAccount.getInstance(PayCenterActivity.this).getCoinCount() + "金币）");
        // The earn-coin row is shown only when the remote config enables it; otherwise it is
        // removed from the layout.
        if (RemoteConfig.getInstance(this).isEarnCoinEnabled()) {
            mEarnCoinLl.setVisibility(View.VISIBLE);
        } else {
            mEarnCoinLl.setVisibility(View.GONE);
        }
    }

}
