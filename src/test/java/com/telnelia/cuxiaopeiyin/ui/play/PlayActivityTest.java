/*
 * Tests the multi-work player started through PlayActivity.start, which takes a list of records, a
 * start position, a context and a flag and starts the activity from the application; each test
 * takes that intent back with getNextStartedActivity and builds the activity from it. A raw PCM
 * record plays through AudioTrack and shows its length, and a mix shows the length of ffmpeg-made
 * audio. Stepping to a work without lyrics leaves none of the previous ones. With an empty list
 * the player shows the works saved in WorkRepository, steps through them with wrap-around and
 * shares one once an export file exists.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.ProbedMetadataRetriever;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** The multi-work player opened from "my works": the saved works in order, next/previous, share. */
public class PlayActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The repository singleton keeps the record for the activities the test opens; path and
     * fileName both follow the given id and title.
     */
    private void save(String id, String title) {
        WorkRecord r = new WorkRecord();
        r.fileId = id;
        r.title = title;
        r.fileName = title + ".mp3";
        r.path = app.getFilesDir() + "/" + id + ".mp3";
        WorkRepository.getInstance(app).save(r);
    }

    /** ButterKnife lets one click through per frame. */
    private static void click(PlayActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsARecordingThroughPcmPlayerWithItsLength() throws Exception {
        WorkRecord r = new WorkRecord();
        r.title = "录音";
        r.path = app.getFilesDir() + "/1raw.pcm";
        Files.write(new File(r.path).toPath(), new byte[64000]); // 2 s of 16 kHz mono PCM
        // Every AudioTrack write adds its byte count; reaching 64000 means the whole recording was
        // written out.
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(heard);
        // start builds and starts the intent itself, so the activity is set up from the intent the
        // application recorded.
        PlayActivity.start(new ArrayList<>(Collections.singletonList(r)), 0, app, true);
        ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // 64000 bytes at 32000 bytes per second give 2 s, shown as 00:02.
        assertEquals("00:02", ((TextView) screen.get().findViewById(R.id.total_dur)).getText().toString());
        waitFor(() -> played.get() >= 64000);
        // The audio listener is static, so the screen is destroyed and the listener removed before
        // the next test.
        screen.destroy();
        ShadowAudioTrack.removeAudioDataListener(heard);
    }

    @Test
    @Config(shadows = ProbedMetadataRetriever.class)
    public void showsTheLengthOfANonVipMix() throws Exception {
        File mp3 = new File(app.getFilesDir(), "合成.mp3");
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=3", mp3.getPath())
                .inheritIO().start().waitFor();
        WorkRecord r = new WorkRecord();
        r.title = "合成";
        r.path = mp3.getPath();
        // The 3 s tone is written to the .mykj mix path, and that mix's length shows as 00:03.
        r.playPath = app.getFilesDir() + "/合成mix.mykj";
        AudioConverter.copy(mp3.getPath(), r.playPath);
        PlayActivity.start(new ArrayList<>(Collections.singletonList(r)), 0, app, false);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.total_dur)).getText().toString());
    }

    @Test
    public void theNextWorkWithoutLyricsShowsNoneOfTheLastOnes() throws Exception {
        WorkRecord a = new WorkRecord();
        a.title = "有字幕";
        a.path = app.getFilesDir() + "/a.mp3";
        a.lrcPath = app.getFilesDir() + "/a.lrc";
        // Only the first work gets an LRC file; the second has no lrcPath at all.
        Files.write(new File(a.lrcPath).toPath(), "[00:00.000]第一句\n".getBytes(StandardCharsets.UTF_8));
        WorkRecord b = new WorkRecord();
        b.title = "无字幕";
        b.path = app.getFilesDir() + "/b.mp3";
        PlayActivity.start(new ArrayList<>(Arrays.asList(a, b)), 0, app, false);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View lyrics = activity.findViewById(R.id.lrc_view);
        long t = SystemClock.uptimeMillis();
        assertTrue(lyrics.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0))); // lines to tap
        // After the step to the lyric-less work, the view must refuse the same touch, proving the
        // old lines were cleared.
        click(activity, R.id.m_next_iv);
        assertFalse(lyrics.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void stepsThroughTheSavedWorksAndSharesOne() throws Exception {
        WorkRepository works = WorkRepository.getInstance(app);
        // The repository singleton keeps records across tests, so it is emptied first to hold
        // exactly these two.
        for (WorkRecord r : works.getRecords()) works.delete(r);
        save("a", "第一首");
        save("b", "第二首");
        // as MyRecordFragment's row click opens it: the whole list, at the row
        PlayActivity.start(new ArrayList<>(), 0, app, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.anchor_name);
        // Position 0 holds the last saved work, 第二首.
        assertEquals("第二首", name.getText().toString());

        click(activity, R.id.m_next_iv);
        assertEquals("第一首", name.getText().toString());
        click(activity, R.id.m_last_iv);
        click(activity, R.id.m_last_iv);
        // Trace: start at index 0 (第二首), next gives 第一首, previous gives 第二首, previous again wraps
        // from the start of the list to its end, 第一首.
        assertEquals("第一首", name.getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        File export = new File(AppPaths.getExportDir() + "第一首.mp3");
        // Deleting any earlier export makes the first share go through export.
        export.delete();
        // not exported yet: its export, with its price, comes first
        click(activity, R.id.m_share_tv);
        assertEquals(ExportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A file under the export name is enough for the share to go ahead; one byte is written.
        Files.write(export.toPath(), new byte[]{1});
        click(activity, R.id.m_share_tv);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser carries the send intent as EXTRA_INTENT, whose EXTRA_STREAM holds the shared
        // file's uri.
        Uri shared = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(export.getPath(), shared.getPath());
    }
}
