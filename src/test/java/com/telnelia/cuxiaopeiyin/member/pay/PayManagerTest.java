package com.telnelia.cuxiaopeiyin.member.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        cache.delete();

        int[] result = {0};
        PayManager.getInstance(context).refreshCoinAccount(listener(result), "3", "导出作品", "1");
        waitFor(() -> result[0] == 1);
        assertEquals(2, user.get("coins").getAsInt());
        assertEquals(2, CoinAccount.getInstance(context).getCoinCount());

        result[0] = 0;
        PayManager.getInstance(context).refreshCoinAccount(listener(result), "30", "导出作品", "1");
        waitFor(() -> result[0] == -1);
        assertEquals(2, user.get("coins").getAsInt());
        // the app books it locally and keeps it for a later replay, which the server refuses again
        assertTrue(cache.exists());
    }
}
