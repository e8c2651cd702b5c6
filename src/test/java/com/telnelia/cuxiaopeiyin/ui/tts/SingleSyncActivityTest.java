package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.hwangjr.rxbus.RxBus;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Single-sentence synthesis: the text is split into sentences; the one tapped goes to the TTS tab. */
public class SingleSyncActivityTest extends AppTestBase {

    @Test
    public void theTappedSentenceBecomesTheTtsText() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PolyphonicActivityTest.Listener listener = new PolyphonicActivityTest.Listener();
        RxBus.get().register(listener);
        try {
            SingleSyncActivity activity = Robolectric.buildActivity(SingleSyncActivity.class,
                    PolyphonicActivityTest.input(SingleSyncActivity.class, "你好。再见！")).setup().get();
            ListView list = activity.findViewById(R.id.listView);
            assertEquals(2, list.getAdapter().getCount());
            list.performItemClick(null, 1, 1);
            assertEquals("再见！", SharedPrefs.get(activity, "cache", ""));
            waitFor(() -> listener.events.contains("txtInput2"));
            assertTrue(activity.isFinishing());
        } finally {
            RxBus.get().unregister(listener);
        }
    }

    @Test
    public void noTextIsRefused() {
        SingleSyncActivity activity = Robolectric.buildActivity(SingleSyncActivity.class,
                PolyphonicActivityTest.input(SingleSyncActivity.class, "  ")).setup().get();
        assertEquals("请先输入文本", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
