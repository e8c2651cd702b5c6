/*
 * Checks the quota path of AuthHelper. A logged-in user with zero free uses and zero points asks
 * for synthesis with code "12001". The request must reach onFailed, and ResultCodeChecker has to
 * classify that code as an exhausted quota. The prompt dialog's confirm button then starts
 * ChargeActivity with index 0.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.member.pay.ResultCodeChecker;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PointsInsufficientDialogTest extends AppTestBase {

    @Test
    public void anExhaustedQuotaOffersMembershipToANonMember() {
        // The returned user object is edited before the request so that the account has no free
        // uses and no points.
        JsonObject user = ChargeActivityTest.login();
        user.addProperty("free", 0);
        user.addProperty("points", 0);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Slot 0 holds the failure code and slot 1 the message. onFailed supplies only a code, so
        // the message is passed as empty. waitFor watches slot 0.
        String[] refusal = new String[2];
        AuthHelper.request(activity, "12001", "{\"text\":\"欢迎光临\",\"anchor\":\"sijia\"}", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // Reaching onSuccess would mean synthesis ran without quota, so it fails the test.
                throw new AssertionError("synthesized without quota");
            }

            @Override
            public void onFailed(String code) {
                refusal[0] = code;
                refusal[1] = "";
            }
        });
        waitFor(() -> refusal[0] != null);
        assertTrue(ResultCodeChecker.isQuotaExhausted(refusal[0], refusal[1]));

        AuthHelper.showPromptDialog(activity);
        // The dialog appears asynchronously, so the test waits until it both exists and is showing
        // before clicking.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.points_failure_confirm).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), next.getComponent().getClassName());
        // -1 as the default makes a missing "index" extra fail the check.
        assertEquals(0, next.getIntExtra("index", -1));
    }
}
