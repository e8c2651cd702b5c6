/*
 * Drives the settings screen with the same Intent the TTS tab builds. composed() logs in, hosts a
 * TTSFragment2 in a bare FragmentActivity, types text and taps compose. It then takes the next
 * started Intent and opens TTsSettingsActivity2 with it. click() taps a view and idles the main
 * looper. ProbedMetadataRetriever replaces the real retriever, so durations come from the files
 * written. Before every test, storage() marks external storage mounted, registers space for the
 * root directory and grants storage permissions. The tests cover the loop and music controls, the
 * mixed preview file, and saving a work with lyrics, including its listing, server sync and file
 * cleanup.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.ui.fragment.MyRecordFragment;
import com.telnelia.cuxiaopeiyin.ui.fragment.TTSFragment2;
import com.telnelia.cuxiaopeiyin.ui.fragment.TTSFragment2Test;
import com.telnelia.cuxiaopeiyin.ui.play.MusicPlayerActivity2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The settings screen after compose: music and mix settings, mix and preview, save (MP3 + LRC). */
@Config(shadows = ProbedMetadataRetriever.class)
public class TTsSettingsActivity2Test extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks in total, free and available, so any space check on the root directory
        // finds room.
        ShadowStatFs.registerStats(AppPaths.getRootDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // composes a text on the TTS tab and opens the settings screen with what it hands over
    private TTsSettingsActivity2 composed(String text) {
        TTSFragment2Test.vipLogin();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TTSFragment2 fragment = new TTSFragment2();
        // commitNow attaches the fragment synchronously, so its view exists for the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((EditText) fragment.getView().findViewById(R.id.et_text)).setText(text);
        fragment.getView().findViewById(R.id.m_compose_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the Intent queued; getNextStartedActivity then removes and returns it.
        waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        // The tab's host is destroyed before the hand-over; saveStoresTheWorkWithItsLyrics calls
        // composed twice, so each call builds and tears down its own host.
        host.destroy();
        return Robolectric.buildActivity(TTsSettingsActivity2.class, intent).setup().get();
    }

    private static void click(TTsSettingsActivity2 activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void musicAndMixSettings() {
        TTsSettingsActivity2 activity = composed("音乐和混音设置的文本。");
        ((Switch) activity.findViewById(R.id.m_loop_cb)).setChecked(true);
        click(activity, R.id.text_loop_time_plus);
        click(activity, R.id.text_loop_time_plus);
        assertEquals("3", ((TextView) activity.findViewById(R.id.textLoop_times)).getText().toString());
        // Closing the music must clear the stored name and untick the music switch.
        click(activity, R.id.m_close_music_tv);
        assertEquals("", SettingsStore.getInstance().getBackgroundMusicName());
        assertFalse(((Switch) activity.findViewById(R.id.music_enabled_switch)).isChecked());
        click(activity, R.id.ttssettings_musicchoose_layout);
        // getNextStartedActivity removes the Intent, so the picker must be the first screen
        // started after the music-choose tap.
        assertEquals(SeleteMusicActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mixAndPreviewWritesTheMixedFile() {
        TTsSettingsActivity2 activity = composed("混音试听的文本。");
        // Deleted first, so the wait can only end on a file this preview wrote.
        new File(AppPaths.getMixedFile()).delete();
        click(activity, R.id.play_pb_btn);
        waitFor(() -> new File(AppPaths.getMixedFile()).length() > 0);
    }

    @Test
    public void saveStoresTheWorkWithItsLyrics() {
        // the built-in music, chosen as the music picker stores a choice
        SettingsStore.getInstance().setBackgroundMusicName("免费音乐");
        SettingsStore.getInstance().setIsBackgroundMusic(true);
        TTsSettingsActivity2 activity = composed("保存作品的文本，带字幕。");
        // Counted before saving, so exactly one new record must appear.
        int before = WorkRepository.getInstance(app).getRecords().size();
        click(activity, R.id.play_btn);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MusicPlayerActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before + 1, WorkRepository.getInstance(app).getRecords().size());
        // Index 0 is taken as the record just saved, so the repository is expected to list the
        // newest first.
        WorkRecord saved = WorkRepository.getInstance(app).getRecords().get(0);
        // The saved work must carry the current voice's name in anchorNames.
        assertEquals(SettingsStore.getInstance().getVoicePersonName(), saved.anchorNames);
        // My works names the music it was mixed with
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyRecordFragment works = new MyRecordFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, works).commitNow();
        ListView rows = works.getView().findViewById(R.id.m_record_lv);
        // Row 0 is built through the adapter; its music label is "音乐：" followed by the name set
        // before composing.
        assertEquals("音乐：免费音乐", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.m_music_tv)).getText().toString());
        // the saved work is synced to the account on the server
        waitFor(() -> server.works.containsKey(saved.fileId));
        // its mix and lyrics outlive the next compose, which clears temp/, until the work is deleted
        composed("下一段文本。");
        assertTrue(new File(saved.lrcPath).exists() && new File(saved.mixPath).exists());
        // Deleting through the repository must also remove both files from disk.
        WorkRepository.getInstance(app).delete(saved);
        assertFalse(new File(saved.lrcPath).exists() || new File(saved.mixPath).exists());
    }
}
