/*
 * Exercises the single-work player on recordings written into the app's files directory: pcmWork
 * writes silent raw PCM with a 3000 ms duration, optionally with an LRC file beside it, and open
 * hands the record to the activity as the "tts_data" extra. Loop play is reached through the third
 * entry of the loop popup and only takes effect for an exported work. Link export encodes an MP3
 * and copies its path, a paid export through ExportActivity returns a result that unlocks loop
 * play, a mixed synthesized file shows its length, and the last test taps lyrics, exports and
 * returns home. Storage tests register a mounted external directory with free blocks first.
 */
package com.telnelia.cuxiaopeiyin.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.hwangjr.rxbus.RxBus;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.ProbedMetadataRetriever;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The work player: a recorded PCM work with its lyrics, play, a tap on a lyric line, MP3 and link export, done. */
public class MusicPlayerActivity2Test extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * 96000 bytes at 16000 samples/s × 2 bytes × 1 channel = 32000 bytes per second gives 3 s,
     * which is why duration is 3000 ms.
     */
    private WorkRecord pcmWork(String title) throws Exception {
        File pcm = new File(app.getFilesDir(), title + ".pcm");
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(new byte[96000]); // 3 s of 16 kHz mono PCM16
        }
        WorkRecord work = new WorkRecord();
        // fileId and title both take the title, which also names the .pcm file, so each test's
        // title keeps its files apart.
        work.fileId = title;
        work.title = title;
        work.type = 3;
        work.path = pcm.getPath();
        work.duration = 3000;
        return work;
    }

    /** A recording with an LRC file of the given lines beside it. */
    private WorkRecord pcmWork(String title, String lyrics) throws Exception {
        File lrc = new File(app.getFilesDir(), title + ".lrc");
        try (FileOutputStream out = new FileOutputStream(lrc)) {
            out.write(lyrics.getBytes(StandardCharsets.UTF_8));
        }
        // The one-argument overload writes the PCM and builds the record; only lrcPath is added
        // here.
        WorkRecord work = pcmWork(title);
        work.lrcPath = lrc.getPath();
        return work;
    }

    /**
     * setup() runs create, start and resume, so views are ready when the test touches them.
     */
    private MusicPlayerActivity2 open(WorkRecord work) {
        return Robolectric.buildActivity(MusicPlayerActivity2.class,
                new Intent(app, MusicPlayerActivity2.class).putExtra("tts_data", work)).setup().get();
    }

    @Test
    public void aLyricTapBeforePlayPlaysTheRecordingAndLoopPlayStartsItAgain() throws Exception {
        WorkRecord work = pcmWork("循环录音", "[00:00.000]第一句\n");
        work.exported = true; // loop play is open to it
        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes every AudioTrack writes, so playback progress is measured without
        // sound.
        ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(heard);
        // The controller is kept so the screen can be destroyed at the end, before the listener is
        // removed.
        ActivityController<MusicPlayerActivity2> screen = Robolectric.buildActivity(MusicPlayerActivity2.class,
                new Intent(app, MusicPlayerActivity2.class).putExtra("tts_data", work)).setup();
        TextView loop = screen.get().findViewById(R.id.loop_play_tv);
        loop.performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        assertEquals("循环播放", loop.getText().toString());
        View lyrics = screen.get().findViewById(R.id.lrc_view);
        // A down and an up 50 ms apart at the same point make one tap on the lyrics view.
        long t = SystemClock.uptimeMillis();
        lyrics.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lyrics.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> played.get() > 96000); // past the 3 s recording: it started again
        screen.destroy();
        // The audio listener is static on ShadowAudioTrack, so it is removed here to keep it out
        // of later tests.
        ShadowAudioTrack.removeAudioDataListener(heard);
    }

    @Test
    public void linkExportCopiesTheExportedFilesPathToTheClipboard() throws Exception {
        // 100000 blocks total, free and available give the export a mounted directory with room
        // reported.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        MusicPlayerActivity2 activity = open(pcmWork("链接作品"));
        activity.findViewById(R.id.link_download_tv).performClick();
        // Idling the main looper runs the work the export posted, including its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is the export directory string followed directly by the title and
        // ".mp3", with no separator added.
        assertEquals(AppPaths.getExportDir() + "链接作品.mp3", copied);
        // the recording is encoded by ffmpeg, not copied raw under the MP3 name
        assertEquals(3000, FFprobe.getMediaInformation(copied).getDuration(), 150);
    }

    @Test
    public void anExportPaidForComesBackToThePlayerAndUnlocksLoopPlay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        MusicPlayerActivity2 player = open(pcmWork("付费导出"));
        TextView loop = player.findViewById(R.id.loop_play_tv);
        loop.performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        assertNotEquals("循环播放", loop.getText().toString()); // the VIP prompt holds it

        // Idling first lets the next click through ButterKnife's once-per-frame guard.
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.mp3_download_tv).performClick();
        // The export is started for a result with ExportActivity.REQUEST_CODE; that result is
        // handed back to the player further down.
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(ExportActivity.REQUEST_CODE, started.requestCode);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, started.intent).setup().get();
        // For this unpaid work the tip asks 10 coins for the export.
        assertEquals("导出此作品需要10金币", ((TextView) export.findViewById(R.id.m_tip_tv)).getText().toString());
        export.findViewById(R.id.m_card_tv).performClick();
        // the test marks the export paid: the pay screen's answers let the export run
        RxBus.get().post("refresh", new BusEvent("pay_export_success"));
        // After the paid event, the "export" event makes the export run, and the screen finishes
        // once done.
        RxBus.get().post("refresh", new BusEvent("export"));
        waitFor(export::isFinishing);
        // Two separately built activities don't pass results on their own, so the export's result
        // code and intent are given to the player by hand.
        shadowOf(player).receiveResult(started.intent, shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
        loop.performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        // With the result received, the same popup entry now switches to loop play.
        assertEquals("循环播放", loop.getText().toString());
    }

    @Test
    @Config(shadows = ProbedMetadataRetriever.class)
    public void showsTheLengthOfTheSynthesizedWorkItIsHanded() throws Exception {
        File mp3 = new File(app.getFilesDir(), "合成.mp3");
        // Runs the ffmpeg binary on the test machine to write a 3 s sine tone; Process.waitFor
        // blocks until it exits, and its output goes to the test's console.
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=3", mp3.getPath())
                .inheritIO().start().waitFor();
        WorkRecord work = new WorkRecord();
        work.fileId = "合成";
        work.title = "合成";
        work.playPath = app.getFilesDir() + "/合成mix.mykj"; // a non-VIP mix
        // The MP3's audio goes to the mix path, and the 3 s tone is what shows as 00:03 below.
        AudioConverter.copy(mp3.getPath(), work.playPath);
        MusicPlayerActivity2 activity = open(work);
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.total_dur)).getText().toString());
    }

    @Test
    public void playsAWorkWithItsLyricsThenExportsAndReturnsToMyWorks() throws Exception {
        WorkRecord work = pcmWork("我的录音", "[00:00.000]第一句\n[00:01.500]第二句\n");
        MusicPlayerActivity2 activity = open(work);
        assertEquals("我的录音", ((TextView) activity.findViewById(R.id.m_title_tv)).getText().toString());
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.total_dur)).getText().toString());

        activity.findViewById(R.id.m_play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing play must not raise any toast.
        assertNull(ShadowToast.getLatestToast());
        // the lyrics are loaded: the view takes the touch, and a tap jumps playback to the line
        View lyrics = activity.findViewById(R.id.lrc_view);
        long t = SystemClock.uptimeMillis();
        assertTrue(lyrics.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(lyrics.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0)));
        // Idling lets the seek from the tapped line run before the export click.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.mp3_download_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife lets one click through per frame
        Intent export = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // The MP3 export opens ExportActivity with type 0.
        assertEquals(0, export.getIntExtra("type", -1));

        // The top-right button opens home at index 2, the my-works tab of the test's name, and
        // finishes the player.
        activity.findViewById(R.id.m_right_tv).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("index", -1));
        assertTrue(activity.isFinishing());
    }
}
