/*
 * Records the code of every BusEvent on the "refresh" tag. The inner Listener is registered before
 * each test and unregistered after, so no subscriber stays on the shared bus. The test opens the
 * screen, shows the tip dialog from the right icon and taps "no music". It expects the music
 * settings cleared, "music" posted and the screen finished. A second instance closed with Back
 * must post "no_select_music".
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Choose background music: tabs, usage tip, "no music", Back. */
public class SeleteMusicActivityTest extends AppTestBase {
    /**
     * JUnit creates a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Not static, so that it can add to the enclosing test's events list.
     */
    public class Listener {
        @Subscribe(tags = {@Tag("refresh")})
        public void on(BusEvent selection) {
            events.add(selection.code);
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void listen() {
        RxBus.get().register(listener);
    }

    @After
    public void stop() {
        RxBus.get().unregister(listener);
    }

    @Test
    public void noMusicClearsTheChoiceAndBackSaysNothingWasChosen() {
        SeleteMusicActivity activity = Robolectric.buildActivity(SeleteMusicActivity.class).setup().get();
        activity.findViewById(R.id.m_right_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opened by the top-right icon stays showing; the test taps "no music" without
        // dismissing it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.no_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsStore.getInstance().isBackgroundMusic());
        assertEquals("", SettingsStore.getInstance().getBackgroundMusicName());
        assertTrue(events.contains("music"));
        assertTrue(activity.isFinishing());

        // A fresh instance is needed because the first one has finished. events still holds
        // "music", so only the presence of "no_select_music" is checked.
        SeleteMusicActivity again = Robolectric.buildActivity(SeleteMusicActivity.class).setup().get();
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("no_select_music"));
    }
}
