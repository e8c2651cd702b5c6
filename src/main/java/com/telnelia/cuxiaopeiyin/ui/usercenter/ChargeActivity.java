/*
 * Runs the membership purchase screen. It loads products for the membership or points-pack tab,
 * and coupons for non-members. The user can pick a product, claim a time-limited coupon and pay
 * through the shared MemberPaymentHelper. Each network reply is checked against a request counter
 * and a payKey/secret snapshot taken at send time, and canPay gates every action, so a logout or
 * account switch drops stale results and reloadState resets the page. Coupon claims are stored in
 * private SharedPreferences as expiry seconds per account and coupon, and refreshTask re-renders
 * countdowns every second. The pay button path runs through the login, PayGuard, agreement and
 * payment-method checks into presenter.startPayment, and the outcome comes back through
 * onStatusChanged.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SubscriptionAgreementConfig;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.member.pay.CouponUtils;
import com.telnelia.cuxiaopeiyin.member.pay.MemberPaymentHelper;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.member.pay.VipInfo;
import com.telnelia.cuxiaopeiyin.member.security.PayGuard;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.widget.NavigationTabStrip;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

import okhttp3.Call;

/**
 * 会员中心页面
 */
public class ChargeActivity extends BaseActivity implements MemberPaymentHelper.PaymentStatusListener {

    /**
     * Tab that returns to membership packages; the tab row holding it is only visible for members.
     */
    private TextView memberTab;
    private TextView oilTab;
    /**
     * Shows the loading, empty and error messages and is also tappable: a tap opens login when
     * signed out and reloads products otherwise.
     */
    private TextView statusText;
    /**
     * Coupon banner. It is visible only while getSelectedCoupon returns a coupon, and clickable
     * only until that coupon is claimed.
     */
    private View couponView;
    private TextView noteText;
    private TextView agreementsText;
    private LinearLayout productsLayout;
    private Button payButton;
    private CheckBox agreeCheck;
    /**
     * Set by ChargeActivity_ViewBinding (ButterKnife, from BaseActivity): the root, pager and tab
     * strip of the layout; this screen draws its own tabs and reads none of them.
     */
    LinearLayout mRootLl;
    ViewPager mViewPager;
    NavigationTabStrip tab;

    private MemberPaymentHelper presenter;
    /**
     * Maps couponKey to a claimed coupon's expiry in epoch seconds. A missing key means unclaimed,
     * and a stored value caps getExpireTime.
     */
    private SharedPreferences claimPrefs;

    /**
     * payKey and secret are session values captured by initIdentifiers. canPay compares them with
     * the live session, and couponKey mixes them in so claims are kept per account.
     */
    private String payKey;
    private String secret;
    /**
     * Signature built at snapshot time; canPay requires it to equal a freshly built one, and it
     * must be set before canPay is first called.
     */
    private String accountId;
    /**
     * Membership as of the last refreshMemberTabs. It can lag isMember(), and reloadState compares
     * the two to decide whether to reload.
     */
    private boolean memberMode;
    /**
     * True while the points-pack tab is active. refreshMemberTabs forces it false for non-members,
     * so oilMode always implies memberMode after that call.
     */
    private boolean oilMode;
    /**
     * True while the product request is outstanding; it keeps the pay button disabled.
     */
    private boolean loading;
    /**
     * Whether the selected coupon had a running countdown on the previous refreshTask tick, used
     * to catch the tick on which it expires.
     */
    private boolean couponShown;
    /**
     * Deferred request from the launch intent to open the points tab. It is applied once the
     * status refresh confirms membership, and any tab tap or reset cancels it.
     */
    private boolean switchToOil;
    /**
     * Set first in onDestroy, so late callbacks and timer ticks become no-ops.
     */
    private boolean destroyed;

    /**
     * In-flight product-list request (code 10201), cancelled before each resend and in
     * cancelRequests.
     */
    private Call couponRequest;
    /**
     * In-flight coupon request (code 10202).
     */
    private Call productRequest;
    /**
     * Bumped for each product-list load and on reset. A product reply is applied only if the id it
     * captured still matches.
     */
    private int couponRequestId;
    /**
     * Captured by loadOilProducts, so only the newest coupon reply is applied.
     */
    private int productRequestId;             // 取值: 0~非负整数递增
    /**
     * Coupons for non-members. It stays empty for members because loadOilProducts clears it and
     * skips the request.
     */
    private List<CouponUtils.Coupon> coupons = Collections.emptyList();
    private List<CouponUtils.Product> products = Collections.emptyList();
    /**
     * Product that the pay button, price and note refer to. Each reload sets it to null, and a
     * successful load defaults it to the first product.
     */
    private CouponUtils.Product selectedProduct;

    // dialog
    private Dialog paymentDialog;
    private Dialog agreementDialog;
    private Dialog couponDialog;
    /**
     * Limits the back-press coupon offer to once until reloadState clears it.
     */
    private boolean couponExitShown;

