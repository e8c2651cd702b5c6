/*
 * Drives the splash screen's privacy consent through Robolectric and checks where each answer
 * leads. Agreeing leads to the home screen only after the splash's delayed messages, which `later`
 * releases by moving the main looper's clock on in 500 ms steps. Refusing twice finishes the
 * splash with nothing started. The consent flag stored under "agree_permission" carries over to
 * later splashes in the same test, and running the application's onCreate again with a lower
 * stored "version" clears it. A denied all-files storage op still reaches home, with
 * "permissionsOk" stored false.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Supplier;

public class SplashActivityTest extends AppTestBase {

    /** Lets the splash's delayed messages fire (the main looper's clock moves on) until a value comes. */
    @SuppressWarnings("unchecked")
    static <T> T later(Supplier<T> value) {
        // A one-slot array lets the lambda keep the value it polled, since a local captured by a
        // lambda must be effectively final.
        Object[] got = new Object[1];
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 500 ms, so postDelayed messages come
            // due without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The assignment keeps the polled value, and the condition ends the wait on the first
            // non-null one.
            return (got[0] = value.get()) != null;
        });
        // Unchecked cast: the caller's T must match what the supplier returns, or a
        // ClassCastException surfaces at the caller.
        return (T) got[0];
    }

    @Test
    public void consentGivenLogsInAsVisitorAndOpensHome() {
        // Resetting the user singleton means the isLoggedIn wait below can only pass through this
        // consent's login, not one left from an earlier test.
        UserInfo.getInstance().reset();
        // The user count before consent; the visitor login must raise it.
        int before = server.users.size();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertNotNull(privacy.findViewById(R.id.startup_privacy_title));
        privacy.findViewById(R.id.agreement).performClick();
        // The next activity is started only after a delay, so it is polled through later instead
        // of read at once.
        Intent next = later(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        waitFor(() -> server.users.size() > before);
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        // consent registered the activity tracking: the home screen is the current one
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertSame(home, MyApplication.getInstance().getCurrentActivity());
    }

    @Test
    public void consentRefusedTwiceClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.disagreement).performClick();
        // Refusing the first dialog brings up a second, separate statement dialog, and idling the
        // main looper lets it show while the splash stays open.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog statement = ShadowDialog.getLatestDialog();
        assertNotSame(privacy, statement);
        assertTrue(statement.isShowing());
        assertFalse(splash.isFinishing());
        // The second refusal finishes the splash at once, starts no activity and leaves the
        // consent flag false.
        statement.findViewById(R.id.disagreement).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse((Boolean) SharedPrefs.get(splash, "agree_permission", false));
    }

    @Test
    public void consentIsAskedAgainOnlyAfterAnUpdate() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreement).performClick();
        // Agreeing stores the consent flag that the next splash in this test reads.
        assertTrue((Boolean) SharedPrefs.get(first, "agree_permission", false));
        // Clearing the recorded dialogs lets the null check below show that the second splash
        // opened none.
        ShadowDialog.reset();

        // same version: no dialog, straight on
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Waits until the second splash starts its next activity, showing it went on without
        // asking.
        later(() -> shadowOf(again).getNextStartedActivity());

        // an update: the application clears the consent on start and the dialog comes back
        SharedPrefs.put(first, "version", 0);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Read with a default of true, so only a stored false passes; a missing key would fail.
        assertFalse((Boolean) SharedPrefs.get(first, "agree_permission", true));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.startup_privacy_title));
    }

    @Test
    public void deniedStorageStillReachesHome() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED on the all-files op for this uid and package makes the storage access check
        // fail.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreement).performClick();
        // The failed check is stored as false; the default of true makes a missing key fail the
        // test.
        assertFalse((Boolean) SharedPrefs.get(app, "permissionsOk", true));
        Intent next = later(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Setting home up with this intent checks that it starts without storage access.
        Robolectric.buildActivity(HomeActivity.class, next).setup();
    }
}
