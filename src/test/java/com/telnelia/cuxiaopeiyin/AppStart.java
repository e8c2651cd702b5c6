/*
 * Starts the app as a fresh install from the activity its manifest declares for the launcher,
 * running under Robolectric against AppTestBase's BackendServer, and prints the visible text of
 * each screen it reaches. start accepts the consent dialog, waits for the splash to start the next
 * activity, opens it and clicks each bottom tab in turn. launch builds an activity from an intent
 * and prints it, and print gathers texts through collect's depth-first walk. Nothing is asserted.
 */
package com.telnelia.cuxiaopeiyin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: launches the app from a fresh install through its manifest's launcher under
 * Robolectric, against the stand-in server, walks the first run (consent, home, each tab) and
 * prints what each screen shows. Not a test (the normal run skips it); run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.baseUrl());
        UserInfo.getInstance().reset(); // a fresh install, even after other tests in this JVM
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that answers MAIN/LAUNCHER in the app's own package is used. Setting
        // its class name gives the intent the explicit component that launch reads.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity splash = launch(launcher);

        Dialog privacy = ShadowDialog.getLatestDialog();
        print("dialog", privacy.getWindow().getDecorView());
        System.out.println("-> tap agree");
        privacy.findViewById(R.id.agreement).performClick();
        Intent next = null;
        // The splash may wait on timers, so the looper clock is advanced in 250 ms steps, up to 40
        // steps (10 s), until the splash has started another activity.
        for (int i = 0; i < 40 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("splash finishing: " + splash.isFinishing());
        Activity home = launch(next);

        int[] tabs = {R.id.m_home_ll, R.id.m_finished_recording_ll, R.id.m_work_ll, R.id.m_mine_ll};
        ViewPager pager = home.findViewById(R.id.m_view_pager);
        for (int tab : tabs) {
            home.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            print(home.getClass().getName() + " tab " + pager.getCurrentItem(), home.getWindow().getDecorView());
        }
        System.out.println("visitor logged in: " + UserInfo.getInstance().isLoggedIn()
                + ", server users: " + server.users.keySet());
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and becoming visible. The idle
        // that follows runs whatever those steps posted, so the printout shows the settled screen.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getClass().getName(), activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(String screen, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + screen);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!view.isShown()) return;
        // Only non-empty TextViews count, including subclasses such as buttons. Newlines become
        // spaces so each text prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // A pager child counts only when its left edge equals the pager's scroll offset,
                // which is the page in view.
                View child = ((ViewGroup) view).getChildAt(i);
                // a pager keeps its other pages laid out beside the one in view
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) collect(child, texts);
            }
        }
    }
}