    // payment
    private CouponUtils.Product pendingProduct;
    /**
     * Together with pendingProduct, describes the open coupon dialog. Both are null whenever
     * couponDialog is null, and updateCouponDialog does nothing without them.
     */
    private CouponUtils.Coupon pendingCoupon;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ticks once a second on the main thread. It reschedules itself, so only
     * removeCallbacksAndMessages in onDestroy stops it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            CouponUtils.Coupon selected = getSelectedCoupon();
            // Only a claimed, unexpired coupon counts down. For an unclaimed coupon getExpireTime
            // is min(expireTime, 0), which is at most 0 and so never later than now.
            boolean shownNow = selected != null
                    && getExpireTime(selected) > currentTimeSeconds();
            // Redraws the button on every tick while a countdown runs, on the tick it ends, and
            // when the banner is still visible although no coupon is selected, so the banner gets
            // hidden.
            if (shownNow || couponShown || selected == null && couponView.getVisibility() == View.VISIBLE) {
                updatePayButton();
            }
            // The countdown has just ended, so the cards are re-rendered without the coupon
            // discount in their prices.
            if (couponShown && !shownNow) {
                refreshProductList();
            }
            couponShown = shownNow;
            updateCouponDialog();
            mainHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Index 1 asks for the points-pack tab; initViews applies it at once for members or later
     * through switchToOil. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    public static void start2(Context context, int index) {
        Intent intent = new Intent(context, ChargeActivity.class).putExtra("index", index);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_charge;
    }

