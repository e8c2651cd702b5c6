/*
 * Drives ExportActivity end to end. work saves a WorkRecord with a 4096-byte placeholder source
 * and a price. open mounts storage, registers free space and starts the screen with the record
 * under "key_tts_data". A free work exported to the card finishes the screen with RESULT_OK and
 * returns the exported record. A "refresh"/"export" bus event that arrives before any choice, or
 * while a priced work waits on PayCenterActivity2, must neither finish the screen nor write a
 * file. A failed sample download leaves the earlier export in place, the MP4 choice writes an MP4
 * box, and a WeChat share without WeChat toasts and finishes. The polling loops advance the main
 * looper while real threads work.
 */
package com.telnelia.cuxiaopeiyin.ui.exportshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;
import com.hwangjr.rxbus.RxBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The export screen: a free work is written to the export folder; a priced one waits on the pay screen. */
public class ExportActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private WorkRecord work(String title, int price) throws Exception {
        // 4096 zero bytes act as the source file. The tests below check that the output file
        // exists, not what audio it holds.
        File audio = new File(app.getFilesDir(), title + "-src.mp3");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[4096]);
        }
        WorkRecord r = new WorkRecord();
        r.fileId = title;
        r.title = title;
        r.type = 5;
        r.price = price;
        r.path = audio.getPath();
        // The record is saved to WorkRepository before the screen opens.
        WorkRepository.getInstance(app).save(r);
        return r;
    }

    private ExportActivity open(WorkRecord r) {
        return open(new Intent(app, ExportActivity.class).putExtra("key_tts_data", r));
    }

    private ExportActivity open(Intent intent) {
        // the card has room (Robolectric's StatFs reports no space until told)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the storage root and the export folder get room. The numbers are 100000 blocks in
        // total, free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(AppPaths.getExportDir(), 100000, 100000, 100000);
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }

    @Test
    public void exportsAFreeWorkToTheCardAndReturnsIt() throws Exception {
        ExportActivity activity = open(work("早安", 0));
        activity.findViewById(R.id.m_card_tv).performClick();
        // At most 300 rounds, each advancing looper time by 100 ms and sleeping 20 ms of real
        // time, about 6 s of real time in all. The sleep lets background threads progress between
        // idles.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The finished screen returns the record, serialised under "data".
        WorkRecord out = (WorkRecord) shadowOf(activity).getResultIntent().getSerializableExtra("data");
        assertTrue(out.exported);
        assertTrue(new File(AppPaths.getExportDir() + "早安.mp3").isFile());
    }

    @Test
    public void aRightsRefreshBeforeAnyChoiceLeavesAFreeWorkOpenAndUnexported() throws Exception {
        ExportActivity activity = open(work("晨读", 0));
        // This is the same event an export finishes with. Before any choice, the screen must not
        // take it as a result.
        RxBus.get().post("refresh", new BusEvent("export"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // RESULT_CANCELED is the result code when none was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aSampleWhoseDownloadFailsLeavesItsEarlierExport() throws Exception {
        WorkRecord r = work("样音", 0);
        // An empty path sends the export to the download. Port 1 on loopback has nothing
        // listening, so the download fails quickly.
        r.path = "";
        r.mp3Url = "http://127.0.0.1:1/样音.mp3"; // nothing answers there
        File earlier = new File(AppPaths.getExportDir() + "样音.mp3");
        Files.write(earlier.toPath(), new byte[]{1, 2, 3});
        open(r).findViewById(R.id.m_card_tv).performClick();
        // Real time for the failing download to run on its thread.
        Thread.sleep(1000);
        // The earlier 3-byte file is still there at the same length, so it was neither replaced
        // nor deleted.
        assertEquals(3, earlier.length());
    }

    @Test
    public void theMp4ChoiceWritesAnMp4() throws Exception {
        WorkRecord r = work("视频", 0);
        r.path = app.getFilesDir() + "/视频raw.pcm"; // a recording: 2 s of 16 kHz mono PCM
        // 64000 zero bytes = 2 s × 16000 samples/s × 2 bytes, the same length the duration check
        // expects.
        Files.write(new File(r.path).toPath(), new byte[64000]);
        new File(AppPaths.getExportDir() + "视频.mp4").delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // startExport starts the screen through the application. The intent it fired is taken from
        // the shadow application and used to build the activity.
        ExportActivity.startExport(app, "tts", 1, r, false);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The title confirms that these arguments chose MP4.
        assertEquals("导出MP4", ((TextView) activity.findViewById(R.id.m_title_tv)).getText().toString());
        activity.findViewById(R.id.m_card_tv).performClick();
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        File mp4 = new File(AppPaths.getExportDir() + "视频.mp4");
        // In an MP4 file, bytes 4 to 7 are the type of the first box, which is "ftyp". ISO-8859-1
        // maps each byte to one char.
        assertEquals("ftyp", new String(Files.readAllBytes(mp4.toPath()), 4, 4, "ISO-8859-1")); // an MP4 box
        assertEquals(2000, FFprobe.getMediaInformation(mp4.getPath()).getDuration(), 150);
    }

    @Test
    public void sharingTheExportedFileToWeChatSaysWeChatIsMissing() throws Exception {
        ExportActivity activity = open(work("午安", 0));
        activity.findViewById(R.id.m_wechat_tv).performClick();
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // No share intent was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPricedWorkWithoutCoinsWaitsOnThePayScreenUntilPaidThenArrivesInTheChosenFormat() throws Exception {
        ChargeActivityTest.login();
        WorkRecord r = work("晚安", 10);
        // The mix lasts 3 s. The MP4 check below expects 3000 ms, so the export uses this file
        // rather than the 4096-byte source.
        r.playPath = app.getFilesDir() + "/晚安mix.mp3"; // its mix: 3 s
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", r.playPath)
                .inheritIO().start().waitFor();
        File mp4 = new File(AppPaths.getExportDir() + "晚安.mp4");
        mp4.delete();
        // The "type" extra of 1 selects MP4, as in theMp4ChoiceWritesAnMp4.
        ExportActivity activity = open(new Intent(app, ExportActivity.class).putExtra("key_tts_data", r).putExtra("type", 1));
        activity.findViewById(R.id.m_card_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // With a price and no coins, the card choice opens the pay screen instead of exporting.
        assertEquals(PayCenterActivity2.class.getName(), next.getComponent().getClassName());
        // the rights refresh of the member centre posts "export" too: nothing is paid, nothing runs
        RxBus.get().post("refresh", new BusEvent("export"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(mp4.exists());
        // the test marks the order paid and WeChat answers: the pay screen writes the work as MP4, this screen returns it
        PayCenterActivity2 pay = Robolectric.buildActivity(PayCenterActivity2.class, next).setup().get();
        pay.findViewById(R.id.m_wechat_ll).performClick();
        pay.findViewById(R.id.m_pay_tv).performClick();
        // payResult is filled once the order request returns, and the next steps need its value.
        waitFor(() -> pay.payResult != null && !pay.payResult.isEmpty());
        PayCenterActivity2Test.paid(pay.payResult);
        PayCenterActivity2Test.weChatAnswersPaid("wx" + pay.payResult);
        // The screen may finish before the MP4 can be read, so the wait covers both.
        waitFor(() -> activity.isFinishing() && FFprobe.getMediaInformation(mp4.getPath()) != null);
        assertEquals("ftyp", new String(Files.readAllBytes(mp4.toPath()), 4, 4, "ISO-8859-1"));
        assertEquals(3000, FFprobe.getMediaInformation(mp4.getPath()).getDuration(), 150);
        // Only the chosen format is written: no MP3 appears.
        assertFalse(new File(AppPaths.getExportDir() + "晚安.mp3").exists());
    }
}
