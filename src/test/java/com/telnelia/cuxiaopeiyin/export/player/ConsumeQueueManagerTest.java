/*
 * Checks the queue of coin spends that the server refused. A refused spend is booked locally in
 * the consume cache file. While that file exists, a further spend joins it without going online.
 * ConsumeQueueManager.restoreFromCache later replays the queue: the server drops spends it cannot
 * cover and books the rest, the local count follows the server, and the file is removed. The
 * second test drives the same path through CoinManager.export. Its ConfirmDialog listener cancels
 * on the refused spend and confirms once the next spend is cached.
 */
package com.telnelia.cuxiaopeiyin.export.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.data.charge.CoinManager;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ConsumeQueueManagerTest extends AppTestBase {

    @Test
    public void replaySendsEachCachedSpendOnceAndNeverCachesItAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // The user object returned by login is read back later as the server's coin balance.
        JsonObject user = ChargeActivityTest.login();
        user.addProperty("coins", 2);
        CoinAccount.getInstance(context).setCoinCount(2);
        File cache = new File(AppPaths.getConsumeCachePath());
        // With the cache file deleted, its existence later can only come from this test's spends.
        cache.delete();

        boolean[] refused = {false};
        PayManager.getInstance(context).refreshCoinAccount(new PayManager.RefreshListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
                refused[0] = true;
            }
        }, "30", "导出作品", "1");
        // 30 coins against a balance of 2 is refused, and the listener hears onFailed.
        waitFor(() -> refused[0]);
        // while spends wait in the cache, the next one joins them offline
        PayManager.getInstance(context).refreshCoinAccount(null, "1", "去除广告", "2");
        assertTrue(cache.exists());
        // -28 is the local 2 minus the refused 30. At this point the count does not include the
        // cached spend of 1.
        assertEquals(-28, CoinAccount.getInstance(context).getCoinCount());

        ConsumeQueueManager.getInstance(context).restoreFromCache();
        // the refused spend is dropped, the next one is booked by the server
        waitFor(() -> user.get("coins").getAsInt() == 1);
        waitFor(() -> CoinAccount.getInstance(context).getCoinCount() == 1);
        // Once every queued spend is handled, the cache file is gone.
        assertFalse(cache.exists());
    }

    @Test
    public void aCoinExportGoesOnOnceItsSpendIsBookedInTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        // The server has 0 coins while the local count claims 5, so the server refuses the first
        // spend even though the app believes it can pay.
        ChargeActivityTest.login().addProperty("coins", 0);
        CoinAccount.getInstance(context).setCoinCount(5);
        File cache = new File(AppPaths.getConsumeCachePath());
        cache.delete();
        WorkRecord work = new WorkRecord();
        // Slot 0 records onCancel and slot 1 records onConfirm.
        boolean[] answers = {false, false};
        ConfirmDialog.Listener listener = new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                answers[1] = true;
            }

            @Override
            public void onCancel() {
                answers[0] = true;
            }
        };
        // the server refuses the first spend: it is booked offline and the export stops
        CoinManager.getInstance(context).export(work, 3, "导出作品", CoinManager.PAY_TYPE_COIN, listener);
        waitFor(() -> answers[0]);
        assertTrue(cache.exists());
        // the next one joins the cache and the export goes on
        CoinManager.getInstance(context).export(work, 2, "导出作品", CoinManager.PAY_TYPE_COIN, listener);
        // No wait: with a cache file present, the spend is booked offline and onConfirm runs
        // before export returns.
        assertTrue(answers[1]);
        assertTrue(work.charged);
    }
}
