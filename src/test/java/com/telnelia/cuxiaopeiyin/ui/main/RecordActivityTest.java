/*
 * Tests RecordActivity, the voice recorder, with ProbedMetadataRetriever as a shadow and
 * RecordService started by hand. recorded() makes a real segment in "0.pcm" under the save path,
 * stops, and opens the save dialog; tests then take the save-as-work or save-and-dub button and
 * follow into MusicPlayerActivity2 and TTsSettingsActivity2. Checks cover WorkRepository's
 * records, the files they point to, the player's durations and the intents started. A separate
 * test checks the chronometer across a pause and a hide and show of the window using only the
 * looper clock.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.audio.player.PcmSource;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.TimeUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.RecordService;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.play.MusicPlayerActivity2;
import com.telnelia.cuxiaopeiyin.ui.tts.ProbedMetadataRetriever;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The voice recorder: record a segment through RecordService, pause, save it as a work. */
@Config(shadows = ProbedMetadataRetriever.class)
public class RecordActivityTest extends AppTestBase {
    /**
     * Application used to grant permissions, read started intents and open WorkRepository.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static View find(View v, String text) {
        // Depth-first: returns the first TextView with the given text, or null when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // records one segment, stops, and opens the save dialog
    private static AlertDialog recorded() throws Exception {
        // Recording needs RECORD_AUDIO granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // the foreground service RecordActivity starts
        Robolectric.buildService(RecordService.class).create().startCommand(0, 1);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();

        activity.findViewById(R.id.record_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File segment = new File(AppPaths.getSavePath() + "0.pcm");
        // The recorder writes from its own thread, so this waits up to 100 × 20 ms of wall time
        // for the segment to pass 1000 bytes.
        for (int i = 0; i < 100 && segment.length() < 1000; i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second tap on the same button stops recording; the file must then hold data.
        activity.findViewById(R.id.record_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(segment.length() > 0);

        // The yes button opens the three-button save dialog, which is returned.
        activity.findViewById(R.id.yes).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theTimeStartsAtZeroAndRunsOnAfterAResume() {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class).setup();
        RecordActivity activity = screen.get();
        Chronometer time = activity.findViewById(R.id.chronometer);
        time.getViewRootImpl().dispatchAppVisibility(true); // Robolectric leaves the window hidden, where no time runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the user waits before recording
        activity.findViewById(R.id.record_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The two minutes before the first tap are not counted, so the time starts at zero.
        assertEquals("00:00:00", time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.findViewById(R.id.record_btn).performClick(); // pause at 2.5 s
        // The second spent paused must not be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.record_btn).performClick(); // record on, then look away and back
        time.getViewRootImpl().dispatchAppVisibility(false);
        shadowOf(Looper.getMainLooper()).idle();
        time.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // Only time spent recording is counted, not the two minutes waited, the paused second or
        // the hide and show of the window.
        assertEquals("00:00:05", time.getText().toString());
        activity.findViewById(R.id.record_btn).performClick(); // pause: a recorder left running would block the next test
        screen.destroy();
    }

    @Test
    public void recordsASegmentAndSavesItAsAWork() throws Exception {
        // The second button saves the recording as a work; the name dialog's confirm label
        // completes the save.
        recorded().getWindow().findViewById(R.id.dialog_three_secondBtn).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), "确定").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WorkRecord work = WorkRepository.getInstance(app).getRecords().get(0);
        // Type 3 marks a recording, and its raw file must hold data.
        assertEquals(3, work.type);
        assertTrue(new File(work.path).length() > 0);
        // its own time, and a file of its own
        assertTrue(work.title, work.title.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // The file name is built from the work's fileId followed by "raw.pcm".
        assertTrue(work.path.endsWith(work.fileId + "raw.pcm"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayerActivity2.class.getName(), next.getComponent().getClassName());
        // the player saves the work again: it stays in the list once
        int count = WorkRepository.getInstance(app).getRecords().size();
        MusicPlayerActivity2 player = Robolectric.buildActivity(MusicPlayerActivity2.class, next).setup().get();
        // Building the player must not add a second record.
        assertEquals(count, WorkRepository.getInstance(app).getRecords().size());
        // 重新编辑 opens the settings screen with the recording
        player.findViewById(R.id.re_edit_tv).performClick();
        // The settings screen opened from the player's intent must not finish on launch.
        assertFalse(Robolectric.buildActivity(TTsSettingsActivity2.class, shadowOf(player).getNextStartedActivity()).setup().get().isFinishing());
        // a recording made here is local: its link export goes through the export screen's price first
        player.findViewById(R.id.link_download_tv).performClick();
        waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(ExportActivity.class.getName());
        });
        // No toast may appear on the way to the export screen.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAndDubOpensTheSettingsScreenWhichSavesTheRecording() throws Exception {
        // The first button saves and opens the settings screen with the WorkRecord under
        // "key_tts_data".
        recorded().getWindow().findViewById(R.id.dialog_three_firstBtn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        WorkRecord work = (WorkRecord) next.getSerializableExtra("key_tts_data");
        assertTrue(work.duration > 0);
        TTsSettingsActivity2 settings = Robolectric.buildActivity(TTsSettingsActivity2.class, next).setup().get();
        assertFalse(settings.isFinishing());
        // The record count before play, so exactly one new record can be checked afterwards.
        int count = WorkRepository.getInstance(app).getRecords().size();
        settings.findViewById(R.id.play_btn).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent played = shadowOf(settings).getNextStartedActivity();
        assertEquals(MusicPlayerActivity2.class.getName(), played.getComponent().getClassName());
        // Playing from settings stores one new record at the head of the list and opens the
        // player.
        assertEquals(count + 1, WorkRepository.getInstance(app).getRecords().size());
        WorkRecord saved = WorkRepository.getInstance(app).getRecords().get(0);
        assertEquals(3, saved.type);
        assertTrue(new File(saved.mixPath).length() > 0);
        // a recording has no TTS voice; its player plays the mix for the mix's length
        assertEquals("", saved.anchorNames);
        MusicPlayerActivity2 player = Robolectric.buildActivity(MusicPlayerActivity2.class, played).setup().get();
        // Reads the play file as 16 kHz, mono, 16-bit PCM to get its length.
        int mix = new PcmSource(saved.playPath, 16000, 1, 16).getDuration();
        assertTrue(mix > saved.duration); // the mix adds its pauses around the recording
        // The player's total time shows the mix length formatted by TimeUtils.formatTime.
        assertEquals(TimeUtils.formatTime(mix), ((TextView) player.findViewById(R.id.total_dur)).getText().toString());
        player.findViewById(R.id.m_play_btn).performClick();
        // The play button loads playPath into the player's tempAudioPath field, read by
        // reflection.
        assertEquals(saved.playPath, ReflectionHelpers.getField(player, "tempAudioPath"));
    }
}