    @Override
    protected void initViews() {
        // Registered for "refresh" events handled by onMemberRefresh; unregistered in onDestroy.
        RxBus.get().register(this);
        CommonUtils.applyStatusBar(this, findViewById(R.id.m_root_ll));
        memberTab = findViewById(R.id.member_tab);
        oilTab = findViewById(R.id.member_oil_tab);
        statusText = findViewById(R.id.member_status);
        couponView = findViewById(R.id.member_coupon);
        noteText = findViewById(R.id.member_note);
        agreementsText = findViewById(R.id.member_agreements);
        productsLayout = findViewById(R.id.member_products);
        payButton = findViewById(R.id.member_pay);
        agreeCheck = findViewById(R.id.member_agree);
        claimPrefs = getSharedPreferences("member_coupon_claims_v1", Context.MODE_PRIVATE);
        presenter = MemberPaymentHelper.getInstance(this);
        // The helper is obtained through getInstance and holds this listener, so onDestroy must
        // remove it.
        presenter.addListener(this);

        findViewById(R.id.member_back).setOnClickListener(this::onBackClick);
        memberTab.setOnClickListener(this::onMemberTabClick);
        oilTab.setOnClickListener(this::onOilTabClick);
        statusText.setOnClickListener(this::onMemberStatusClick);
        couponView.setOnClickListener(this::onCouponClick);
        payButton.setOnClickListener(this::onPayClick);
        initAgreements();
        MemberBenefitsView.addBenefitGrid((LinearLayout) findViewById(R.id.member_privileges), this::showPrivilegesDialog);

        // Must run before refreshProducts, because canPay calls accountId.equals.
        initIdentifiers();
        // Example: a member launched with index 1 gets oilMode true and switchToOil false. A user
        // not yet known as a member gets oilMode false and switchToOil true, which is resolved
        // after PayManager's status callback.
        oilMode = getIntent().getIntExtra("index", 0) == 1 && isMember();
        switchToOil = getIntent().getIntExtra("index", 0) == 1 && !oilMode;
        refreshProducts();
        mainHandler.post(refreshTask);
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag("refresh")})
    public void onMemberRefresh(BusEvent info) {
        if (destroyed || presenter == null) {
            return;
        }
        if ("userinfo".equals(info.code) || "vip".equals(info.code)) {
            reloadState();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so callbacks arriving during teardown return early.
        destroyed = true;
        RxBus.get().unregister(this);
        cancelRequests();
        mainHandler.removeCallbacksAndMessages(null);
        if (presenter != null) {
            presenter.removeListener(this);
        }
        if (paymentDialog != null) {
            paymentDialog.dismiss();
        }
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
        // Uses dismissCouponDialog so the exit listener cannot call finish() during teardown.
        dismissCouponDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A back press on the membership tab by a non-member, with no payment running, shows the
        // first coupon once as an exit offer if it is unclaimed. Closing that offer without
        // claiming then finishes the screen.
        if (!presenter.isLoading() && !couponExitShown && !memberMode && canPay()) {
            CouponUtils.Coupon selected = getSelectedCoupon();
            if (selected != null && !claimPrefs.contains(couponKey(selected))) {
                couponExitShown = true;
                showCoupon(true);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter == null) {
            return;
        }
        // A resume after login or after an external payment app can change the session or the
        // membership; reloadState handles both before the helper refreshes its own state.
        reloadState();
        presenter.refresh();
    }

    @Override
    public void onStatusChanged(boolean success, boolean pending, String message) {
        if (destroyed) {
            return;
        }
        if (success) {
            // A successful payment closes any coupon offer. The dismiss listener is removed first,
            // so the screen stays open.
            dismissCouponDialog();
        }
        updatePayButton();
        if (!success && message != null && !message.isEmpty()) {
            // A non-empty failure message is passed to UrlOpener unchanged.
            ToastUtils.show(this, message);
        }
        // A pending result reloads products and membership, then hands over to PayGuard unless the
        // screen is going away.
        if (pending) {
            refreshProducts();
            if (!isFinishing() && !isDestroyed()) {
                PayGuard.getInstance().afterPayment(this);
            }
        }
    }

    private void initIdentifiers() {
        // Captures the session; canPay, isCurrentRequest and couponKey read these values back.
        payKey = UserInfo.userId;
        secret = UserInfo.getInstance().token;
        accountId = RequestSigner.buildSignature(this);
    }

    /**
     * When canPay fails, the session changed under the screen. In-flight requests are cancelled,
     * every selection, checkbox, dialog and offer flag is reset, the identifiers are re-captured
     * so canPay can pass again, and products reload, or the login prompt shows if still signed
     * out. Otherwise a reload happens only when membership changed.
     */
    private void reloadState() {
        if (!canPay()) {
            switchToOil = false;
            cancelRequests();
            // Bumping the id makes any product reply already queued fail isStillCurrent.
            couponRequestId++;
            coupons = Collections.emptyList();
            products = Collections.emptyList();
            selectedProduct = null;
            agreeCheck.setChecked(false);
            couponExitShown = false;
            if (paymentDialog != null) {
                paymentDialog.dismiss();
            }
            if (agreementDialog != null) {
                agreementDialog.dismiss();
            }
            dismissCouponDialog();
            initIdentifiers();
            refreshProducts();
            return;
        }
        if (memberMode != isMember()) {
            refreshProducts();
        }
    }

    private void refreshProducts() {
        // Signed-out path: clears the list and turns statusText into a login prompt.
        if (!canPay()) {
            refreshMemberTabs();
            selectedProduct = null;
            products = Collections.emptyList();
            productsLayout.removeAllViews();
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("请登录后查看商品，点击登录");
            updatePayButton();
            return;
        }
        refreshMemberTabs();
        // Both lists load with the current, possibly outdated memberMode. The status callback
        // below reloads them if membership or the tab changes.
        loadProducts();
        loadOilProducts();
        // Captured so the callback can tell whether the account changed while the status request
        // ran.
        String key = payKey;
        String signature = secret;
        PayManager.getInstance(this).payInternal("", null, new PayManager.PayCallback() {
            @Override
            public void onFailed(String errorMsg) {
                if (isCurrentRequest(key, signature)) {
                    refreshMemberTabs();
                    updatePayButton();
                }
            }

            @Override
            public void onSuccess() {
                if (!isCurrentRequest(key, signature)) {
                    return;
                }
                boolean oldMemberMode = memberMode;
                boolean oldOilMode = oilMode;
                refreshMemberTabs();
                // Applies the deferred points-tab request. It only takes effect if the refreshed
                // status shows membership, because oilMode takes the value of memberMode.
                if (switchToOil) {
                    switchToOil = false;
                    oilMode = memberMode;
                    refreshMemberTabs();
                }
                // Reloads only when the tab or membership actually changed, so a list already
                // shown is not thrown away.
                if (oldMemberMode != memberMode || oldOilMode != oilMode) {
                    loadProducts();
                    loadOilProducts();
                }
                updatePayButton();
            }
        });
    }

    /**
     * Any tab tap cancels the deferred switch. The tap is ignored when canPay fails, when a
     * non-member asks for points packs, or when the tab is already active. Only the product list
     * reloads; coupons do not.
     */
    private void setOilMode(boolean enabled) {
        switchToOil = false;
        if (!canPay() || enabled && !isMember() || oilMode == enabled) {
            return;
        }
        oilMode = enabled;
        refreshMemberTabs();
        loadProducts();
    }

    private void refreshMemberTabs() {
        memberMode = isMember();
        if (!memberMode) {
            oilMode = false;
        }
        findViewById(R.id.member_tabs).setVisibility(memberMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.member_hero).setVisibility(View.VISIBLE);
        oilTab.setVisibility(memberMode ? View.VISIBLE : View.GONE);
        memberTab.setSelected(!oilMode);
        oilTab.setSelected(oilMode);
        memberTab.setTextColor(getResources().getColor(oilMode ? R.color.member_secondary : R.color.member_blue));
        oilTab.setTextColor(getResources().getColor(oilMode ? R.color.member_blue : R.color.member_secondary));
        ((TextView) findViewById(R.id.member_section_title)).setText(oilMode ? "积分加油包" : "会员套餐");
        ((TextView) findViewById(R.id.member_section_hint)).setText(oilMode ? "灵活补充 按需购买" : "多种套餐 按需选择");
        findViewById(R.id.member_benefits_section).setVisibility(oilMode ? View.GONE : View.VISIBLE);
        // Coupon offers are for non-members only, so an open coupon dialog closes once the user is
        // a member.
        if (couponDialog != null && (memberMode || oilMode)) {
            dismissCouponDialog();
        }
    }

    private void loadProducts() {
        // Pre-increment gives each load a fresh id for the callback. After two quick calls the ids
        // are 1 and 2, and a late reply tagged 1 is dropped.
        int requestId = ++couponRequestId;
        String key = payKey;
        String signature = secret;
        // Clears the page into a loading state so a stale product cannot be paid for while the
        // request runs.
        selectedProduct = null;
        products = Collections.emptyList();
        productsLayout.removeAllViews();
        loading = true;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("正在加载商品…");
        updatePayButton();
        if (couponRequest != null) {
            couponRequest.cancel();
        }
        // Sends producttype "103" on the points tab and "101" otherwise.
        couponRequest = ApiClient.sendAppRequest(this, ApiPath.PRODUCT.getPath(), "10201",
                "{\"apiversion\":\"0\",\"producttype\":\"" + (oilMode ? "103" : "101") + "\"}",
                new ResultCallback() {
                    // A reply is applied only if it belongs to the newest load and the same
                    // account is still signed in.
                    private boolean isStillCurrent() {
                        return requestId == couponRequestId
                                && isCurrentRequest(key, signature);
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        if (!isStillCurrent()) {
                            return;
                        }
                        loading = false;
                        products = Collections.emptyList();
                        selectedProduct = null;
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText("商品加载失败，点击刷新");
                        updatePayButton();
                    }

                    @Override
                    public void onSuccess(String str) {
                        if (!isStillCurrent()) {
                            return;
                        }
                        try {
                            // Parsing can throw; the catch below routes that to onFailed, which
                            // shows the refresh prompt.
                            products = CouponUtils.parseProducts(str);
                            loading = false;
                            // Selects the first product by default; an empty list leaves nothing
                            // selected.
                            selectedProduct = products.isEmpty() ? null : products.get(0);
                            // Sets the empty-list text every time but shows it only when the list
                            // is empty.
                            statusText.setText("暂无可购买商品，点击刷新");
                            statusText.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
                            refreshProductList();
                        } catch (Exception e) {
                            logError("10201", e);
                            onFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMsg) {
                        // The two-argument failure variant ignores the code and reuses the
                        // one-argument handling.
                        onFailed(errorMsg);
                    }
                });
    }

    private void loadOilProducts() {
        // Loads coupons. They are cleared and the cards redrawn first, so no stale discount is
        // shown; members never request coupons.
        int requestId = ++productRequestId;
        coupons = Collections.emptyList();
        refreshProductList();
        if (memberMode) {
            return;
        }
        String key = payKey;
        String signature = secret;
        if (productRequest != null) {
            productRequest.cancel();
        }
        productRequest = ApiClient.sendAppRequest(this, ApiPath.PRODUCT.getPath(), "10202",
                "{\"scene\":\"default\"}",
                new ResultCallback() {
                    @Override
                    public void onFailed(String errorMsg) {
                        if (requestId == productRequestId && isCurrentRequest(key, signature)) {
                            coupons = Collections.emptyList();
                            refreshProductList();
                        }
                    }

                    @Override
                    public void onSuccess(String str) {
                        // Also drops the reply if the user became a member meanwhile, because
                        // coupons are for non-members.
                        if (requestId != productRequestId || !isCurrentRequest(key, signature) || isMember()) {
                            return;
                        }
                        try {
                            coupons = CouponUtils.parseCoupons(str);
                        } catch (Exception e) {
                            logError("10202", e);
                            coupons = Collections.emptyList();
                        }
                        refreshProductList();
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMsg) {
                        onFailed(errorMsg);
                    }
                });
    }

    private void refreshProductList() {
        // Each card's price comes from getPayPrice, and a tapped card is reported to
        // onPaymentOptionSelectedDummy.
        MemberCardBuilder.renderMemberCards(productsLayout, products, selectedProduct, oilMode, this::getPayPrice, this::onPaymentOptionSelectedDummy);
        updatePayButton();
    }

    /**
     * Central re-render of the button, banner, discount row and note; refreshTask calls it every
     * second, so it must stay cheap.
     */
    private void updatePayButton() {
        // Guards calls made before initViews has looked up the views.
        if (payButton == null) {
            return;
        }
        CouponUtils.Coupon selected = getSelectedCoupon();
        // The banner coupon comes from the first product that has one, while the price uses the
        // best coupon for the selected product.
        CouponUtils.Coupon effective = selectCoupon(selectedProduct);
        boolean usable = isCouponUsable(effective);
        String price = selectedProduct == null ? "" : CouponUtils.calcFinalPrice(selectedProduct, effective, usable,
                effective == null ? 0L : getExpireTime(effective), currentTimeSeconds(), memberMode);
        // Disabled while signed out or invalid, with nothing selected, during product loading,
        // during a payment, or on the points tab without membership.
        payButton.setEnabled(canPay() && selectedProduct != null && !loading && !presenter.isLoading() && (!oilMode || isMember()));
        payButton.setText(selectedProduct == null ? "请刷新商品" : "确认协议并支付" + price + "元");
        couponView.setVisibility(selected == null ? View.GONE : View.VISIBLE);
        if (selected != null) {
            // A claimedAt of 0 means unclaimed: the banner shows the eligibility hint and the
            // claim action instead of a countdown.
            long claimedAt = claimPrefs.getLong(couponKey(selected), 0L);
            ((TextView) findViewById(R.id.member_coupon_amount)).setText("¥" + CouponUtils.formatAmount(selected.amount));
            ((TextView) findViewById(R.id.member_coupon_name)).setText(selected.desc.isEmpty() ? "新人专享优惠券" : selected.desc);
            ((TextView) findViewById(R.id.member_coupon_time)).setText(claimedAt > 0L
                    ? "优惠剩余 " + formatCountdown(getExpireTime(selected) - currentTimeSeconds()) : "仅限非会员 · 终身会员可用");
            ((TextView) findViewById(R.id.member_coupon_action)).setText(claimedAt > 0L ? "已领取" : "立即领取");
            // The banner stays clickable only until the coupon is claimed and while no payment
            // runs.
            couponView.setEnabled(claimedAt == 0L && !presenter.isLoading());
        }

        // The struck-through old price and countdown row show only when the effective coupon is
        // claimed, unexpired and applies to the selected product.
        findViewById(R.id.member_pay_details).setVisibility(usable ? View.VISIBLE : View.GONE);
        if (usable) {
            TextView old = findViewById(R.id.member_pay_old);
            old.setText("¥" + CouponUtils.formatAmount(selectedProduct.realPrice));
            old.setPaintFlags(old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView) findViewById(R.id.member_pay_countdown)).setText("终身会员立减¥" + CouponUtils.formatAmount(effective.amount)
                    + "  优惠剩余 " + formatCountdown(getExpireTime(effective) - currentTimeSeconds()));
        }
        String note = "";
        if (selectedProduct != null) {
            // Auto-renew products add a line about subscription management under the product name.
            note = selectedProduct.name + (selectedProduct.subscribed ? "\n连续订阅，可在续费管理中取消自动续费。" : "");
        }
        noteText.setText(note);
        noteText.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onCouponClick(View view) {
        showCoupon(false);
    }

    /**
     * When forExit is true a back press is being intercepted, so every path that shows no dialog
     * must call finish() itself.
     */
    private void showCoupon(boolean forExit) {
        if (presenter.isLoading()) {
            return;
        }
        CouponUtils.Coupon coupon = getSelectedCoupon();
        if (coupon == null) {
            if (forExit) {
                finish();
            }
            return;
        }
        // Finds a listed product the coupon applies to; without one there is nothing to offer.
        CouponUtils.Product product = CouponUtils.findMatchingProduct(products, coupon, isMember());
        if (product == null) {
            if (forExit) {
                finish();
            }
            return;
        }
        // Only one coupon dialog at a time; a repeat call returns without finishing, even for
        // exits.
        if (couponDialog != null) {
            return;
        }
        pendingCoupon = coupon;
        pendingProduct = product;
        // A one-element array lets the listeners below record a claim made while the dialog is
        // open.
        boolean[] claimed = {claimPrefs.contains(couponKey(coupon))};
        couponDialog = new Dialog(this, R.style.DialogStyle);
        couponDialog.setContentView(R.layout.dialog_member_coupon);
        Dialog dialog = couponDialog;
        // Both close buttons go through the dismiss listener, which ends an exit offer.
        dialog.findViewById(R.id.coupon_dialog_close).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.coupon_dialog_leave).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.coupon_dialog_claim)
                .setOnClickListener(v -> onCouponClaim(claimed, coupon, product, dialog, v));
        dialog.setOnDismissListener(d -> onCouponDialogDismiss(forExit, claimed, d));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the screen width minus 48dp; -2 is WRAP_CONTENT height.
            window.setLayout(getResources().getDisplayMetrics().widthPixels - MemberCardBuilder.dp(this, 48), -2);
            window.setGravity(Gravity.CENTER);
        }
        // Fills the texts now; refreshTask keeps them current afterwards.
        updateCouponDialog();
    }

    /**
     * The first tap claims the coupon and relabels the dialog. Once claimed, a tap closes the
     * dialog and starts the pay flow.
     */
    private void onCouponClaim(boolean[] claimed, CouponUtils.Coupon coupon, CouponUtils.Product product, Dialog dialog, View v) {
        if (!claimed[0]) {
            if (tryClaimCoupon(coupon, product)) {
                claimed[0] = true;
                updateCouponDialog();
            }
            return;
        }
        // Because claimed[0] is true, this dismiss clears the pending state without finishing the
        // screen.
        dialog.dismiss();
        onPayClicked();
    }

    private void onCouponDialogDismiss(boolean forExit, boolean[] claimed, DialogInterface dialog) {
        couponDialog = null;
        pendingCoupon = null;
        pendingProduct = null;
        // An exit offer closed without claiming completes the interrupted back press.
        if (forExit && !claimed[0]) {
            finish();
        }
    }

    /**
     * Removes the listener before dismissing, so a programmatic close never triggers the exit
     * finish(). The pending state is cleared even when no dialog exists.
     */
    private void dismissCouponDialog() {
        if (couponDialog != null) {
            couponDialog.setOnDismissListener(null);
            couponDialog.dismiss();
        }
        couponDialog = null;
        pendingCoupon = null;
        pendingProduct = null;
    }

    private void updateCouponDialog() {
        if (couponDialog == null || pendingCoupon == null || pendingProduct == null) {
            return;
        }
        boolean claimed = claimPrefs.contains(couponKey(pendingCoupon));
        // The offer is live only if the account is still valid, the product is still listed and
        // the coupon applies. isWithin gets the capped expiry for a claimed coupon and 0 for an
        // unclaimed one.
        boolean available = canPay() && products.contains(pendingProduct) && pendingCoupon.isApplicableTo(pendingProduct, isMember())
                && pendingCoupon.isAvailable(claimed ? getExpireTime(pendingCoupon) : 0L, currentTimeSeconds());
        ((TextView) couponDialog.findViewById(R.id.coupon_dialog_title)).setText(claimed ? "领取成功" : "新人专享优惠");
        ((TextView) couponDialog.findViewById(R.id.coupon_dialog_description)).setText(
                pendingCoupon.desc.isEmpty() ? "专属福利，开通终身会员更划算" : pendingCoupon.desc);
        ((TextView) couponDialog.findViewById(R.id.coupon_dialog_amount)).setText("¥" + CouponUtils.formatAmount(pendingCoupon.amount));
        ((TextView) couponDialog.findViewById(R.id.coupon_dialog_time)).setText(!available ? "优惠已结束"
                : claimed ? "优惠剩余 " + formatCountdown(getExpireTime(pendingCoupon) - currentTimeSeconds()) : "领取后限时使用");
        ((TextView) couponDialog.findViewById(R.id.coupon_dialog_price)).setText(pendingProduct.getLabel(false) + "  券后 ¥"
                + CouponUtils.formatAmount(pendingProduct.realPrice.subtract(pendingCoupon.amount)));
        TextView original = couponDialog.findViewById(R.id.coupon_dialog_original);
        original.setText("原价 ¥" + CouponUtils.formatAmount(pendingProduct.realPrice));
        original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        Button claim = couponDialog.findViewById(R.id.coupon_dialog_claim);
        claim.setText(!available ? "优惠已结束" : claimed ? "立即使用优惠" : "立即领取");
        // Claiming or using is blocked once the offer has ended or while a payment runs.
        claim.setEnabled(available && !presenter.isLoading());
        ((TextView) couponDialog.findViewById(R.id.coupon_dialog_leave)).setText(claimed ? "稍后使用" : "暂不领取");
    }

    /**
     * Shown when paying without the agreement box ticked; an open dialog is not stacked.
     */
    private void showAgreementDialog() {
        if (agreementDialog != null && agreementDialog.isShowing()) {
            return;
        }
        // Captures the selection so the confirmation can detect a product change made while the
        // dialog was open.
        CouponUtils.Product meta = selectedProduct;
        Dialog dialog = agreementDialog = new Dialog(this, R.style.DialogStyle);
        View view = getLayoutInflater().inflate(R.layout.dialog_member_agreement, null);
        setAgreementText(view.findViewById(R.id.member_agreement_text));
        view.findViewById(R.id.member_agreement_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.member_agreement_continue)
                .setOnClickListener(v -> onAgreementConfirm(dialog, meta, v));
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }
        // The width, 84% of the screen, is set after show(); -2 is WRAP_CONTENT height.
        dialog.show();
        if (window != null) {
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.84F), -2);
        }
    }

    /**
     * Continue ticks the checkbox and re-enters the pay flow, but only if the same product is
     * still selected and the button is enabled; otherwise it just closes.
     */
    private void onAgreementConfirm(Dialog dialog, CouponUtils.Product meta, View v) {
        dialog.dismiss();
        if (canPay() && selectedProduct == meta && payButton.isEnabled()) {
            agreeCheck.setChecked(true);
            onPayClicked();
        }
    }

    private void showPrivilegesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("会员专享权益");
        builder.setMessage(
                "普通主播、金牌主播、情绪主播\n免费导出、单次长文配音\n背景音乐、循环播放\n\n具体使用额度和期限以会员中心及账号权益为准。");
        builder.setPositiveButton("查看服务说明", this::openMemberService);
        builder.setNegativeButton("关闭", null);
        builder.show();
    }

    private void initAgreements() {
        setAgreementText(agreementsText);
    }

    /**
     * Shared by the inline agreement line and the agreement dialog.
     */
    private void setAgreementText(TextView view) {
        SpannableStringBuilder builder = new SpannableStringBuilder("我已阅读并同意");
        appendLink(builder, "《会员服务协议》", null);
        builder.append("和");
        appendLink(builder, "《订阅服务协议》", SubscriptionAgreementConfig.secretUrl);
        view.setText(builder);
        // LinkMovementMethod is needed for the ClickableSpan taps to reach onClick; a transparent
        // highlight avoids a tap flash.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

    private void appendLink(SpannableStringBuilder builder, String text, String url) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A link without a URL opens the member service screen.
                if (url == null) {
                    MemberServiceActivity.start(ChargeActivity.this);
                } else {
                    // The title drops the first and last characters, e.g. "《订阅服务协议》" becomes
                    // "订阅服务协议".
                    HelpActivity.start(ChargeActivity.this, text.substring(1, text.length() - 1), url);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Links use the member blue without an underline.
                ds.setColor(getResources().getColor(R.color.member_blue));
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void onMemberTabClick(View view) {
        setOilMode(false);
    }

    private void onOilTabClick(View view) {
        setOilMode(true);
    }

    /**
     * Signed-out users are sent to login; otherwise a tap retries the product load.
     */
    private void onMemberStatusClick(View view) {
        if (!UserInfo.getInstance().isLoggedIn()) {
            CommonUtils.startLogin(this);
            return;
        }
        refreshProducts();
    }

    private void onPayClick(View view) {
        onPayClicked();
    }

    /**
     * Checks run in a fixed order: an enabled button with a selection, then login, then PayGuard,
     * then the agreement, then the payment method. Each check that fails ends the flow.
     */
    private void onPayClicked() {
        if (!payButton.isEnabled() || selectedProduct == null || !canPay()) {
            return;
        }
        if (!UserInfo.getInstance().isLoggedIn()) {
            CommonUtils.startLogin(this);
            return;
        }
        // PayGuard may take over the flow and stop it here.
        if (PayGuard.getInstance().intercept(this)) {
            return;
        }
        if (!agreeCheck.isChecked()) {
            showAgreementDialog();
            return;
        }
        // 自动续费商品直接走支付宝（2）
        if (selectedProduct.subscribed) {
            // Skips the method dialog; onPaymentOptionSelected refuses WeChat (type 1) for
            // auto-renew products anyway.
            onPaymentOptionSelected(selectedProduct, 2);
        } else {
            showPaymentDialog();
        }
    }

    private void onPaymentCloseClick(View view) {
        paymentDialog.dismiss();
    }

    /**
     * Bottom sheet with the payment methods for a non-auto-renew product; nothing opens during a
     * payment or when canPay fails.
     */
    private void showPaymentDialog() {
        if (selectedProduct == null) {
            return;
        }
        if (presenter.isLoading() || !canPay()) {
            return;
        }
        // Captured so a tap on an option refers to the product shown, which
        // onPaymentOptionSelected checks again.
        CouponUtils.Product meta = selectedProduct;
        paymentDialog = new Dialog(this, R.style.DialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_member_payment, null);
        View wechatView = dialogView.findViewById(R.id.member_payment_wechat);
        // The WeChat option is hidden unless the config enables it.
        wechatView.setVisibility(RemoteConfig.getInstance(this).isWechatPayEnabled() ? View.VISIBLE : View.GONE);
        // 支付方式: 1 微信, 2 支付宝
        bindPaymentOption(wechatView, 1, meta);
        bindPaymentOption(dialogView.findViewById(R.id.member_payment_alipay), 2, meta);
        dialogView.findViewById(R.id.member_payment_close).setOnClickListener(this::onPaymentCloseClick);
        paymentDialog.setContentView(dialogView);
        Window window = paymentDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomAnimStyle);
        }
        paymentDialog.show();
        if (window != null) {
            // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height, applied after show().
            window.setLayout(-1, -2);
        }
    }

    private void bindPaymentOption(View view, int type, CouponUtils.Product meta) {
        view.setOnClickListener(v -> onPaymentOptionClick(meta, type, v));
    }

    private void onPaymentOptionClick(CouponUtils.Product meta, int type, View v) {
        paymentDialog.dismiss();
        onPaymentOptionSelected(meta, type);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * m_back_iv, wired by ChargeActivity_ViewBinding: the same as the back button.
     */
    void onViewClicked(View view) {
        onBackClick(view);
    }

    /**
     * Card tap handler: it is ignored while a payment runs; otherwise it selects the card and
     * redraws prices and the button.
     */
    private void onPaymentOptionSelectedDummy(CouponUtils.Product recordMeta) {
        if (presenter.isLoading()) {
            return;
        }
        selectedProduct = recordMeta;
        refreshProductList();
    }

    private void onPaymentOptionSelected(CouponUtils.Product meta, int type) {
        // Re-checks everything, because the dialog that called this may be stale: the product must
        // still be selected, no payment may run, and the points tab requires membership.
        if (!canPay() || selectedProduct != meta || presenter.isLoading() || oilMode && !isMember()) {
            return;
        }
        // WeChat (type 1) is refused for auto-renew products and when the config disables it.
        if (type == 1 && (meta.subscribed || !RemoteConfig.getInstance(this).isWechatPayEnabled())) {
            return;
        }
        updatePayButton();
        CouponUtils.Coupon coupon = selectCoupon(meta);
        // The coupon id is sent only when the coupon is usable for the selected product; otherwise
        // an empty string is sent.
        String couponId = isCouponUsable(coupon) ? coupon.couponId : "";
        presenter.startPayment(this, meta, couponId, oilMode, type);
    }

    private void openMemberService(DialogInterface dialog, int which) {
        MemberServiceActivity.start(this);
    }

    /**
     * Returns true when the coupon is, or already was, claimed and still valid for a listed,
     * applicable product.
     */
    private boolean tryClaimCoupon(CouponUtils.Coupon coupon, CouponUtils.Product meta) {
        if (presenter.isLoading() || !canPay() || coupon == null || !products.contains(meta)
                || !coupon.isApplicableTo(meta, isMember())) {
            return false;
        }
        // Already claimed: success depends only on whether the stored expiry is still in the
        // future.
        if (claimPrefs.contains(couponKey(coupon))) {
            return getExpireTime(coupon) > currentTimeSeconds();
        }
        long expireTime;
        try {
            // The expiry comes from the coupon and the configured claim time; if that throws, it
            // is retried with the value 300.
            expireTime = coupon.getExpiry(currentTimeSeconds(), RemoteConfig.getInstance(this).getClaimTime());
        } catch (Exception e) {
            expireTime = coupon.getExpiry(currentTimeSeconds(), 300L);
        }
        // A computed expiry that is not in the future means nothing is stored and the claim fails.
        if (expireTime <= currentTimeSeconds()) {
            updatePayButton();
            return false;
        }
        // Stores the expiry asynchronously; later reads use the in-memory value at once.
        claimPrefs.edit().putLong(couponKey(coupon), expireTime).apply();
        // Selects the coupon's product so the button price shows the discount right away.
        selectedProduct = meta;
        refreshProductList();
        return true;
    }

    /**
     * Banner coupon: the best coupon of the first product that has one. It is null for members, on
     * the points tab, or when canPay fails.
     */
    private CouponUtils.Coupon getSelectedCoupon() {
        if (oilMode || memberMode || !canPay()) {
            return null;
        }
        for (CouponUtils.Product meta : products) {
            CouponUtils.Coupon coupon = selectCoupon(meta);
            if (coupon != null) {
                return coupon;
            }
        }
        return null;
    }

    /**
     * Null for members, on the points tab or with no product; otherwise CouponUtils picks the best
     * coupon, reading claims through getClaimTime.
     */
    private CouponUtils.Coupon selectCoupon(CouponUtils.Product meta) {
        return oilMode || memberMode || meta == null ? null : CouponUtils.selectBestCoupon(coupons, meta, isMember(),
                currentTimeSeconds(), this::getClaimTime);
    }

    /**
     * Checks applicability against selectedProduct, not against the product the coupon was picked
     * for.
     */
    private boolean isCouponUsable(CouponUtils.Coupon coupon) {
        return coupon != null && getExpireTime(coupon) > currentTimeSeconds()
                && coupon.isApplicableTo(selectedProduct, isMember());
    }

    /**
     * Per-card price. The discount counts only when the coupon is claimed and unexpired.
     */
    private String getPayPrice(CouponUtils.Product meta) {
        CouponUtils.Coupon coupon = selectCoupon(meta);
        return CouponUtils.calcFinalPrice(meta, coupon, coupon != null
                && getExpireTime(coupon) > currentTimeSeconds(), coupon == null ? 0L : getExpireTime(coupon),
                currentTimeSeconds(), isMember());
    }

    /**
     * Returns 0 when the coupon was never claimed on this account.
     */
    private long getClaimTime(CouponUtils.Coupon coupon) {
        return claimPrefs.getLong(couponKey(coupon), 0L);
    }

    /**
     * The effective expiry is the earlier of the server expiry and the claim expiry. For example,
     * an expireTime of 2000 with a claim stored at 1500 gives 1500; unclaimed gives min(2000, 0) =
     * 0.
     */
    private long getExpireTime(CouponUtils.Coupon coupon) {
        return Math.min(coupon.endTime, claimPrefs.getLong(couponKey(coupon), 0L));
    }

    /**
     * The key includes the account snapshot, so claims made by another account are not seen.
     */
    private String couponKey(CouponUtils.Coupon coupon) {
        return CouponUtils.buildKey(payKey, secret, coupon.couponId);
    }

    /**
     * Negative input is clamped to 00:00:00. Days are split off, e.g. 90061 seconds gives "1天
     * 01:01:01" (1 day, then 1 h, 1 min, 1 s).
     */
    private String formatCountdown(long seconds) {
        seconds = Math.max(0L, seconds);
        String clock = String.format(Locale.CHINA, "%02d:%02d:%02d",
                (seconds / 3600L) % 24L, (seconds / 60L) % 60L, seconds % 60L);
        return seconds >= 86400L ? seconds / 86400L + "天 " + clock : clock;
    }

    private long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Reads membership live from the user cache, unlike the memberMode snapshot.
     */
    private boolean isMember() {
        return UserInfo.getInstance().isVip();
    }

    /**
     * Fails once the activity is finishing or destroyed, the signature changed, or the captured
     * identifiers no longer match the live session.
     */
    private boolean canPay() {
        return !destroyed && !isFinishing() && accountId.equals(RequestSigner.buildSignature(this))
                && VipInfo.hasSameAccount(payKey, secret, UserInfo.userId, UserInfo.getInstance().token);
    }

    /**
     * Also requires that the values captured at send time still match the current snapshot, so
     * replies from before a re-capture are dropped.
     */
    private boolean isCurrentRequest(String key, String signature) {
        return canPay() && VipInfo.hasSameAccount(key, signature, payKey, secret);
    }

    /**
     * Only cancels the requests. Callers that reset also bump counters or re-capture identifiers
     * so queued replies are ignored.
     */
    private void cancelRequests() {
        if (couponRequest != null) {
            couponRequest.cancel();
        }
        if (productRequest != null) {
            productRequest.cancel();
        }
    }

    private void logError(String methodCode, Exception e) {
    }

}
