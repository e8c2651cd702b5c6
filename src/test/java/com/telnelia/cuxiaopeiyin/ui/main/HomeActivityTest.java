/*
 * Tests HomeActivity, the four-tab main screen, and how it reacts to tab clicks, RxBus "refresh"
 * events, the back key, login and the server's minimum version. Each test builds the activity with
 * Robolectric and advances the main looper so posted work runs, using AppTestBase's server and
 * waitFor. StoragePermissionHelperTest.find locates a view by its text inside a dialog's decor
 * view, both to press the membership button and to count version refusals. The @Before step clears
 * the stored account and PayManager's VIP state before each test.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.UserTipDialog;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelperTest;
import com.telnelia.cuxiaopeiyin.ui.fragment.UserCenterFragment;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.hwangjr.rxbus.RxBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeActivityTest extends AppTestBase {

    /** The account and its stored VIP state outlive a test. */
    @Before
    public void signedOut() {
        // Without this, an account signed in by an earlier test would still be present.
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        PayManager.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    @Test
    public void tabsSwitchByClickAndByBus() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tab ids in page order: clicking the i-th must select page i and leave that page's
        // fragment added with a view.
        int[] tabs = {R.id.m_home_ll, R.id.m_finished_recording_ll, R.id.m_work_ll, R.id.m_mine_ll};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, home.mViewPager.getCurrentItem());
            Fragment shown = home.mFragments.get(i);
            assertTrue(shown.isAdded());
            assertNotNull(shown.getView());
        }
        // A "home_index" event with count 1 on the "refresh" tag selects page 1 and colours that
        // tab's label with theme_color.
        BusEvent event = new BusEvent("home_index");
        event.count = 1;
        RxBus.get().post("refresh", event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.mViewPager.getCurrentItem());
        assertEquals(home.getResources().getColor(R.color.theme_color), home.mFinishedRecordingTv.getCurrentTextColor());
        assertTrue(home.mFragments.get(3) instanceof UserCenterFragment);
    }

    @Test
    public void backExitsOnlyOnSecondPress() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Moves the clock three seconds past launch before the first press; the second press
        // follows with no time between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void loginOffersMembershipToANonVip() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A "login" event for a non-member shows UserTipDialog after the clock moves three
        // seconds; its button starts ChargeActivity.
        RxBus.get().post("refresh", new BusEvent("login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof UserTipDialog && tip.isShowing());
        View open = StoragePermissionHelperTest.find(tip.getWindow().getDecorView(), "去开通");
        open.performClick();
        assertEquals(ChargeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVersionBelowTheServersMinimumIsRefusedOncePerResume() throws Exception {
        // Raises the server's minimum version so the app's version falls below it; the last line
        // restores "1.0".
        server.minVersion = "2.0";
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The first resume must show exactly one refusal.
        waitFor(() -> refusals(home.get()) == 1);
        // the next resume knows the version is blocked and asks the server again: still one dialog
        home.pause().resume();
        // Polls for two seconds of wall time, idling every 10 ms, so replies from the server reach
        // the main looper before the count is taken.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // getShownDialogs keeps every dialog shown in the test, so two means one refusal per
        // resume.
        assertEquals(2, refusals(home.get()));
        server.minVersion = "1.0";
    }

    private static long refusals(HomeActivity home) {
        // Counts shown ConfirmDialogs whose view tree holds the invalid_version text.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmDialog && StoragePermissionHelperTest.find(
                d.getWindow().getDecorView(), home.getString(R.string.invalid_version)) != null).count();
    }

    @Test
    public void aVipGetsNoMembershipTip() {
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        // Membership is set on the server before Home opens; waitFor holds until Home's own rights
        // request has made the client see it.
        server.users.get(UserInfo.userId).addProperty("vipstatus", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> UserInfo.getInstance().isVip());   // Home asks the server for the rights
        RxBus.get().post("refresh", new BusEvent("login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A member gets no tip after a login event, and ChargeCacheManager reports normal mode
        // enabled.
        assertFalse(ShadowDialog.getLatestDialog() instanceof UserTipDialog);
        assertTrue(ChargeCacheManager.getInstance(home).isNormalEnabled());
    }
}
