/*
 * Consent screen. getLayoutId supplies the layout, and initViews fills in the greeting, turns the
 * policy names in two texts into tappable links that open HelpActivity, and hooks up the two
 * buttons. Agree posts "agree_xieyi", while cancel and the back key both post "refuse_xieyi"; each
 * of these paths finishes the activity straight after posting.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;
import com.hwangjr.rxbus.RxBus;

/**
 * Consent screen for the privacy policy and user agreement. It posts the answer on the "refresh"
 * RxBus tag as a BusEvent and then closes.
 */
public class StatementActivity extends BaseActivity implements View.OnClickListener
{
    LinearLayout rootLayout;
    TextView nameText;
    TextView xieyiText;
    TextView cancelText;
    TextView sureText;
    TextView contentText;

    @Override
    public void onBackPressed()
    {
        // Back counts as a refusal and posts the same event as the cancel button, so subscribers
        // cannot tell the two apart.
        RxBus.get().post("refresh",new BusEvent("refuse_xieyi"));
        finish();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_statement;
    }
    /**
     * The same span instance is attached to both the short link line and the permissions text;
     * separate Spannables can share one span object.
     */
    ClickableSpan privacySpan=new ClickableSpan()
    {
        @Override
        public void onClick(@NonNull View widget)
        {
            // Passes HelpActivity a title made from the app name plus the policy label, along with
            // the page URL.
            HelpActivity.start(StatementActivity.this,getString(R.string.app_name)+"隐私政策","http://www.privacy-portal.example/newapp/default/#/pages/privacy/py/privacy?app=促销广告配音&c=示例科创&type=py&abb=示例&appid=APP_ID");
        }
    };
    ClickableSpan userAgreementSpan=new ClickableSpan()
    {
        @Override
        public void onClick(@NonNull View widget)
        {
            HelpActivity.start(StatementActivity.this,"用户服务条款","http://www.privacy-portal.example/newapp/default/#/?app=促销广告配音&c=示例科创&type=py&abb=示例");
        }
    };
    @Override
    protected void initViews() {
        rootLayout = findViewById(R.id.m_root_ll);
        nameText=findViewById(R.id.m_name_tv);
        xieyiText=findViewById(R.id.m_xieyi_tv);
        cancelText=findViewById(R.id.m_cancle_tv);
        sureText=findViewById(R.id.m_sure_tv);
        contentText=findViewById(R.id.m_content_tv);
        nameText.setText("感谢您使用"+getString(R.string.app_name));
        CommonUtils.applyStatusBar(this, rootLayout);
        String xieyiTemp = new String("您可通过阅读完整的《隐私政策》及《用户协议》了解详情。");
        SpannableStringBuilder builder = new SpannableStringBuilder(xieyiTemp);
        // 《隐私政策》 and 《用户协议》 become coloured links
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#FF3661"));
        // Ranges are end-exclusive character offsets. [9,15) covers the six characters of 《隐私政策》
        // and [16,22) covers those of 《用户协议》, so any edit to the sentence must shift these
        // numbers.
        builder.setSpan(privacySpan, 9, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(redSpan, 9, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each range gets its own colour span object, because setting the same span again on one
        // Spannable moves it instead of adding a second range.
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#FF3661"));
        builder.setSpan(userAgreementSpan, 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(blueSpan, 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass touches on to ClickableSpans, so
        // the links would not respond.
        xieyiText.setMovementMethod(LinkMovementMethod.getInstance());
        xieyiText.setText(builder);
        String contentTemp = new String("     1.存储-用于缓存发音人、作品、示例等数据，获取本地音频相关信息用于添加作品背景音乐。\n"+
                "    2.设备信息-用于获取IP地址、Wi-Fi、MAC地址、国际移动设备识别码(IMEI)、国际移动用户识别码(IMSI)、唯一设备识别码（Android ID/IDFA/OPENUDID/GUID/SN号）、设备序列号（MEID）、SIM卡信息等设备识别符以判断用户身份、用于帮助app统计线上崩溃和机型信息。\n"+
                "    3.相机-用于作品导出到电脑/U盘，及拍照朗读等功能。\n"+
                "    4.获取手机软件安装列表-使用第三方登录或进行作品分享，支付时，需识别是否安装相应软件，以调起该软件进行登录授权、分享、支付。\n"+
                "    5.其它权限请查看隐私政策详情。");
        SpannableStringBuilder contentBuilder = new SpannableStringBuilder(contentTemp);
        // the "隐私政策" near the end of the text links to the privacy policy
        ForegroundColorSpan contentSpan = new ForegroundColorSpan(Color.parseColor("#FF3661"));
        // Counted from the end so the numbered lines above can change freely. The text ends with
        // 隐私政策详情。, so length-7 is 隐 and the exclusive end length-3 stops before 详, covering
        // exactly 隐私政策.
        contentBuilder.setSpan(privacySpan, contentTemp.length()-7, contentTemp.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.setSpan(contentSpan, contentTemp.length()-7, contentTemp.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setText(contentBuilder);
        sureText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only the two buttons register this listener; any other id falls through to the no-op
        // default.
        switch(v.getId())
        {
            case R.id.m_cancle_tv:
                RxBus.get().post("refresh",new BusEvent("refuse_xieyi"));
                finish();
                break;
            case R.id.m_sure_tv:
                RxBus.get().post("refresh",new BusEvent("agree_xieyi"));
                finish();
                break;
            default:
                break;
        }
    }

}
