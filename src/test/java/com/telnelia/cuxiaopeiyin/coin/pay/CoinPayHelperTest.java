/*
 * Checks that paying 5 coins with a balance of 4 opens the pay centre instead of charging. The
 * server-side user record and the local CoinAccount are both set to 4. pay must call
 * onBalanceInsufficient before it returns, and the next activity started must be
 * PayCenterActivity. That activity is then built from the same intent to check its tip and balance
 * lines. Last, the user record must still hold 4 coins.
 */
package com.telnelia.cuxiaopeiyin.coin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.ui.exportshare.PayCenterActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CoinPayHelperTest extends AppTestBase {

    @Test
    public void aShortBalanceOpensThePayCentreAndSpendsNothing() {
        // The JsonObject that login returns is changed in place here and read back by the final
        // assertion.
        JsonObject user = ChargeActivityTest.login();
        user.addProperty("coins", 4);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The local balance is set to match, so the helper sees 4 coins against a price of 5.
        CoinAccount.getInstance(host).setCoinCount(4);
        boolean[] insufficient = {false};
        CoinPayHelper.getInstance(host).pay(null, 5, "去除广告", CoinPayHelper.TYPE_2, new CoinPayHelper.PayCallback() {
            @Override
            public void onBalanceInsufficient() {
                insufficient[0] = true;
            }

            @Override
            public void onPaySuccess() {
                // Throwing fails the test if the helper charges despite the short balance.
                throw new AssertionError("paid without the coins");
            }
        });
        assertTrue(insufficient[0]);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PayCenterActivity.class.getName(), next.getComponent().getClassName());
        PayCenterActivity centre = Robolectric.buildActivity(PayCenterActivity.class, next).setup().get();
        assertEquals("去除广告需要5金币", ((TextView) centre.findViewById(R.id.m_tip_tv)).getText().toString());
        assertEquals("金币支付（账户余额：4金币）", ((TextView) centre.findViewById(R.id.m_balance_tv)).getText().toString());
        assertEquals(4, user.get("coins").getAsInt());
    }
}
