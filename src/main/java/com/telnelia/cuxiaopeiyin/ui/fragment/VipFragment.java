/*
 * Shows a VIP purchase screen: it reads a list of ChargeInfo plans from the fragment arguments,
 * shows them in a grid, preselects the plan with the largest quantity, and lets the user choose
 * WeChat or Alipay and pay. The price state lives in currentPrice, originalPrice and productId.
 * Grid clicks, bus events and startPay all read and overwrite these fields. The fragment registers
 * on RxBus in onCreateView and unregisters in onDestroy; "refresh" events drive the coupon
 * display, the discount and the user header. A coupon counts only while the coupon object is set
 * and a cache file exists at AppPaths.getCachePath(). Paying requires login and accepted terms,
 * then a verification callback, before a payment helper is called.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.CouponInfos;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ImageLoader;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.data.PayHelper.AliPayHelper;
import com.telnelia.cuxiaopeiyin.data.wxpay.WxPayHelper;
import com.telnelia.cuxiaopeiyin.data.coupon.CouponState;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.dialog.CoinNotEnoughDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ShowVipXieyiDialog;
import com.telnelia.cuxiaopeiyin.ui.adapter.PowerAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.VipAdapter;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;
import com.telnelia.widget.CircleImageView;
import com.telnelia.widget.GridViewForScrollView;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * VIP会员购买中心
 */
public class VipFragment extends Fragment implements View.OnClickListener {
    CircleImageView headImage;
    TextView nameText;
    View divider;
    TextView vipTimeView;
    TextView vipTipView;
    ImageView agreeIcon;
    TextView agreementText;
    GridViewForScrollView vipGrid;
    TextView payButton;
    TextView priceText;
    LinearLayout wxPayLayout, aliPayLayout;

    ImageView wxChooseIcon, aliChooseIcon;
    GridViewForScrollView powerGrid;
    TextView tipText;
    //包括优惠券信息
    CouponInfos coupon;
    //优惠券金额、名称
    TextView couponPrice, couponName;
    CountdownView couponCountdown;
    LinearLayout couponLayout;
    VipAdapter vipAdapter;
    PowerAdapter powerAdapter;
    List<ChargeInfo> chargeInfos;

    //1：微信；2：支付宝
    private int payType = 2;
    /**
     * Always 1 here; passed as the quantity argument to both payment helpers.
     */
    private int payCount = 1;
    //折扣是否可使用
    boolean couponApplied = false;
    //发起支付订单
    boolean payRequested = false;
    //是否已勾选
    boolean agreed = false;
    //需要花钱购买的价格
    String currentPrice;
    //原来VIP的售卖价格
    String originalPrice;
    //当前选中的商品id
    String productId;
    //VIP类型标志
    String vipType;
    //vip时间
    String vipTimeText;
    //会员特权说明
    String vipTip;
    //优惠券缓存文件路径
    String cachePath;
    int selectedIndex;

