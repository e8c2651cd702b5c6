/*
 * Drives the member purchase screen against the server that AppTestBase holds. Each test signs in,
 * opens the screen and waits until the product rows and the coupon panel have loaded. It then
 * picks a payment option from the dialog that the pay button opens. The checks read back the
 * orders the server booked (pay code, status, fee) and the toasts the screen shows. login() is
 * also called from other test classes, which edit the returned server record to change the user's
 * points or membership directly.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ChargeActivityTest extends AppTestBase {

    /** Signs in afresh as a visitor of this class's server. */
    public static JsonObject login() {
        // The stored account is cleared first so that the wait below can only end once this new
        // sign-in has completed, not because of an earlier one.
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        // The returned JsonObject is the record the server keeps for the new user id. Properties
        // added to it, as the membership test does, change that user on the server.
        return server.users.get(UserInfo.userId);
    }

    /**
     * Returns only once product rows exist and the coupon panel is visible, so later taps, back
     * presses and price checks act on a fully loaded screen.
     */
    private ChargeActivity openWithProducts() {
        ChargeActivity activity = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        LinearLayout products = activity.findViewById(R.id.member_products);
        waitFor(() -> products.getChildCount() > 0 && activity.findViewById(R.id.member_coupon).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * The agreement box is ticked before every pay tap. `option` is a view id inside the payment
     * dialog that the tap opens, which is why it is looked up on the latest dialog and not on the
     * activity.
     */
    private void payBy(ChargeActivity activity, int option) {
        ((CheckBox) activity.findViewById(R.id.member_agree)).setChecked(true);
        activity.findViewById(R.id.member_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    @Test
    public void productsAndCouponShowAndAnOrderStaysUnpaid() {
        login();
        ChargeActivity activity = openWithProducts();
        assertEquals("月度会员（viplife）", ((TextView) activity.findViewById(R.id.member_note)).getText().toString());
        // The order count is taken as a baseline because orders booked by earlier tests stay on
        // the same server.
        int before = server.orders.size();

        payBy(activity, R.id.member_payment_alipay);
        waitFor(() -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, server.orders.size());
        // reduce((a, b) -> b) keeps the last of the map's values, which the test takes to be the
        // order just booked. Status "0" means it stays unpaid after the cancel.
        JsonObject order = server.orders.values().stream().reduce((a, b) -> b).get();
        assertEquals("ALI_APP", order.get("paycode").getAsString());
        assertEquals("0", order.get("status").getAsString());

        // A second attempt with the other option ends with an install prompt and books no order,
        // so the count stays at before + 1.
        payBy(activity, R.id.member_payment_wechat);
        waitFor(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, server.orders.size());
    }

    @Test
    public void theExitOfferClaimsTheCouponAndLowersThePrice() {
        login();
        ChargeActivity activity = openWithProducts();
        // The first back press must not close the screen; it shows the coupon offer dialog
        // instead.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.coupon_dialog_claim).performClick();
        // Claiming the coupon rewrites the pay button label with the lowered price of 8.
        assertEquals("确认协议并支付8元", ((Button) activity.findViewById(R.id.member_pay)).getText().toString());
        offer.findViewById(R.id.coupon_dialog_leave).performClick();
        assertFalse(activity.isFinishing());
        // the order is booked at the price shown, with the coupon taken off
        payBy(activity, R.id.member_payment_alipay);
        waitFor(() -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("8.00", server.orders.values().stream().reduce((a, b) -> b).get().get("fee").getAsString());
        // The second back press, with the offer already shown, finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaidOrderTurnsTheUserIntoAMemberOnceTheRightsArrive() throws Exception {
        JsonObject user = login();
        ChargeActivity activity = openWithProducts();
        payBy(activity, R.id.member_payment_alipay);
        waitFor(() -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));

        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] confirmed = {false};
        PayManager.getInstance(activity).pay(true, null, new PayManager.PayCallback() {
            @Override
            public void onSuccess() {
                confirmed[0] = true;
            }

            @Override
            public void onFailed(String msg) {
                throw new AssertionError(msg);
            }
        });
        // The sleep gives the first rights poll time to run while the order is still unpaid.
        Thread.sleep(300); // the first poll answers "not yet"
        shadowOf(Looper.getMainLooper()).idle();
        // the payment completes at the server while the rights are polled: only the test does this
        for (JsonObject order : server.orders.values()) order.addProperty("status", "2");
        user.addProperty("vipstatus", "1");
        user.addProperty("vipendtime", "2099-01-01 00:00:00");
        // the poll repeats each second of the main looper's clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return confirmed[0];
        });

        assertTrue(UserInfo.getInstance().isVip());
        waitFor(() -> activity.findViewById(R.id.member_tabs).getVisibility() == View.VISIBLE);
        // Once the user is a member, the tabs show and the coupon panel is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.member_coupon).getVisibility());
    }
}
