/*
 * Offers a coupon for a VIP charge plan and lets the user pick WeChat or Alipay and accept the
 * membership agreement before buying. Callers set couponInfo, chargeInfo, selectedIndex and
 * selectListener before show(), because onCreate reads the first two and the buy path calls the
 * listener. onCreate restarts an expired coupon's validity window and runs a countdown to its end.
 * It also fills in the prices. Buying or closing writes the coupon, encrypted, to a file if none
 * exists yet and posts a refresh event on RxBus. Only buying then reports the chosen pay type to
 * the listener.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.CouponInfos;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;
import com.telnelia.widget.GradientView;
import com.google.gson.Gson;
import com.hwangjr.rxbus.RxBus;

import java.io.File;


public class UseCouponDialog extends Dialog implements View.OnClickListener {
    CouponInfos couponInfo;
    ImageView closeIcon;
    TextView nameView;
    TextView endTimeView;
    TextView priceView;
    TextView discountView;
    TextView discountPriceView;
    TextView oldPriceView;
    ImageView wechatIcon;
    ImageView alipayIcon;
    LinearLayout wechatLayout;
    LinearLayout alipayLayout;
    GradientView buyView;
    ImageView agreeIcon;
    TextView agreementView;
    Context context;
    /**
     * 1 means WeChat and 2 means Alipay, matching onClick and updatePayIcons.
     */
    int payType = 2; //优惠券默认为支付宝
    /**
     * Gates the buy button. While false, buying first opens the agreement dialog.
     */
    boolean agreed = false;
    CountdownView countdownView;
    /**
     * Must be set whenever couponInfo is set, because onCreate dereferences it to read the
     * quantity and promotion price.
     */
    ChargeInfo chargeInfo;
    public void setInitialType(int payType) {
    }
    public void setCouponInfo(CouponInfos couponInfo) {
        this.couponInfo = couponInfo;
    }
    public UseCouponDialog(Context context) {
        super(context, R.style.DialogStyle);
        this.context = context;
    }

    public ChargeInfo getChargeInfo() {
        return chargeInfo;
    }

    public void setChargeInfo(ChargeInfo chargeInfo) {
        this.chargeInfo = chargeInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_use_coupon);
        getWindow().setLayout(DisplayUtils.getScreenSize(context)[0] - DisplayUtils.dp2px(80.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        nameView = (TextView) findViewById(R.id.m_name_tv);
        countdownView = (CountdownView) findViewById(R.id.m_coupon_time_tv);
        endTimeView = (TextView) findViewById(R.id.m_endtime_tv);
        priceView = (TextView) findViewById(R.id.m_price_tv);
        discountView = (TextView) findViewById(R.id.m_discount_tv);
        discountPriceView = (TextView) findViewById(R.id.m_discount_price_tv);
        oldPriceView = (TextView) findViewById(R.id.m_old_price_tv);
        wechatIcon = (ImageView) findViewById(R.id.m_wechat_iv);
        alipayIcon = (ImageView) findViewById(R.id.m_alipay_iv);
        closeIcon = (ImageView) findViewById(R.id.m_close_iv);
        wechatLayout = (LinearLayout) findViewById(R.id.m_wechat_ll);
        alipayLayout = (LinearLayout) findViewById(R.id.m_alipay_ll);
        buyView = (GradientView) findViewById(R.id.m_buy_tv);
        agreeIcon = (ImageView) findViewById(R.id.m_agree_iv);
        agreementView = (TextView) findViewById(R.id.membership_agreement_tv);

        if (couponInfo != null) {
            if (TimeUtils.isExpired(couponInfo.end_time)) {
                // Validity restarts now for the configured delay, capped at the coupon's absolute end time
                long time = System.currentTimeMillis();
                // Times are kept as strings of epoch seconds, so milliseconds are divided by 1000
                // here.
                String seconds = time / 1000 + "";
                couponInfo.start_time = seconds;
                int afterSecond = RemoteConfig.getInstance(context).getDelaySeconds();
                seconds = (Long.parseLong(couponInfo.start_time) + afterSecond) + "";
                couponInfo.end_time = seconds;
                // endtime is a separate date-time field, parsed into epoch seconds here to act as
                // the hard upper limit.
                String endClass = CommonUtils.toTimestamp(couponInfo.endtime, "yyyy-MM-dd HH:mm:ss");
                // The new end is now plus the delay, or the hard limit if that comes first. For
                // example, with now 1000 and delay 600 the candidate is 1600. A limit of 2000
                // keeps 1600, while a limit of 1200 gives 1200.
                if ((Long.parseLong(endClass)  - Long.parseLong(seconds)) > 0) {
                    couponInfo.end_time = seconds;
                } else {
                    couponInfo.end_time = Long.parseLong(endClass) + "";
                }
            }

            // Length of the validity window in seconds. It chooses which units the countdown
            // shows.
            long duration = Long.parseLong(couponInfo.end_time) - Long.parseLong(couponInfo.start_time);

            DynamicConfig.Builder builder = new DynamicConfig.Builder();
            // The under-one-hour and under-one-day branches set the same fields. Only windows of
            // 86400 seconds or more add the day unit.
            if (duration < 3600) {
                builder.setShowDay(false);
                builder.setShowHour(true);
                builder.setShowMinute(true);
                builder.setShowSecond(true);
                builder.setShowMillisecond(false);
            } else if (duration < 86400) {
                builder.setShowDay(false);
                builder.setShowHour(true);
                builder.setShowMinute(true);
                builder.setShowSecond(true);
                builder.setShowMillisecond(false);
            } else {
                builder.setShowDay(true);
                builder.setShowHour(true);
                builder.setShowMinute(true);
                builder.setShowSecond(true);
                builder.setShowMillisecond(false);
            }
            DynamicConfig dynamicConfig = builder.build();
            countdownView.dynamicShow(dynamicConfig);
            long end = Long.parseLong(couponInfo.end_time);
            long current = System.currentTimeMillis() / 1000;
            // Remaining seconds are counted from the current time, not from start_time. For
            // example, with end 1600 and now 1000 the countdown starts at 600000 ms.
            long diff = end - current;
            countdownView.start(diff * 1000);

            nameView.setText(couponInfo.desc);
            endTimeView.setText(CommonUtils.formatTime(couponInfo.end_time + "", "yyyy-MM-dd"));
            priceView.setText(CommonUtils.formatDecimal("#.##", couponInfo.price) + "");
            // A quantity of 360 or more picks the lifetime VIP label; anything less picks the
            // yearly label.
            if (Integer.parseInt(chargeInfo.getQuantity()) >= 360) {
                discountView.setText("终身VIP仅");
            } else {
                discountView.setText("年VIP仅");
            }
            // Price after the coupon is the promotion price minus the coupon price. For example,
            // 98 minus 30 gives 68, which is then formatted with at most two decimals.
            discountPriceView.setText(CommonUtils.formatDecimal("#.##", (Float.parseFloat(chargeInfo.promotionPrice) - Float.parseFloat(couponInfo.price)) + "") + "");
            oldPriceView.setText(chargeInfo.promotionPrice);
            // setFlags replaces all paint flags, so anti-aliasing has to be switched back on in
            // the next line.
            oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceView.getPaint().setAntiAlias(true);
        }

        RemoteConfig config = RemoteConfig.getInstance(context);
        // Hiding the WeChat row leaves Alipay as the only choice, which matches the default
        // payType of 2.
        if (!config.isWechatPayEnabled()) {
            wechatLayout.setVisibility(View.GONE);
        }

        String str = "开通前请阅读《会员协议》";
        // Html.fromHtml renders the agreement title inside a colored font tag, while the rest of
        // the sentence keeps the default color.
        agreementView.setText(Html.fromHtml(str.replace("《会员协议》", "<font color='#319DFF'>《" + "会员协议" + "》</font>")));

        closeIcon.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        buyView.setOnClickListener(this);
        agreeIcon.setOnClickListener(this);
        agreementView.setOnClickListener(this);
    }

    /**
     * Saves the coupon only if the coupon file does not exist yet, so repeated purchases never
     * overwrite it. It then always reports payType and selectedIndex to selectListener, which must
     * be set, and closes the dialog.
     */
    private void refreshCoupon() {
        String filePath = AppPaths.getCouponFilePath();
        if (!FileUtils.exists(filePath)) {
            Gson converter = new Gson();
            String json = converter.toJson(couponInfo);
            String data = CipherUtils.encrypt(json, "cuxiaopeiyin_coupon");
            FileUtils.writeFile(filePath, data, false);
            BusEvent selection = new BusEvent("coupon_get");
            selection.setCouponInfos(couponInfo);
            // Other subscribers on the "refresh" tag receive the coupon through a BusEvent named
            // "coupon_get".
            RxBus.get().post("refresh", selection);
        }
        selectListener.onPayTypeSelected(payType, selectedIndex);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closing stores and announces the coupon the same way as buying does, but it does not
            // call the pay-type listener.
            case R.id.m_close_iv: {
                String filePath = AppPaths.getCouponFilePath();
                if (!new File(filePath).exists()) {
                    Gson converter = new Gson();
                    String json = converter.toJson(couponInfo);
                    String data = CipherUtils.encrypt(json, "cuxiaopeiyin_coupon");
                    FileUtils.writeFile(filePath, data, false);
                    BusEvent selection = new BusEvent("coupon_get");
                    selection.setCouponInfos(couponInfo);
                    RxBus.get().post("refresh", selection);
                }
                dismiss();
            }
            break;
            case R.id.m_wechat_ll: {
                payType = 1;
                updatePayIcons();
            }
            break;
            case R.id.m_alipay_ll: {
                payType = 2;
                updatePayIcons();
            }
            break;
            case R.id.m_buy_tv: {
                // Without prior agreement, the agreement dialog opens first. Accepting it ticks
                // the box and continues straight to the purchase.
                if (!agreed) {
                    ShowVipXieyiDialog dialog = new ShowVipXieyiDialog(this.context);
                    dialog.setXieyiListener(new AgreementListener() {
                        @Override
                        public void onAgree() {
                            agreeIcon.setImageResource(R.mipmap.icon_choice_red);
                            agreed = true;
                            refreshCoupon();
                        }
                    });
                    dialog.show();
                } else {
                    refreshCoupon();
                }
            }
            break;
            case R.id.membership_agreement_tv: {
                // The cast requires the dialog to have been built with an Activity context.
                HelpActivity.start((Activity) context, "会员协议", "http://www.app.example/newapp/default/#/pages/agreement/agreement?app=" + "促销广告配音" + "&c=ExampleCorp&type=py&abb=" + "Example");
            }
            break;
            case R.id.m_agree_iv: {
                // Toggles agreement and its checkbox icon without starting a purchase.
                if (agreed) {
                    agreed = false;
                    agreeIcon.setImageResource(R.mipmap.icon_pay_unchoice);
                } else {
                    agreeIcon.setImageResource(R.mipmap.icon_choice_red);
                    agreed = true;
                }
            }
        }
    }

    /**
     * Shows exactly one selected icon, the one matching payType.
     */
    private void updatePayIcons() {
        wechatIcon.setImageResource(payType == 1 ? R.mipmap.icon_coupon_choice :R.mipmap.icon_coupon_unchoice);
        alipayIcon.setImageResource(payType == 2 ? R.mipmap.icon_coupon_choice : R.mipmap.icon_coupon_unchoice);
    }

    /**
     * model carries the selectedIndex supplied by the caller, passed through unchanged.
     */
    public static interface PayTypeListener {
        public void onPayTypeSelected(int payType, int model);
    }

    private PayTypeListener selectListener;
    public void setSelectListener(PayTypeListener selectListener) {
        this.selectListener = selectListener;
    }

   /**
    * Set by the caller and only forwarded to the listener when the user buys.
    */
   int selectedIndex = 0;
    public void setSelectedIndex(int model) {
        this.selectedIndex = model;
    }
}
