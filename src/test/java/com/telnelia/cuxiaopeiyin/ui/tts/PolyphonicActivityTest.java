/*
 * Checks the polyphonic-correction screen end to end. The static input() builder puts text under
 * the "input" extra, and the test opens the screen with that Intent. A Listener registered on the
 * "refresh" tag records the code of every BusEvent posted. An empty editor must raise a toast and
 * keep the screen open. Edited text must land in the "cache" preference, post "txtInput2" and
 * finish the screen. The finally block unregisters the listener, so a failed assertion cannot
 * leave it on the shared RxBus for later tests.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Polyphonic correction: the edited text goes back to the TTS tab; empty text is refused. */
public class PolyphonicActivityTest extends AppTestBase {
    /**
     * Collects the codes of events posted under "refresh", in arrival order; the test checks
     * membership, not position.
     */
    public static class Listener {
        final List<String> events = new ArrayList<>();

        @Subscribe(tags = {@Tag("refresh")})
        public void on(BusEvent selection) {
            events.add(selection.code);
        }
    }

    /**
     * SingleSyncActivityTest also uses this to open its screen. The application context is used
     * because no activity exists when the Intent is built.
     */
    static Intent input(Class<?> screen, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("input", text);
        return intent;
    }

    @Test
    public void correctedTextGoesBackToTheTtsTabAndEmptyTextIsRefused() {
        Listener listener = new Listener();
        RxBus.get().register(listener);
        try {
            PolyphonicActivity activity = Robolectric.buildActivity(PolyphonicActivity.class,
                    input(PolyphonicActivity.class, "银行行长")).setup().get();
            EditText editor = activity.findViewById(R.id.input_et);
            assertEquals("银行行长", editor.getText().toString());
            editor.setText("");
            activity.findViewById(R.id.m_sure_tv).performClick();
            // The toast text means "please enter text first"; it shows the empty editor was
            // refused rather than saved.
            assertEquals("请先输入文本", ShadowToast.getTextOfLatestToast());
            // A refused submit must leave the screen open for another try.
            assertFalse(activity.isFinishing());

            // The text differs from the one the screen opened with, so the "cache" check proves
            // the edited text was saved, not the original.
            editor.setText("银航航长");
            activity.findViewById(R.id.m_sure_tv).performClick();
            assertEquals("银航航长", SharedPrefs.get(activity, "cache", ""));
            // Waited for rather than asserted at once, since nothing here idles the looper between
            // the click and the check.
            waitFor(() -> listener.events.contains("txtInput2"));
            assertTrue(activity.isFinishing());
        } finally {
            RxBus.get().unregister(listener);
        }
    }
}
