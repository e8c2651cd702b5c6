/*
 * Tests the home tab fragment that lists sample types and samples. samples() loads the "record"
 * library from the test server through SamplesManager, hosts FinishRecordFragment in a bare
 * FragmentActivity and waits for both lists to fill. One test checks that a sample whose address
 * can't play gives way to the background music file in the base path. The other previews a sample,
 * follows its export button into ExportActivity and runs the export until a file is written.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home tab 1 "成品录音": sample types and samples from the server, preview, export of a sample. */
public class FinishRecordFragmentTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The library is refreshed and awaited first, so the fragment finds samples in SamplesManager
     * when it builds its lists.
     */
    private ListView samples() {
        // the start screen loads the sample library
        SamplesManager.instance().onRefresh("record");
        waitFor(() -> SamplesManager.instance().getRecordSamplesSize() > 0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FinishRecordFragment fragment = new FinishRecordFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView types = fragment.getView().findViewById(R.id.m_left_lv);
        ListView samples = fragment.getView().findViewById(R.id.m_right_lv);
        // The test server is expected to give exactly two types. The wait also covers the sample
        // list filling later than the type list.
        waitFor(() -> types.getAdapter().getCount() == 2 && samples.getAdapter().getCount() > 0);
        return samples;
    }

    @Test
    public void aSampleThatCannotPlayGivesWayToTheMusicHomeLaidDown() {
        // Storage access is granted first. HomeActivity is then set up so that samplebgm.mp3 is in
        // place for the click below to fall back to.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(HomeActivity.class).setup();
        String bgm = AppPaths.getBasePath() + "samplebgm.mp3";
        List<String> played = new ArrayList<>();
        // only a file that is there plays; the sample's address is unreachable
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Returning null makes ShadowMediaPlayer treat a source as unplayable. Only the bgm
            // path gets a 1000 ms duration with no preparation delay, and only if the file exists.
            if (!source.equals(DataSource.toDataSource(bgm)) || !new File(bgm).isFile()) return null;
            played.add(bgm);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ListView samples = samples();
        samples.getAdapter().getView(0, null, samples).findViewById(R.id.root).performClick();
        // Half a second of looper time lets the failed sample and the fallback play both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Exactly one play of the bgm: zero means there was no fallback, and two means it played
        // twice.
        assertEquals(1, played.size());
    }

    @Test
    public void previewsASampleAndExportsIt() throws Exception {
        ListView samples = samples();

        // getView builds a new view on every call, so the tip's visibility is read from a fresh
        // view after the click, not from row.
        View row = samples.getAdapter().getView(0, null, samples);
        row.findViewById(R.id.root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, samples.getAdapter().getView(0, null, samples).findViewById(R.id.m_tip_ll).getVisibility());

        row.findViewById(R.id.m_export_iv).performClick();
        Intent export = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        WorkRecord sample = (WorkRecord) export.getSerializableExtra("key_tts_data");
        // The work handed to ExportActivity has type 5, the same type the pay tests build.
        assertEquals(5, sample.type);

        // the free sample is fetched from the server and written to the export folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers plenty of free space for external storage and the export folder, so any
        // free-space check on the export screen passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(AppPaths.getExportDir(), 100000, 100000, 100000);
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class, export).setup().get();
        screen.findViewById(R.id.m_card_tv).performClick();
        // Polls up to 300 rounds, each 100 ms of looper time plus 20 ms of real sleep so
        // background threads can progress, until the screen finishes.
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(screen.isFinishing());
        // The export must be a non-empty file named after the sample's title in the export folder.
        assertTrue(new File(AppPaths.getExportDir() + sample.title + ".mp3").length() > 0);
    }
}