    /**
     * powerNames and powerIcons are paired by index in PowerAdapter, so both arrays must keep the
     * same length and order.
     */
    String[] powerNames=new String[]{"普通主播","背景音乐","循环播放","5000字/次","尊贵标识"};
    int[] powerIcons=new int[]{R.mipmap.icon_vip_anchor,R.mipmap.icon_vip_background_music,
            R.mipmap.icon_vip_loop,R.mipmap.icon_vip_frequency,R.mipmap.icon_vip_prestige_logo};
    /**
     * Attached to a fixed character range of the tip text in bindViews; tapping that range opens
     * HelpActivity with a title built from the app name resource.
     */
    ClickableSpan privacySpan=new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            HelpActivity.start(getContext(), getContext().getString(R.string.app_name) + "隐私政策", "" +
                    "http://www.studio.example/newapp/default/#/pages/privacy/py/privacy?app=" +
                    "促销广告配音&c=示例软件工作室&type=py&abb=示例软件&appid=YOUR_APP_ID");
        }
    };
    ClickableSpan userTermsSpan=new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            HelpActivity.start(getContext(), "用户服务条款","" +
                    "http://www.studio.example/newapp/default/#/?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件");

        }
    };
    ClickableSpan memberAgreementSpan=new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            HelpActivity.start(getContext(), "会员服务协议", "" +
                    "http://www.studio.example/newapp/default/#/pages/agreement/agreement?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件");
        }
    };

    /**
     * The plan list is stored as a Serializable under "vips", so the caller must pass a List
     * implementation that is actually Serializable, or the cast throws ClassCastException.
     */
    public static VipFragment newInstance(List<ChargeInfo> chargeInfos) {
        VipFragment fragment = new VipFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("vips", (Serializable) chargeInfos);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView, so bus events stop reaching this fragment
        // once it is destroyed.
        RxBus.get().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root of fragment_vip are not
        // applied from a container.
        View view = inflater.inflate(R.layout.fragment_vip, null);
        RxBus.get().register(this);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        if (getArguments() != null) {
            // Unchecked cast of the argument set in newInstance; without arguments chargeInfos
            // stays null and the price setup below is skipped.
            chargeInfos = (List<ChargeInfo>) getArguments().getSerializable("vips");
        }

        headImage = view.findViewById(R.id.m_head_iv);
        nameText = view.findViewById(R.id.m_name_tv);
        divider = view.findViewById(R.id.line);
        vipTimeView = view.findViewById(R.id.m_viptime_tv);
        vipTipView = view.findViewById(R.id.m_viptip_tv);
        agreeIcon = view.findViewById(R.id.m_agree_iv);
        agreementText = view.findViewById(R.id.membership_agreement_tv);
        vipGrid = view.findViewById(R.id.m_vip_gv);
        payButton = view.findViewById(R.id.m_pay_tv);
        priceText = view.findViewById(R.id.m_price_tv);
        wxPayLayout = view.findViewById(R.id.m_wxpay_ll);
        aliPayLayout = view.findViewById(R.id.m_alipay_ll);
        wxChooseIcon = view.findViewById(R.id.m_choose_wx_iv);
        aliChooseIcon = view.findViewById(R.id.m_choose_ali_iv);
        powerGrid = view.findViewById(R.id.m_power_gv);
        tipText = view.findViewById(R.id.m_tip_tv);
        couponLayout = view.findViewById(R.id.m_get_coupon_ll);
        couponPrice = view.findViewById(R.id.m_coupon_price_tv);
        couponCountdown = view.findViewById(R.id.m_coupon_time_tv);
        couponName = view.findViewById(R.id.m_coupon_name_tv);

        powerAdapter = new PowerAdapter(getContext());

        powerAdapter.setNames(powerNames);
        powerAdapter.setIcons(powerIcons);
        powerGrid.setAdapter(powerAdapter);

        final String str = new String("1、若开通特权后10分钟内标识仍然没有点亮，请退出账号后重新登录进行尝试,或联系客服。\n" +
                "2、用户开通会员之前，本品提供免费试听服务，会员开通后不支持退款，请试听满意后再开通会员。\n" +
                "3、开通特权则默认您已同意《用户协议》、《隐私协议》及《会员服务协议》。\n" +
                "4、特权时长中,1个月=30天。\n" +
                "如有其他疑问，请前往意见反馈");
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        // Span ranges are hard-coded character offsets into str, so any edit to the tip wording
        // shifts them and must be matched here. EXCLUSIVE_EXCLUSIVE keeps the spans from growing
        // if text is inserted at their edges.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3661")), 59, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3661")), 71, 76, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each clickable range gets its own ForegroundColorSpan instance, because setting an
        // already attached span object again only moves it to the new range instead of adding a
        // second one.
        ForegroundColorSpan redSpan=new ForegroundColorSpan(Color.parseColor("#0099FF"));
        builder.setSpan(userTermsSpan,103,109,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(redSpan,103,109,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan redSpan1=new ForegroundColorSpan(Color.parseColor("#0099FF"));
        builder.setSpan(privacySpan,110,116,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(redSpan1,110,116,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan redSpan2=new ForegroundColorSpan(Color.parseColor("#0099FF"));
        builder.setSpan(memberAgreementSpan,117,125,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(redSpan2,117,125,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan.onClick is only delivered when the TextView has a LinkMovementMethod
        // handling its touches.
        tipText.setMovementMethod(LinkMovementMethod.getInstance());//点击响应事件必须设置
        tipText.setText(builder);
        if (chargeInfos != null) {
            // Assumes a non-empty list: the first plan fills the price until selectHighestVip
            // replaces it at the end of setup, and get(0) throws on an empty list.
            currentPrice = chargeInfos.get(0).getPromotionPrice();
            productId =chargeInfos.get(0).getProductId();
            originalPrice = currentPrice;
            priceText.setText("总计：￥" + currentPrice);
            // With four or more plans the grid switches to two columns with wider margins and
            // spacing, so four plans show as 2 by 2; three or fewer keep the layout's own column
            // count.
            if (chargeInfos.size() > 3) {
                //超过3条，改为2列显示
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DisplayUtils.dp2px(50), DisplayUtils.dp2px(10),
                        DisplayUtils.dp2px(50), DisplayUtils.dp2px(10));
                vipGrid.setLayoutParams(layoutParams);
                vipGrid.setHorizontalSpacing(DisplayUtils.dp2px(30));
                vipGrid.setVerticalSpacing(DisplayUtils.dp2px(25));
                vipGrid.setNumColumns(2);
            }
        }

        payButton.setOnClickListener(this);
        // 微信
        wxPayLayout.setOnClickListener(this);
        // 支付宝
        aliPayLayout.setOnClickListener(this);
        // 阅读协议
        agreeIcon.setOnClickListener(this);
        // 查看协议
        agreementText.setOnClickListener(this);
        agreementText.setText(Html.fromHtml("开通前请阅读<font color='#319DFF'>《会员协议》</font>"));

        // Hiding the WeChat row does not change payType, so the Alipay default stays selected.
        if (!ChargeCacheManager.getInstance(getContext()).isNormalEnabled()) {
            // 按配置隐藏微信支付
            wxPayLayout.setVisibility(View.GONE);
        }

        // Runs last because it reads chargeInfos and writes to priceText, headImage and the other
        // views bound above.
        setupVipGrid();
    }

    private void setupVipGrid() {
        // The path is captured once here and reused by grid clicks to check whether a coupon file
        // is present.
        cachePath = AppPaths.getCachePath();
        refreshUserInfo();
        vipAdapter = new VipAdapter(getContext());

        vipAdapter.setChargeList(chargeInfos);
        vipGrid.setAdapter(vipAdapter);
        vipGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already selected plan does nothing, so the current price, including
                // any discount, is not recomputed.
                if (vipAdapter.selectedPosition == position) {
                    return;
                }
                selectedIndex = position;
                currentPrice = chargeInfos.get(position).getPromotionPrice();
                originalPrice = currentPrice;

                // 本地存在优惠券时才可使用
                File file = new File(cachePath);
                // A coupon is applicable only when the cache file exists and a coupon arrived
                // earlier through a coupon_get event.
                if (file.exists() && coupon != null) {
                    couponApplied = true;
                } else {
                    couponApplied = false;
                }

                productId = chargeInfos.get(position).getProductId();
                // 价格大于90元时使用优惠券
                if (Integer.parseInt(chargeInfos.get(position).getQuantity()) >= 360) {
                    if (Float.parseFloat(currentPrice) > 90 && couponApplied) {
                        // 有优惠券时
                        currentPrice = (Float.parseFloat(chargeInfos.get(position).
                                getPromotionPrice()) - Float.parseFloat(coupon.price)) + "";
                        couponApplied = true;
                    }

                } else {
                    if (Float.parseFloat(currentPrice) > 90 && couponApplied) {
                        // 有优惠券时
                        currentPrice = (Float.parseFloat(chargeInfos.get(position).
                                getPromotionPrice()) - Float.parseFloat(coupon.price)) + "";
                        priceText.setText("总计：￥" + currentPrice);
                        couponApplied = true;
                    }

                }

                // Set after both branches, so the total is refreshed even when the quantity branch
                // did not set it.
                priceText.setText("总计：￥" + currentPrice);

                // The selection marker is updated after the price so the redraw and the total
                // agree.
                vipAdapter.selectedPosition = position;
                vipAdapter.notifyDataSetChanged();
            }
        });

        selectHighestVip();
    }

    /**
     * 将vips里的时间最长的vip选中
     */
    private void selectHighestVip() {
        if (chargeInfos != null) {
            // Only a strictly greater quantity wins, so on ties the earliest plan stays selected.
            // For example, quantities 30, 90, 360, 360 select index 2. If no quantity is above 0,
            // the previous selection is kept.
            int maxQty = 0;
            for (int i = 0; i < chargeInfos.size(); i++) {
                ChargeInfo vip = chargeInfos.get(i);
                int vipQty = vip.getQuantityInt();
                if (vipQty > maxQty) {
                    maxQty = vipQty;
                    vipAdapter.selectedPosition = i;
                    vipAdapter.selectedPosition = i;
                }
            }
            // Clamps a selection left from a different list size back to the first plan.
            if (vipAdapter.selectedPosition >= chargeInfos.size() || vipAdapter.selectedPosition < 0) {
                vipAdapter.selectedPosition = 0;
            }
            ChargeInfo vipInfo = chargeInfos.get(vipAdapter.selectedPosition);
            // Resets to the undiscounted promotion price; callers that want the coupon applied,
            // such as coupon_get, recompute it afterwards.
            currentPrice = vipInfo.getPromotionPrice();
            productId = vipInfo.getProductId();
            originalPrice = currentPrice;
            priceText.setText("总计：￥" + currentPrice);
            vipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 领取优惠券等刷新页面
     */
    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent event) {
        String refreshCode = event.code;
        // Compares refreshCode first, so an event with a null code throws NullPointerException
        // here.
        if (refreshCode.equals("pay_vip_success")) {
            // 支付成功,如果有优惠券使用则删掉优惠券
            cachePath = AppPaths.getCachePath();
            File file = new File(cachePath);
            // The file is deleted only when this fragment started a payment and a coupon was
            // applied. The coupon_use event posted next comes back into this method and hides the
            // coupon row.
            if (payRequested && couponApplied && file.exists()) {
                file.delete();
                RxBus.get().post("refresh", new BusEvent("coupon_use"));
            }
        } else if (refreshCode.equals("coupon_get")) {
            // 领取优惠券成功时
            if (CouponState.getInstance(getContext()).isDisabled()) {
                // 检验一遍状态
                couponLayout.setVisibility(View.GONE);
                return;
            }
            File file = new File(AppPaths.getCachePath());
            coupon = event.getCouponInfos();
            couponPrice.setText(CommonUtils.formatPrice("#.##", coupon.price) + "");
            couponName.setText(coupon.desc);
            // chargeInfos must be non-null here; without the coupon file, the coupon details are
            // shown but no discount or countdown is set up.
            if (file.exists() && chargeInfos.size() > 0) {
                // 优惠券生效
                selectHighestVip();
                ChargeInfo vipInfo = chargeInfos.get(vipAdapter.selectedPosition);
                // Here a price of exactly 90 is also discounted. For example, "90" with a "10"
                // coupon gives "80.0".
                if (Float.parseFloat(vipInfo.getPromotionPrice()) >= 90) {
                    currentPrice = (Float.parseFloat(vipInfo.getPromotionPrice())
                            - Float.parseFloat(coupon.price)) + "";
                } else {
                    currentPrice = vipInfo.getPromotionPrice();
                }
                // The row is made non-clickable once a coupon is in effect, and couponApplied is
                // set for startPay and grid clicks.
                couponLayout.setClickable(false);
                couponApplied = true;
                couponLayout.setVisibility(View.VISIBLE);
                priceText.setText("总计：￥" + currentPrice);

                // Times are in seconds. For example, an end_time 1000 seconds ahead gives
                // validSecond 1000 and a countdown of 1,000,000 ms.
                long currentTime = System.currentTimeMillis() / 1000;
                long endTime = Long.parseLong(coupon.end_time);
                long validSecond = endTime - currentTime;
                // An already expired coupon only hides the row; the discounted price and
                // couponApplied stay set, and startPay falls back to originalPrice by checking
                // end_time again.
                if (validSecond < 0) {
                    couponLayout.setVisibility(View.GONE);
                } else {
                    // 按优惠券总时长决定倒计时显示的单位
                    long cha = Long.parseLong(coupon.end_time) - Long.parseLong(coupon.start_time);
                    DynamicConfig countdownConfig;
                    DynamicConfig.Builder builder = new DynamicConfig.Builder();
                    if (cha < 3600) {
                        builder = builder.setShowDay(false)
                                .setShowHour(true)
                                .setShowMinute(true)
                                .setShowSecond(true)
                                .setShowMillisecond(false);
                    } else if (cha < 24 * 3600) {
                        builder = builder.setShowDay(false)
                                .setShowHour(true)
                                .setShowMinute(true)
                                .setShowSecond(true)
                                .setShowMillisecond(false);
                    } else {
                        builder = builder.setShowDay(true)
                                .setShowHour(true)
                                .setShowMinute(true)
                                .setShowSecond(true)
                                .setShowMillisecond(false);
                    }
                    countdownConfig = builder.build();
                    couponCountdown.dynamicShow(countdownConfig);
                    couponCountdown.start(validSecond * 1000);
                    // On expiry a coupon_over event is posted, which this same method handles by
                    // deleting the coupon file and restoring the plain price.
                    couponCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                        @Override
                        public void onEnd(CountdownView cv) {
                            RxBus.get().post("refresh", new BusEvent("coupon_over"));
                        }
                    });
                }
            }
        } else if (refreshCode.equals("coupon_use")) {
            couponLayout.setVisibility(View.GONE);
        } else if (refreshCode.equals("coupon_over")) {
            // 优惠券结束时
            File file = new File(AppPaths.getCachePath());
            // Deleting the file makes later grid clicks treat the coupon as absent, and
            // selectHighestVip restores the undiscounted price of the longest plan.
            file.delete();
            couponLayout.setVisibility(View.GONE);
            couponApplied = false;
            selectHighestVip();
        } else if (refreshCode.equals("userinfo")) {
            //用户信息改变动态刷新
            refreshUserInfo();
        } else if (refreshCode.equals("vip_index") && event.count == 0) {
            // 再次选择
            try {
                // The try covers a position outside the list, a null coupon on prices of 90 or
                // more, and non-numeric prices; any of these leaves the previous price and
                // selection in place.
                originalPrice = chargeInfos.get(event.position).getPromotionPrice();
                if (Float.parseFloat(chargeInfos.get(event.position).getPromotionPrice()) >= 90) {
                    currentPrice = (Float.parseFloat(chargeInfos.get(event.position).
                            getPromotionPrice()) - Float.parseFloat(coupon.price)) + "";
                } else {
                    currentPrice = chargeInfos.get(event.position).getPromotionPrice();
                }
                // originalPrice ends up equal to the possibly discounted price, so startPay's
                // under-90 check sees the discounted value.
                originalPrice = currentPrice;

                priceText.setText("总计：￥" + currentPrice);

                vipAdapter.selectedPosition = event.position;
                vipAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 检查vip状态
    private void refreshUserInfo() {
        // 查看本地用户信息
        String avatarUrl = UserInfo.getInstance(getContext()).photo;
        // The placeholder shows until the avatar loads, and stays if the URL fails.
        ImageLoader loader = ImageLoader.with(getContext());
        loader.placeholder(R.mipmap.icon_default_head);
        loader.load(avatarUrl);
        loader.into(headImage);
        // A nickname stored as the literal text "null" is treated as absent, and the default label
        // is shown instead.
        if (StringUtils.isNotEmpty(UserInfo.getInstance(getContext()).name) && !UserInfo.getInstance(getContext()).name.equals("null")) {
            nameText.setText(UserInfo.getInstance(getContext()).name);
        } else if (StringUtils.isNotEmpty(UserInfo.getInstance(getContext()).name)) {
            // Both fallback branches show the same default label.
            nameText.setText("普通会员");
        } else {
            nameText.setText("普通会员");
        }
        String vipEndtime = SettingsStore.getInstance().getVipEndTime();
        SettingsStore.getInstance().getSVipEndTime();
        // The pipe is escaped because split takes a regex. Part 0 is the tip for non-VIP users and
        // part 2 for VIP users; fewer than three parts fall back to a fixed VIP tip.
        String[] vipText = SettingsStore.getInstance().getVipTextSize().split("\\|");
        vipType = SettingsStore.getInstance().getVipStatus();
        // Only status "1" is treated as VIP; an empty status or any other value shows the
        // not-opened text.
        if (StringUtils.isEmpty(vipType)) {
            // 非vip
            vipTimeText = "您还没有开通";
            vipTip = vipText[0];
        } else {
            if (vipType.equals("1")) {
                if (StringUtils.isEmpty(vipEndtime)) {
                    vipTimeText = "-";
                } else {
                    // The first four characters are read as the year. An end year more than 30
                    // years after the current year shows as lifetime membership; otherwise the
                    // first 10 characters are shown, so the stored end time must be at least that
                    // long.
                    int qty = Integer.parseInt(vipEndtime.substring(0, 4));
                    if ((qty - Integer.parseInt(CommonUtils.formatDate(System.currentTimeMillis() / 1000 + "", "yyyy"))) > 30) {
                        vipTimeText = "终身会员";
                    } else {
                        vipTimeText = vipEndtime.substring(0, 10) + "到期";
                    }
                }
                if (vipText.length > 2) {
                    vipTip = vipText[2];
                } else {
                    vipTip = "开通VIP普通主播无限使用";
                }
            } else {
                vipTimeText = "您还没有开通";
                vipTip = vipText[0];
            }
        }
        vipTimeView.setText(vipTimeText);
        vipTipView.setText(vipTip);
    }

    @Override
    public void onClick(View v) {
        // Each case resolves one clicked view id; ids without a case fall to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.m_alipay_ll:
                payType = 2;
                wxChooseIcon.setImageResource(R.mipmap.icon_unchoose);
                aliChooseIcon.setImageResource(R.mipmap.icon_choice_red);
                break;
            case R.id.m_wxpay_ll:
                payType = 1;
                wxChooseIcon.setImageResource(R.mipmap.icon_choice_red);
                aliChooseIcon.setImageResource(R.mipmap.icon_unchoose);
                break;
            case R.id.m_pay_tv:
                if (UserInfo.getInstance(getContext()).isLoggedIn()) {
                    // If the terms are not yet accepted, the dialog's agree callback ticks the box
                    // and continues straight into payment, so one tap both accepts and pays.
                    if (!agreed) {
                        ShowVipXieyiDialog xieyiDialog = new ShowVipXieyiDialog(
                                getContext()
                        );
                        xieyiDialog.setXieyiListener(new AgreementListener() {
                            @Override
                            public void onAgree() {
                                agreeIcon.setImageResource(R.mipmap.icon_choice_red);
                                agreed = true;
                                startPay();
                            }
                        });
                        xieyiDialog.show();
                    } else {
                        startPay();
                    }
                } else {
                    // 未登录提示登录
                    final CoinNotEnoughDialog coinDialog;
                    // Logged-out users get a prompt whose confirm button starts the login flow,
                    // and no payment is attempted.
                    coinDialog = new CoinNotEnoughDialog(getContext(),
                            "温馨提示", "您尚未登录，请先登录!", "登录", "取消");
                    coinDialog.setListener(new ConfirmDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            CommonUtils.startLogin(getActivity());
                        }

                        @Override
                        public void onCancel() {
                            coinDialog.dismiss();
                        }
                    });
                    coinDialog.show();
                }
                break;
            case R.id.m_xieyi_tv:
                HelpActivity.start(getActivity(), "会员协议", "" +
                        "http://www.studio.example/newapp/default/#/pages/agreement/agreement?app=" +
                        "促销广告配音&c=示例软件工作室&type=py&abb=示例软件");
                break;
            case R.id.m_agree_iv:
                // Toggles acceptance; the icon and the agreed flag must change together, since the
                // pay button reads only the flag.
                if (agreed) {
                    agreed = false;
                    agreeIcon.setImageResource(R.mipmap.icon_pay_unchoice);
                } else {
                    agreeIcon.setImageResource(R.mipmap.icon_choice_red);
                    agreed = true;
                }
                break;
            case R.id.membership_agreement_tv:
                HelpActivity.start(getActivity(), "会员协议", "" +
                        "http://www.studio.example/newapp/default/#/pages/agreement/agreement?app=" +
                        "促销广告配音&c=示例软件工作室&type=py&abb=示例软件");
                break;
            default:
                break;
        }
    }

    private void startPay() {
        // 微信或支付宝充值
        if (Float.parseFloat(originalPrice) < 90) {
            couponApplied = false;
        }
        if (couponApplied) {
            // A coupon that expired since it was applied falls back to the undiscounted price
            // without clearing couponApplied.
            if (Long.parseLong(coupon.end_time) - System.currentTimeMillis() / 1000 <= 0) {
                currentPrice = originalPrice;
            }
        }
        // Set before verification so a later pay_vip_success event knows this fragment started the
        // payment and may delete the coupon file.
        payRequested = true;
        CommonUtils.verifyPayment(getActivity(), payType, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only callback position 1 continues to payment. The helper receives the pay type
                // as "1" or "2", the charged price and the original price, both parsed as doubles,
                // so "108.0"-style strings from the discount math parse fine.
                if (position == 1) {
                    if (payType == 1) {
                        WxPayHelper.getInstance(getContext())
                                .startGoodsPay(productId, "1",
                                        Double.parseDouble(currentPrice),
                                        Double.parseDouble(originalPrice),
                                        payCount, getContext());
                    } else {
                        AliPayHelper.getInstance(getContext())
                                .startGoodsPay(productId, "2",
                                        Double.parseDouble(currentPrice),
                                        Double.parseDouble(originalPrice),
                                        payCount, getContext());
                    }
                }
            }
        });
    }
}
