/*
 * Tests checkout on the character-package screen. openWithCatalog waits for one catalog row.
 * setCheckoutOpen adds or removes "couponTime" in RemoteConfig's cached JSON, and closeCheckout
 * removes it after every test because that cache outlives a test. Without the key, checkout opens
 * ChargeActivity. With it, the ChargeActivityTest login is sent to VisitorBindActivity and no
 * order is made. An SMS-logged-in user instead creates one order for "105001", which stays at
 * status "0" after the payment is cancelled.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CharacterPackageActivityTest extends LoginTestBase {

    private CharacterPackageActivity openWithCatalog() {
        CharacterPackageActivity activity = Robolectric.buildActivity(CharacterPackageActivity.class).setup().get();
        LinearLayout catalog = activity.findViewById(R.id.character_catalog);
        // The wait ends only at exactly one catalog row.
        waitFor(() -> catalog.getChildCount() == 1);
        return activity;
    }

    private static void setCheckoutOpen(boolean open) {
        JsonObject config = RemoteConfig.getInstance(RuntimeEnvironment.getApplication()).cache;
        // Only the key's presence is toggled; "1" is the value used when opening.
        if (open) config.addProperty("couponTime", "1");
        else config.remove("couponTime");
    }

    @After
    public void closeCheckout() {
        setCheckoutOpen(false);
    }

    @Test
    public void checkoutIsGatedByTheSwitchAndTheVisitorBinding() {
        // This login is the account that the second click must send to VisitorBindActivity.
        ChargeActivityTest.login();
        CharacterPackageActivity activity = openWithCatalog();

        activity.findViewById(R.id.character_checkout).performClick();
        assertEquals(ChargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        setCheckoutOpen(true);
        activity.findViewById(R.id.character_checkout).performClick();
        // Waited for because the start after the gate check may not happen within the click
        // itself.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(VisitorBindActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void aBoundUserOrdersAPackageThatStaysUnpaid() {
        smsLogin("13900000001");
        setCheckoutOpen(true);
        CharacterPackageActivity activity = openWithCatalog();

        activity.findViewById(R.id.character_checkout).performClick();
        // The toast text means "payment cancelled" and marks the end of the payment attempt.
        waitFor(() -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.orders.size());
        JsonObject order = server.orders.values().iterator().next();
        // The product id and status are read from the order JSON that the test server stored.
        assertEquals("105001", order.get("productid").getAsString());
        assertEquals("0", order.get("status").getAsString());
    }
}
