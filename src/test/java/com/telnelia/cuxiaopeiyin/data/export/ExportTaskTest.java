/*
 * Checks ExportTask and ShareExporter on real audio built by the ffmpeg command-line tool, which
 * must be on the path. setUp writes a 3 s sine MP3, turns it into the work's .mykj play file with
 * AudioConverter.copy, writes a 1 s speech file and a spaced LRC for the text. Most tests register
 * free space for external storage, start an export and block in waitFor until the bus callback has
 * recorded a "refresh" event with code "export". They then inspect the WorkRecord fields and the
 * files in AppPaths.getExportDir(). RxBus registration in setUp must come before any export, and
 * tearDown undoes it.
 */
package com.telnelia.cuxiaopeiyin.data.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.arthenica.mobileffmpeg.FFprobe;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.lrc.writer.LrcWriter;

/**
 * A saved work (1 s of speech, its non-VIP .mykj mix of 3 s with its LRC) exported to storage as
 * MP3 + LRC, as it plays.
 */
public class ExportTaskTest extends AppTestBase {
    /**
     * Codes of the "refresh" events heard since setUp. The waits poll this list, so it is the
     * state shared between the bus callback and each test.
     */
    private final List<String> refreshed = new ArrayList<>();
    private Activity activity;
    private WorkRecord work;

