/*
 * Shows a catalog of character packages as a two-column grid, lets the user pick one card and a
 * payment method, and pays for it through Alipay or WeChat. loadCatalog fetches and renders the
 * products, and the first valid one becomes selectedCharge. checkout runs login and config gates
 * before startPayment asks the server for an order and passes its data to the chosen payment SDK.
 * The paying flag is shared by card selection, the checkout button and every result path; it
 * blocks a second order until showPayMessage or onResume clears it. Each async callback captures
 * the account signature taken at request time and drops its result once isSameUser no longer
 * matches.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.PayUtils;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

public class CharacterPackageActivity extends BaseActivity {

    private LinearLayout catalogLayout;
    private RadioGroup paymentGroup;
    private TextView statusText;
    private TextView totalText;
    private Button checkoutButton;
    private View retryView;

    /**
     * Holds the value from RequestSigner.buildSignature, not a plain id; later calls compare it
     * with a fresh signature to detect an account change.
     */
    private String userId;
    /**
     * selectedCharge and selectedView always change together in selectCharge, and loadCatalog
     * clears both, so checkout stays disabled until a card is rendered.
     */
    private ChargeInfo selectedCharge;
    private View selectedView;
    /**
     * True from the moment startPayment commits until showPayMessage or onResume resets it; while
     * it is set, card taps and checkout are ignored.
     */
    private boolean paying;
    /**
     * Set when sendReq hands the request to WeChat; nothing in this class receives WeChat's
     * result, so the next onResume uses this flag to unlock checkout.
     */
    private boolean wxLaunched;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_character_package;
    }

    @Override
    protected void initViews() {
        applyStatusBarImmersionView(findViewById(R.id.head), true);
        ((TextView) findViewById(R.id.title)).setText(R.string.character_package);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);

        catalogLayout = findViewById(R.id.character_catalog);
        paymentGroup = findViewById(R.id.character_payment_methods);
        statusText = findViewById(R.id.character_catalog_status);
        totalText = findViewById(R.id.character_checkout_total);
        checkoutButton = findViewById(R.id.character_checkout);
        retryView = findViewById(R.id.character_catalog_retry);

        setPaymentIcon(R.id.character_pay_alipay, R.mipmap.icon_alipay);
        setPaymentIcon(R.id.character_pay_wechat, R.mipmap.icon_pay_wx);
        // The WeChat option is hidden unless ConfigCache enables it, and Alipay is checked first,
        // so a hidden option is never the starting selection.
        findViewById(R.id.character_pay_wechat)
                .setVisibility(RemoteConfig.getInstance(this).isWechatPayEnabled() ? View.VISIBLE : View.GONE);
        paymentGroup.check(R.id.character_pay_alipay);
        retryView.setOnClickListener(this::onRetryClick);
        checkoutButton.setOnClickListener(this::onCheckoutClick);
        loadCatalog();
    }

    private void loadCatalog() {
        // The signature is taken again on every load, so a retry or a reload after an account
        // switch tags the new request with the current account.
        userId = RequestSigner.buildSignature(this);
        // Responses are only applied while the account is still the one that made the request.
        final String signature = userId;
        // Resetting before the request makes a retry start from an empty grid, with checkout
        // disabled and the loading text shown.
        selectedCharge = null;
        selectedView = null;
        catalogLayout.removeAllViews();
        retryView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.character_catalog_loading);
        updateCheckoutState();

        PayUtils.startProductPurchase(this, new ResultCallback() {
            @Override
            public void onSuccess(final String value) {
                runOnUiThread(() -> {
                    if (!isSameUser(signature)) {
                        return;
                    }
                    try {
                        // Any RuntimeException from parsing or rendering ends in the failure
                        // status with a retry button instead of crashing the activity.
                        renderCatalog(PayUtils.parseProductList(value));
                    } catch (RuntimeException e) {
                        showStatus(R.string.character_catalog_failure);
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                runOnUiThread(() -> {
                    if (isSameUser(signature)) {
                        showStatus(R.string.character_catalog_failure);
                    }
                });
            }

            @Override
            public void onFailed(String title, String message) {
                // Unlike the other callbacks, this overload shows its dialog directly, without the
                // thread hop or the same-user check.
                ResultCallback.super.onFailed(title, message);
            }
        });
    }

    private void renderCatalog(List<ChargeInfo> charges) {
        LinearLayout row = null;
        if (charges != null) {
            for (ChargeInfo charge : charges) {
                // Skips null entries, a blank productId or title, and a promotionPrice that is not
                // a positive number, such as "0" or "abc"; productPriceId is not checked here.
                if (charge == null
                        || charge.productId == null
                        || charge.productId.trim().isEmpty()
                        || charge.title == null
                        || charge.title.trim().isEmpty()
                        || !isPositiveAmount(charge.promotionPrice)) {
                    continue;
                }
                // Two cards per row
                if (row == null || row.getChildCount() == 2) {
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setWeightSum(2f);
                    catalogLayout.addView(row, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                View view = getLayoutInflater().inflate(R.layout.item_character_package, row, false);
                bindChargeCard(view, charge);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                // Only the first card in a row gets an end margin, which leaves a 12dp gutter
                // between the two columns.
                params.setMarginEnd(row.getChildCount() == 0 ? dpToPx(12) : 0);
                params.bottomMargin = dpToPx(12);
                row.addView(view, params);
                // The first valid card is selected automatically, so checkout is usable as soon as
                // the catalog appears.
                if (selectedCharge == null) {
                    selectCharge(view, charge);
                }
            }
        }
        // A null list, an empty list or a list with no valid entries all show the empty message
        // together with the retry button.
        if (selectedCharge == null) {
            showStatus(R.string.character_catalog_empty);
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    private void bindChargeCard(View view, ChargeInfo charge) {
        ((TextView) view.findViewById(R.id.character_card_title)).setText(charge.title);
        ((TextView) view.findViewById(R.id.character_card_price))
                .setText(getString(R.string.character_card_price, charge.promotionPrice));
        TextView original = view.findViewById(R.id.character_card_original);
        TextView discount = view.findViewById(R.id.character_card_discount);
        // A card counts as discounted only when price is also positive and promotionPrice is
        // strictly lower; equal prices show no discount. promotionPrice has already passed
        // isPositiveAmount in renderCatalog, so that BigDecimal parses.
        boolean discounted = isPositiveAmount(charge.price)
                && new BigDecimal(charge.promotionPrice)
                .compareTo(new BigDecimal(charge.price)) < 0;
        // The original price uses INVISIBLE rather than GONE, so it keeps its space and cards with
        // and without a discount line up.
        original.setVisibility(discounted ? View.VISIBLE : View.INVISIBLE);
        discount.setVisibility(discounted ? View.VISIBLE : View.GONE);
        if (discounted) {
            original.setText(getString(R.string.character_card_original, charge.price));
            original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The rate is in tenths: promotion 6 over price 10 gives 60/10 = 6.00, shown as "6";
            // 8.5 over 10 gives 85/10 = 8.50, shown as "8.5".
            BigDecimal rate = new BigDecimal(charge.promotionPrice)
                    .movePointRight(1)
                    .divide(new BigDecimal(charge.price), 2, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            discount.setText(getString(R.string.character_card_discount, rate.toPlainString()));
        }
        view.setOnClickListener(v -> selectCharge(v, charge));
    }

    private void selectCharge(View view, ChargeInfo charge) {
        // Selection is frozen while a payment is in flight, so the charge being paid cannot change
        // under the running order.
        if (paying) {
            return;
        }
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedCharge = charge;
        view.setSelected(true);
        updateCheckoutState();
    }

    private void checkout() {
        ChargeInfo charge = selectedCharge;
        // Re-checks the account, because a selection made before an account switch must not be
        // paid under the new account.
        if (charge == null || paying || !isSameUser(userId)) {
            return;
        }
        // Each gate sends the user elsewhere and returns without setting paying, so checkout stays
        // enabled when they come back.
        if (!UserInfo.getInstance().isLoggedIn()) {
            PreLoginActivity.start(this);
            return;
        }
        if (!RemoteConfig.getInstance(this).getCouponTime()) {
            ChargeActivity.start2(this, 0);
            return;
        }
        if (LoginManager2.getInstance().requireLogin(this)) {
            return;
        }
        if (UserInfo.getInstance().needsGuestBind()) {
            LoginManager2.getInstance().promptLogin(this);
            return;
        }
        // WeChat is used only when its radio is the checked one; any other checked id pays with
        // Alipay.
        startPayment(charge,
                paymentGroup.getCheckedRadioButtonId() == R.id.character_pay_wechat);
    }

    private void startPayment(ChargeInfo charge, boolean wechat) {
        final String signature = userId;
        // Repeats checkout's account and config checks, because startPayment is reached only after
        // the checkout gates and these can change between the two.
        if (paying
                || !isSameUser(signature)
                || !RemoteConfig.getInstance(this).getCouponTime()) {
            return;
        }
        // wxApi also serves as the method flag for the callback: non-null means WeChat, null means
        // Alipay.
        IWXAPI wxApi = wechat
                ? WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
                : null;
        // Returns before paying is set, so when WeChat is missing the button stays enabled and the
        // user can pick Alipay.
        if (wxApi != null && !wxApi.isWXAppInstalled()) {
            toast("请先安装微信");
            return;
        }
        // paying is set before the network request, so further taps on checkout or on cards are
        // ignored until a result arrives.
        paying = true;
        updateCheckoutState();

        PayUtils.startPurchase(this,
                charge.productId,
                charge.productPriceId,
                wechat,
                new ResultCallback() {
                    @Override
                    public void onSuccess(final String value) {
                        runOnUiThread(() -> {
                            if (!isSameUser(signature)) {
                                return;
                            }
                            // A missing order field makes requireOrderField throw
                            // IllegalArgumentException; it is caught here and ends in the failure
                            // toast, which also unlocks paying.
                            try {
                                JsonObject data = PayUtils.parseDataObject(value);
                                if (wxApi != null) {
                                    sendWechatPay(wxApi, data);
                                } else {
                                    startAlipay(data, signature);
                                }
                            } catch (RuntimeException e) {
                                showPayMessage(getString(R.string.character_checkout_failed));
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message) {
                        runOnUiThread(() -> {
                            if (isSameUser(signature)) {
                                // showPayMessage clears paying even when message is null or empty;
                                // it only skips the toast.
                                showPayMessage(message);
                            }
                        });
                    }

                    @Override
                    public void onFailed(String title, String message) {
                        ResultCallback.super.onFailed(title, message);
                    }
                });
    }

    private void sendWechatPay(IWXAPI wxApi, JsonObject data) {
        PayReq request = new PayReq();
        request.appId = "YOUR_WECHAT_APP_ID";
        request.partnerId = requireOrderField(data, "mchId");
        // prepayId is read from the nested "paydata" object, while the other fields come from the
        // top level of the response data.
        request.prepayId = requireOrderField(data.getAsJsonObject("paydata"), "prepayId");
        request.nonceStr = requireOrderField(data, "nonceStr");
        request.timeStamp = requireOrderField(data, "timestamp");
        request.packageValue = "Sign=WXPay";
        request.sign = requireOrderField(data, "sign");
        // A random UUID gives each request its own transaction tag.
        request.transaction = "character-package:" + UUID.randomUUID();
        wxApi.registerApp(request.appId);
        // When sendReq returns false, paying is cleared at once; when it returns true, paying
        // stays set until the next onResume.
        wxLaunched = wxApi.sendReq(request);
        if (!wxLaunched) {
            showPayMessage("未能打开微信支付，请重试");
        }
    }

    private void startAlipay(JsonObject data, String signature) {
        String body = requireOrderField(data.getAsJsonObject("paydata"), "body");
        // PayTask.payV2 is called off the UI thread on a named thread, and its result is posted
        // back with runOnUiThread.
        new Thread(() -> runAlipay(body, signature), "character-package-payment").start();
    }

    private void runAlipay(String body, String signature) {
        // status stays empty when the result map is null or payV2 throws a RuntimeException; an
        // empty status falls into the final else branch.
        String status = "";
        try {
            Map<String, String> result = new PayTask(this).payV2(body, true);
            if (result != null) {
                status = result.get("resultStatus");
            }
        } catch (RuntimeException ignored) {
            status = "";
        }
        String resultStatus = status;
        runOnUiThread(() -> handleAlipayResult(signature, resultStatus));
    }

    private void handleAlipayResult(String signature, String status) {
        if (!isSameUser(signature)) {
            return;
        }
        // Only this branch sends the "refresh" event through PayManager; the other results only
        // show a message and unlock checkout.
        if ("9000".equals(status)) {
            PayManager.getInstance(this).payWithReporter("refresh", null);
            showPayMessage("支付成功，字符到账可能稍有延迟");
        } else if ("6001".equals(status)) {
            showPayMessage("已取消支付");
        } else if ("8000".equals(status) || "6004".equals(status)) {
            showPayMessage("支付结果确认中，请稍后查看");
        } else {
            showPayMessage("支付未完成，请重试");
        }
    }

    private void updateCheckoutState() {
        // The button is enabled only when a card is selected and no payment is in flight.
        checkoutButton.setEnabled(selectedCharge != null && !paying);
        checkoutButton.setText(paying
                ? R.string.character_checkout_waiting
                : R.string.character_checkout_label);
        totalText.setText(getString(R.string.character_checkout_price,
                selectedCharge == null ? "0.00" : selectedCharge.promotionPrice));
    }

    private void showPayMessage(String message) {
        // Every payment outcome, whether success, cancel, failure or parse error, ends here and
        // releases the paying lock.
        paying = false;
        updateCheckoutState();
        if (message != null && !message.isEmpty()) {
            toast(message);
        }
    }

    private void showStatus(int messageId) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(messageId);
        // The retry button is shown for an empty catalog as well as for a failed load.
        retryView.setVisibility(View.VISIBLE);
    }

    private boolean isSameUser(String signature) {
        // Also false once the activity is finishing or destroyed, so late callbacks never touch
        // views of a closing screen.
        return !isFinishing()
                && !isDestroyed()
                && RequestSigner.buildSignature(this).equals(signature);
    }

    private static String requireOrderField(JsonObject object, String key) {
        String value = PayUtils.getParamValue(object, key);
        // A blank value throws; the catch in startPayment's onSuccess turns that into the
        // checkout-failed toast.
        if (value.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing character package order data");
        }
        return value;
    }

    private static boolean isPositiveAmount(String value) {
        try {
            // Returns false for null, for non-numeric text and for zero or negative values such as
            // "0.00".
            return value != null && new BigDecimal(value).signum() > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private void setPaymentIcon(int radioId, int iconId) {
        RadioButton radioButton = findViewById(radioId);
        Drawable icon = ContextCompat.getDrawable(this, iconId);
        if (icon != null) {
            // The icon is drawn 24dp square with 6dp padding on the start side; the relative
            // setter mirrors it in right-to-left layouts.
            icon.setBounds(0, 0, dpToPx(24), dpToPx(24));
            radioButton.setCompoundDrawablePadding(dpToPx(6));
            radioButton.setCompoundDrawablesRelative(icon, null, null, null);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 12dp at density 2.75 gives 33px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRetryClick(View view) {
        loadCatalog();
    }

    private void onCheckoutClick(View view) {
        checkout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // userId is null only before the first load. If the account changed while the screen was
        // away, any payment lock is dropped and the catalog reloads for the new account.
        if (userId != null && !isSameUser(userId)) {
            paying = false;
            loadCatalog();
        }
        // Any resume after a successful sendReq unlocks checkout, whatever the payment outcome
        // was.
        if (wxLaunched) {
            wxLaunched = false;
            paying = false;
            updateCheckoutState();
        }
    }
}
