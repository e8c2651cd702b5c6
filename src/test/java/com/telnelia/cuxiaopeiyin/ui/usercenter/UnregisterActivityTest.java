/*
 * Follows account deletion from the settings row. After an SMS login the unregister row must start
 * UnregisterActivity. Confirming there must remove the user from the backend, log the app out and
 * delete a file the test placed in the app's cache folder.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class UnregisterActivityTest extends LoginTestBase {

    @Test
    public void deletesTheAccountAndThisAppsOwnData() throws Exception {
        String userId = smsLogin("13400000007");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.m_unregister_ll);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(UnregisterActivity.class.getName(), intent.getComponent().getClassName());

        UnregisterActivity activity = Robolectric.buildActivity(UnregisterActivity.class, intent).setup().get();
        // A file written into getCacheDir just before confirming lets the test see that the app's
        // own cached data is removed along with the account.
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        click(activity, R.id.confirm);
        waitFor(activity::isFinishing);

        assertFalse(server.users.containsKey(userId));
        assertFalse(UserInfo.getInstance().isLoggedIn());
        assertFalse(cached.exists());
    }
}