    /**
     * RxBus calls this on the main thread for events posted with tag "refresh". It keeps the
     * event's code so a waiting test can see the export's completion signal.
     */
    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent selection) {
        refreshed.add(selection.code);
    }

    @Before
    public void setUp() throws Exception {
        // Registering after an export has started could miss its "export" event, and waitFor would
        // then wait in vain.
        RxBus.get().register(this);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Process.waitFor makes the generated file complete before AudioConverter.copy reads it.
        String mp3 = AppPaths.getTempDir() + "work.mp3";
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", mp3)
                .inheritIO().start().waitFor();
        // The speech lasts 1 s. The exports below are expected to last 3000 ms, the mix's length,
        // which tells the two sources apart.
        String speech = AppPaths.getTempDir() + "speech.mp3";
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", speech)
                .inheritIO().start().waitFor();
        new File(AppPaths.getExportDir(), "春季促销.mp3").delete(); // the app's folders outlive a test
        work = new WorkRecord();
        work.title = "春季促销";
        work.text = "春季促销，全场八折。欢迎光临。";
        work.path = speech;
        work.playPath = AppPaths.getTempDir() + "work.mykj";
        // The mix is stored in .mykj form. exportsAgainFromTheFileAlreadyExported copies these
        // bytes and checks isMykj on them.
        AudioConverter.copy(mp3, work.playPath);
        work.lrcPath = AppPaths.getTempDir() + "worklrc.lrc";
        // The last argument, 3000, matches the mix length in milliseconds.
        LrcWriter.writeSpacedLrc(work.lrcPath, 1, 0F, 0F, 0F, work.text, 3000);
    }

    @After
    public void tearDown() {
        RxBus.get().unregister(this);
    }

    @Test
    public void exportsThePlainMp3AndItsLrcToStorage() throws Exception {
        // The arguments are 100000 blocks in total, with 90000 free and 90000 available. Without
        // this, Robolectric reports no space, which is the case refusesWhenStorageIsFull covers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ExportTask task = new ExportTask(activity);
        task.setWorkData(work);
        // work.path, the 1 s speech, is passed as the source, yet the duration check below expects
        // the 3 s mix.
        task.export(ExportTask.ExportType.ExportToUStorage, work.path);
        waitFor(() -> refreshed.contains("export"));

        assertTrue(work.exported);
        assertEquals(AppPaths.getExportDir() + "春季促销.mp3", work.outputFile);
        // The duration is in milliseconds, with a 150 ms tolerance for encoder padding.
        assertEquals(3000, FFprobe.getMediaInformation(work.outputFile).getDuration(), 150);
        String lrc = new String(Files.readAllBytes(new File(AppPaths.getExportDir() + "春季促销.lrc").toPath()),
                StandardCharsets.UTF_8);
        // Passing the LRC text as the message shows the whole file if the phrase is missing.
        assertTrue(lrc, lrc.contains("欢迎光临"));
    }

    /**
     * Runs ffprobe so that it prints only each stream's codec name, one per line, with no section
     * prefix. For a file with a single audio stream, the trimmed output is just that name, such as
     * "aac".
     */
    private static String codec(String path) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", path).start();
        return new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void theMp4HoldsTheMixTooAndAnMp3AfterItTakesItsOwnName() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        new File(AppPaths.getExportDir(), "春季促销.mp4").delete();
        ExportTask task = new ExportTask(activity);
        task.setWorkData(work);
        task.format = "mp4";
        task.export(ExportTask.ExportType.ExportToUStorage, work.path);
        waitFor(() -> refreshed.contains("export"));

        assertEquals(3000, FFprobe.getMediaInformation(work.outputFile).getDuration(), 150);
        // Without clearing, the second waitFor would pass at once on the first export's event.
        refreshed.clear();
        ExportTask mp3 = new ExportTask(activity);
        mp3.setWorkData(work);
        mp3.export(ExportTask.ExportType.ExportToUStorage, work.path);
        waitFor(() -> refreshed.contains("export"));
        // Both files exist side by side, so the MP3 export did not replace or reuse the MP4.
        assertEquals("aac", codec(AppPaths.getExportDir() + "春季促销.mp4"));
        assertEquals("mp3", codec(AppPaths.getExportDir() + "春季促销.mp3"));
        assertTrue(new File(AppPaths.getExportDir() + "春季促销.lrc").isFile());
        // The LRC takes the title as its name, not the MP4 file name with ".lrc" appended.
        assertFalse(new File(AppPaths.getExportDir() + "春季促销.mp4.lrc").exists());
    }

    @Test
    public void reportsAnExportWhoseTitleIsTooLongForAFileName() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        // 100 copies of a CJK character take 3 bytes each in UTF-8, 300 bytes in all. That is
        // above the usual 255-byte limit for a file name, so writing the file fails.
        work.title = new String(new char[100]).replace("\0", "长");
        ExportTask task = new ExportTask(activity);
        task.setWorkData(work);
        task.export(ExportTask.ExportType.ExportToUStorage, work.path);
        // The failure is observed through the toast text rather than the bus event.
        waitFor(() -> "导出失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(work.exported);
    }

    /** A recording: raw 16 kHz mono PCM, 2 s of silence. */
    private WorkRecord recording(String title) throws Exception {
        // A recording: its path points at raw PCM that the export has to encode.
        WorkRecord r = new WorkRecord();
        r.title = title;
        r.type = 3;
        r.path = AppPaths.getAppDir() + title + "raw.pcm";
        // 64000 zero bytes = 2 s × 16000 samples/s × 2 bytes per 16-bit mono sample, which gives 2
        // s of silence.
        Files.write(new File(r.path).toPath(), new byte[64000]);
        // Removing an earlier run's file keeps the outputFile and duration checks tied to this
        // export.
        new File(AppPaths.getExportDir(), title + ".mp3").delete();
        return r;
    }

    @Test
    public void exportsARecordingAsAPlayableMp3() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        work = recording("录音导出");
        ExportTask task = new ExportTask(activity);
        task.setWorkData(work);
        // ExportCardType is used here instead of ExportToUStorage, and the assertion shows it also
        // writes into getExportDir().
        task.export(ExportTask.ExportType.ExportCardType, work.path);
        waitFor(() -> refreshed.contains("export"));

        assertEquals(AppPaths.getExportDir() + "录音导出.mp3", work.outputFile);
        // 2000 ms follows from the 64000 bytes of PCM.
        assertEquals(2000, FFprobe.getMediaInformation(work.outputFile).getDuration(), 150);
    }

    @Test
    public void uStorageCopiesAWorkNotYetExportedIntoTheExportFolder() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        work = recording("U盘录音");
        // The asserts follow setExportType with no wait, so this test relies on that call
        // finishing the copy before it returns.
        ShareExporter exporter = ShareExporter.getInstance(activity);
        exporter.setWorkData(work);
        exporter.setExportType(ExportTask.ExportType.ExportToUStorage);

        assertEquals(AppPaths.getExportDir() + "U盘录音.mp3", work.outputFile);
        assertEquals(2000, FFprobe.getMediaInformation(work.outputFile).getDuration(), 150);
    }

    @Test
    public void exportsAgainFromTheFileAlreadyExported() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        File exported = new File(AppPaths.getExportDir(), "春季促销.mp3");
        // A copy of the .mykj play file is placed under the exported name and flagged as exported.
        // This simulates an earlier export.
        Files.copy(new File(work.playPath).toPath(), exported.toPath());
        work.exported = true;
        work.outputFile = exported.getPath();
        ExportTask task = new ExportTask(activity);
        task.setWorkData(work);
        task.export(ExportTask.ExportType.ExportToUStorage, work.path);
        waitFor(() -> refreshed.contains("export"));

        assertEquals(exported.getPath(), work.outputFile);
        // fileName holds the bare name without the folder.
        assertEquals("春季促销.mp3", work.fileName);
        // not extracted again: still the stored bytes
        assertTrue(AudioConverter.isMykj(exported.getPath()));
    }

    @Test
    public void refusesWhenStorageIsFull() {
        // No ShadowStatFs stats are registered here, so the storage check sees no free space. The
        // dialog is read right after export returns, so the refusal happens synchronously.
        ExportTask task = new ExportTask(activity);
        task.setWorkData(work);
        task.export(ExportTask.ExportType.ExportToUStorage, work.path);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法存储，请联系客服解决。", shadowOf(dialog).getMessage().toString());
        assertFalse(work.exported);
        // Besides the dialog, nothing is written to the export folder.
        assertFalse(new File(AppPaths.getExportDir() + "春季促销.mp3").exists());
    }
}
