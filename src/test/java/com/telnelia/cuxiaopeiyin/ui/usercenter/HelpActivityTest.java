/*
 * Builds HelpActivity from the intent that its static starters produce, caught by launched() from
 * a plain Activity, so each test gets the same extras a real caller sends. The first test checks
 * the title, the loaded URL and that back closes the screen. The second checks that the disclosure
 * variant shows a retry control after a delay and reloads the page with an added _sdk query.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class HelpActivityTest extends AppTestBase {

    /** The intent a launcher sends, caught from a plain activity. */
    static Intent launched(java.util.function.Consumer<Activity> launcher) {
        // A bare Activity is enough to act as the caller; its shadow records the intent that the
        // launcher starts.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        launcher.accept(from);
        // Returns the next started intent, or null if the launcher started nothing.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void showsThePageUnderItsTitleAndBackCloses() {
        String url = server.baseUrl() + "/page/help";
        // The title and the URL travel in the intent made by HelpActivity.start, so the activity
        // is built from that intent.
        Intent intent = launched(a -> HelpActivity.start(a, "使用帮助", url));
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("使用帮助", ((TextView) activity.findViewById(R.id.m_title_tv)).getText().toString());
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
        activity.findViewById(R.id.m_back_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disclosurePageOffersRetryAfterTwelveSeconds() {
        Intent intent = launched(a -> HelpActivity.startSdkDisclosure(a, server.baseUrl() + "/page/sdk"));
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        View retry = activity.findViewById(R.id.sdk_disclosure_retry);
        // The retry control starts hidden.
        assertEquals(View.GONE, retry.getVisibility());
        // Thirteen seconds is one past the twelve named in the test, so the delayed reveal has
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // Tapping retry hides the control again and reloads the page.
        assertEquals(View.GONE, retry.getVisibility());
        // Only the prefix is checked, up to the _sdk= parameter; the value after it is not
        // compared.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl().startsWith(server.baseUrl() + "/page/sdk?_sdk="));
    }
}
