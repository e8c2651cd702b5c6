/*
 * Shows the membership service terms as one text block in which fixed phrases become tappable
 * links. initViews loads the body string, and addClickableLink finds each label and attaches a
 * span that runs an opener. Most openers pass a page title and URL to HelpActivity.open; the
 * comparison link shows a dialog instead. LinkMovementMethod on the TextView is what delivers taps
 * to these spans.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SubscriptionAgreementConfig;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

/** 会员服务说明页面。 */
public class MemberServiceActivity extends BaseActivity {

    /** 打开会员服务说明页面。 */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MemberServiceActivity.class));
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void showConsumerRights() {
        HelpActivity.open(this, "消费者权益保护法",
                "https://www.samr.gov.cn/zfjcj/tzgg/art/2023/art_615af9ed6bcd4974bf853dd2e02bc663.html");
    }

    private void showPrivacyPolicy() {
        HelpActivity.open(this, "隐私政策",
                "http://www.sample-studio.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件&appid=andcxggpy");
    }

    /**
     * Only the first match of the label is linked. A label absent from the body is skipped
     * silently, so editing the string resource can drop a link without any error. For example,
     * "《用户协议》" found at index 10 is spanned from 10 to 16, because the label is six characters
     * long.
     */
    private void addClickableLink(SpannableStringBuilder builder, String label, Runnable action) {
        String text = builder.toString();
        int start = text.indexOf(label);
        if (start < 0) {
            return;
        }
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Runs at draw time: it paints the link in the theme color and turns off the
                // default underline.
                ds.setColor(getResources().getColor(R.color.theme_color));
                ds.setUnderlineText(false);
            }
        }, start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openMemberComparison() {
        MemberBenefitsView.showComparisonDialog(this);
    }

    private void openServiceAgreement() {
        // The subscription agreement URL comes from LogicConst, whereas the other pages use inline
        // URLs.
        HelpActivity.open(this, "订阅服务协议", SubscriptionAgreementConfig.secretUrl);
    }

    private void openUserAgreement() {
        HelpActivity.open(this, "用户协议",
                "http://www.sample-studio.example/newapp/default/#/?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件");
    }

    @Override
    protected void initViews() {
        CommonUtils.applyStatusBar(this, findViewById(R.id.m_root_ll));
        ((TextView) findViewById(R.id.m_title_tv)).setText(R.string.member_service_title);
        findViewById(R.id.m_back_iv).setOnClickListener(this::onBackClicked);
        TextView content = findViewById(R.id.member_service_content);
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.member_service_body));
        addClickableLink(builder, "《消费者权益保护法》", this::showConsumerRights);
        addClickableLink(builder, "《用户协议》", this::openUserAgreement);
        addClickableLink(builder, "《隐私协议》", this::showPrivacyPolicy);
        addClickableLink(builder, "《订阅服务协议》", this::openServiceAgreement);
        addClickableLink(builder, "会员权益对比", this::openMemberComparison);
        content.setText(builder);
        // The transparent highlight hides the tap flash on the link text.
        content.setHighlightColor(Color.TRANSPARENT);
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_service;
    }
}
