/*
 * Walks the app from its launcher activity using dispatched touch events only: the consent dialog,
 * the four bottom tabs, and a list of controls that must each open a named screen whose back
 * button works. touch scrolls a view into sight, checks its size and that its centre is on the
 * screen, sends a down and an up there through the root view, and requires that this exact view
 * performs the click. open builds an activity from a started intent, and touchOpens checks which
 * activity a touch started.
 */
package com.telnelia.cuxiaopeiyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Walks from the launcher by touch on a 360 x 740 dp phone, with native graphics: each control on
 * the way is on the screen, not 0 px, and takes the touch that lands on its centre.
 */
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkFromStartTest extends AppTestBase {

    @Test
    public void everyWayInFromTheStartTakesATouch() throws Exception {
        UserInfo.getInstance().reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity splash = open(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.agreement));
        Intent next = null;
        // The looper clock is advanced in 250 ms steps, up to 10 s, until the splash starts
        // another activity. assertNotNull then fails if it started none.
        for (int i = 0; i < 40 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        Activity home = open(next);
        // Blocks, for up to waitFor's 20 s, until UserInfo reports a logged-in account.
        waitFor(() -> UserInfo.getInstance().isLoggedIn());

        ViewPager pager = home.findViewById(R.id.m_view_pager);
        int[] tabs = {R.id.m_home_ll, R.id.m_finished_recording_ll, R.id.m_work_ll, R.id.m_mine_ll};
        // Tabs are touched from last to first, so each touch moves the pager away from the
        // previous page, and its index must equal the tab's position. The loop ends on the home
        // tab.
        for (int i = tabs.length - 1; i >= 0; i--) {
            touch(home.findViewById(tabs[i]));
            assertEquals(i, pager.getCurrentItem());
        }
        // An entry without a colon only switches tab, which puts the following controls on screen.
        // An "id:ActivityName" entry must open that activity and then leave it through its back
        // button.
        String[] ways = {"m_home_ll", "m_speed_ll:SpeedActivity", "m_music_ll:SeleteMusicActivity", "m_txt_ll:RecordSamplesActivity",
                "polyphonic_tv:PolyphonicActivity", "m_mine_ll", "m_charge_ll:ChargeActivity", "m_userinfo_ll:VisitorBindActivity",
                "report_ll:FeedBackTypeActivity", "m_coin_ll:TaskCenterActivity", "m_bills_ll:BillsActivity", "m_set_ll:SettingsActivity"};
        for (String way : ways) {
            if (!way.contains(":")) {
                touch(home.findViewById(home.getResources().getIdentifier(way, "id", home.getPackageName())));
                continue;
            }
            Activity screen = touchOpens(home, way);
            // The latest dialog is noted so that back passes if it either finishes the screen or
            // raises a new dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            touch(screen.findViewById(R.id.m_back_iv));
            assertTrue(way + " goes back", screen.isFinishing() || ShadowDialog.getLatestDialog() != before);
        }
    }

    /** Touches the view named before the colon and opens the screen that starts, named after it. */
    private static Activity touchOpens(Activity from, String way) throws Exception {
        String[] parts = way.split(":");
        touch(from.findViewById(from.getResources().getIdentifier(parts[0], "id", from.getPackageName())));
        // This takes the next intent the activity started, or null when it started none.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(way, started);
        // Only the simple class name is compared, as a suffix following a dot.
        assertTrue(way + " opened " + started.getComponent(), started.getComponent().getClassName().endsWith("." + parts[1]));
        return open(started);
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Scrolls the view into sight as a finger would, then taps the centre of its place in the window. */
    private static void touch(View view) {
        assertTrue(view + " is shown", view.isShown());
        // With immediate set to true, scrolling parents jump without animation, so the view is
        // already in place after the idle.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        String name = view.getContext().getClass().getSimpleName() + "#" + view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " is " + view.getWidth() + " x " + view.getHeight() + " px", view.getWidth() > 0 && view.getHeight() > 0);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        assertTrue(name + " at " + x + "," + y + " is off the screen", x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
        boolean[] reached = {false};
        // performClick sends TYPE_VIEW_CLICKED through the view's accessibility delegate. The
        // probe therefore fires only when this view itself handles the click, not a view above it
        // or its parent.
        View.AccessibilityDelegate probe = new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED) reached[0] = true;
            }
        };
        view.setAccessibilityDelegate(probe);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Dispatching at the root sends the touch through normal hit testing, so an overlapping
        // view or an intercepting parent would take it.
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
        view.setAccessibilityDelegate(null);
        assertTrue(name + " is not reached by a touch on its centre", reached[0]);
    }
}
