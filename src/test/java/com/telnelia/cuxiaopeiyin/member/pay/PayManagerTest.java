/*
 * Checks PayManager against the account state held by the user object from
 * ChargeActivityTest.login. A spend of 3 from 5 coins succeeds and both the server and local
 * counts drop to 2. A spend of 30 is refused, leaves the server at 2 and creates the consume
 * cache. For rights, a member whose term ends in one day gets event code 1 from payWithReporter
 * and reads as VIP. After clearAccount, pay fails at once with an account-changed message and the
 * user is no longer VIP.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PayManagerTest extends AppTestBase {

    /** result[0]: 1 when the listener heard success, -1 when it heard failure. */
    static PayManager.RefreshListener listener(int[] result) {
        return new PayManager.RefreshListener() {
            @Override
            public void onSuccess() {
                result[0] = 1;
            }

            @Override
            public void onFailed() {
                result[0] = -1;
            }
        };
    }

    @Test
    public void spendsCoinsOnlineAndTheServerRefusesWhenCoinsAreShort() {
        Context context = RuntimeEnvironment.getApplication();
        JsonObject user = ChargeActivityTest.login();
        user.addProperty("coins", 5);
        File cache = new File(AppPaths.getConsumeCachePath());
        // Deleting the cache makes its later existence come from the refused spend alone.
        cache.delete();

        int[] result = {0};
        PayManager.getInstance(context).refreshCoinAccount(listener(result), "3", "导出作品", "1");
        waitFor(() -> result[0] == 1);
        assertEquals(2, user.get("coins").getAsInt());
        assertEquals(2, CoinAccount.getInstance(context).getCoinCount());

        // Resetting the slot stops the next wait from passing on the earlier success.
        result[0] = 0;
        PayManager.getInstance(context).refreshCoinAccount(listener(result), "30", "导出作品", "1");
        waitFor(() -> result[0] == -1);
        assertEquals(2, user.get("coins").getAsInt());
        // the app books it locally and keeps it for a later replay, which the server refuses again
        assertTrue(cache.exists());
    }

    @Test
    public void rightsRefreshRemindsOfAnExpiringMembershipAndRefusesWhenSignedOut() {
        Context context = RuntimeEnvironment.getApplication();
        JsonObject user = ChargeActivityTest.login();
        user.addProperty("vipstatus", "1");
        // One day ahead: 86400000 ms = 24 × 60 × 60 × 1000. The format is the date-time text the
        // account holds for the end of membership.
        user.addProperty("vipendtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() + 86400000L)));
        int[] event = {0};
        PayManager.getInstance(context).payWithReporter("", (code, msg) -> event[0] = code);
        // The reporter's code reaches 1 once the refresh has finished.
        waitFor(() -> event[0] == 1);
        assertTrue(UserInfo.getInstance().isVip());

        UserInfo.getInstance().clearAccount(context);
        String[] failure = {null};
        PayManager.getInstance(context).pay(true, null, new PayManager.PayCallback() {
            @Override
            public void onSuccess() {
                throw new AssertionError("rights without a login");
            }

            @Override
            public void onFailed(String msg) {
                failure[0] = msg;
            }
        });
        // No wait: with no account, pay calls onFailed before it returns.
        assertEquals("账号已变化，请重新刷新", failure[0]);
        assertFalse(UserInfo.getInstance().isVip());
    }
}
