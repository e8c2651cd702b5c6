/*
 * Runs RecordService under Robolectric by posting RecordCommand events on the "record" bus and
 * counting the AudioDataEvent chunks that come back on the same tag. setUp initialises the app's
 * components, deletes leftover segment files, registers this test and starts the service. tearDown
 * posts a stop before it unregisters. One case records segment 0, then records segment 1 again and
 * checks both PCM files; the other withholds RECORD_AUDIO and checks that no chunk or file
 * appears.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Microphone recording through RecordService on the "record" bus, as RecordActivity drives it:
 * 1 starts segment 0, 3 stops, 2 records segment n again.
 */
public class RecordServiceTest extends AppTestBase {
    /**
     * Written by the bus handler and read inside waitFor's polling condition.
     */
    private volatile int chunks;

    @Subscribe(tags = {@Tag("record")}, thread = EventThread.MAIN_THREAD)
    public void onRecord(AudioDataEvent event) {
        chunks++;
    }

    @Before
    public void setUp() {
        // the deferred init after consent sets up the recorder
        ((MyApplication) RuntimeEnvironment.getApplication()).initComponents();
        segment(0).delete(); // the app's folders outlive a test
        segment(1).delete();
        RxBus.get().register(this);
        Robolectric.buildService(RecordService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Command 3 stops any recording still running, such as one left by an assertion that
        // failed mid-test.
        RxBus.get().post("record", new RecordCommand(3, 0));
        RxBus.get().unregister(this);
    }

    private static File segment(int index) {
        return new File(AppPaths.getRecordDir() + index + ".pcm");
    }

    @Test
    public void recordsSegmentsFromTheMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RxBus.get().post("record", new RecordCommand(1, 0));
        // Three chunks is taken as proof that audio is flowing; the count is a floor, not an exact
        // value.
        waitFor(() -> chunks >= 3);
        RxBus.get().post("record", new RecordCommand(3, 0));
        assertTrue(segment(0).length() > 0);
        // An even byte count means the file holds only whole two-byte samples.
        assertEquals(0, segment(0).length() % 2);

        // The snapshot makes the second wait need three new chunks rather than counting the first
        // recording's.
        int before = chunks;
        RxBus.get().post("record", new RecordCommand(2, 1));
        waitFor(() -> chunks >= before + 3);
        RxBus.get().post("record", new RecordCommand(3, 0));
        assertTrue(segment(1).length() > 0);
    }

    @Test
    public void recordsNothingWithoutTheMicrophonePermission() {
        RxBus.get().post("record", new RecordCommand(1, 0));
        // Without the permission there is no event to wait for, so the test only lets 500 ms pass
        // before it checks that nothing happened.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);

        assertEquals(0, chunks);
        assertFalse(segment(0).exists());
    }
}
