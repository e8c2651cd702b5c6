/*
 * Checks that ChargeCacheManager fetches the charge catalogue once and stores it in a file that
 * does not hold the plain text. It deletes the cache, reloads, and waits for four charges and the
 * file. A second manager then reloads and must have the four charges at once, with no wait. A
 * fresh WorkRecord passed to applyChargeState ends with enabled false.
 */
package com.telnelia.cuxiaopeiyin.export.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ChargeCacheManagerTest extends AppTestBase {

    @Test
    public void fetchesTheCatalogueOnceAndReadsItBackFromTheEncryptedCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cache = new File(AppPaths.getChargeCachePath());
        // Deleting the cache forces the first reload to request the catalogue.
        cache.delete();
        ChargeCacheManager manager = new ChargeCacheManager(context);
        manager.reloadCharges();
        // Both conditions are needed: the list can fill before the file is written.
        waitFor(() -> manager.getCharges().size() == 4 && cache.exists());
        // A plain UTF-8 search for a product name in the catalogue. Its absence shows that the
        // file is not stored as readable text.
        assertFalse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("月度会员"));

        // within the 2 h window the next reader takes the cache at once, without a request
        ChargeCacheManager later = new ChargeCacheManager(context);
        later.reloadCharges();
        // No waitFor here: the second manager's list must be full as soon as reloadCharges
        // returns.
        assertEquals(4, later.getCharges().size());

        WorkRecord work = new WorkRecord();
        later.applyChargeState(work);
        assertFalse(work.enabled);
    }
}
