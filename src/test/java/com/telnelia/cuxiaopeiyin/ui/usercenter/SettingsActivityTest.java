/*
 * Covers the settings screen in three tests. The clipboard switch ends up unchecked, disabled and
 * stored as off, and the logout and unregister rows appear only once an SMS login's refresh
 * reaches the open screen. Clear cache empties the cache, download and log folders but not the
 * export folder. Log out changes the session id on the backend, clears the local login and starts
 * HomeActivity.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.suke.widget.SwitchButton;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class SettingsActivityTest extends LoginTestBase {

    /**
     * Creates an empty f.bin in the given folder and asserts that it is new. A file left over from
     * an earlier run fails here instead of hiding a deletion that never happened.
     */
    private static File file(String dir) throws IOException {
        File f = new File(dir, "f.bin");
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void clipboardSwitchIsLockedAndAccountRowsFollowTheLogin() {
        // The setting is turned on first, so the false readings below show that the screen itself
        // switched it off, not just a value left from before.
        SettingsStore.getInstance().setClipboardEnable(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchButton clipboard = activity.findViewById(R.id.clipboard_btn);
        assertFalse(clipboard.isChecked());
        assertFalse(clipboard.isEnabled());
        assertFalse(SettingsStore.getInstance().isClipboardEnable());
        assertEquals(View.GONE, activity.findViewById(R.id.quit_btn).getVisibility());

        smsLogin("13500000005");   // the login's refresh event reaches the open screen
        waitFor(() -> activity.findViewById(R.id.quit_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.m_unregister_ll).getVisibility());
    }

    @Test
    public void clearCacheDeletesOnlyTheCacheFolders() throws IOException {
        File cache = file(AppPaths.getCacheDir());
        File download = file(AppPaths.getDownloadDir());
        File log = file(AppPaths.getLogDir());
        File work = file(AppPaths.getExportDir());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, R.id.m_clear_ll);
        clickText(ShadowDialog.getLatestDialog(), "清除");

        assertFalse(cache.exists() || download.exists() || log.exists());
        assertTrue(work.exists());
        assertEquals("清除缓存成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutEndsTheSessionClearsTheUserAndGoesHome() {
        String userId = smsLogin("13500000006");
        String sid = UserInfo.sid;
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, R.id.quit_btn);
        clickText(ShadowDialog.getLatestDialog(), "退出登录");

        waitFor(() -> !UserInfo.getInstance().isLoggedIn());
        // The backend's logout command gives the account a fresh random sid, so an unchanged sid
        // means the logout request never reached it.
        assertNotEquals(sid, server.users.get(userId).get("sid").getAsString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
