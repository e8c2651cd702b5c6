/*
 * Tests the single-sentence screen against the test server. open() installs a MediaPlayer info
 * provider that records each data source and reports a 1000 ms duration. It then starts the screen
 * with the text under "input" and an empty WorkRecord under "data". Each test taps a row and waits
 * until something plays. The first compares the played file with the synthesizer's output and
 * checks the user's "free" count before and after. The second synthesizes one sentence in two
 * emotion styles and expects different bytes. The third expects whitespace-only text to be
 * refused.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.ui.fragment.TTSFragment2Test;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** Single-sentence synthesis: the text is split into sentences; the one tapped is synthesized and played. */
public class SingleSyncActivityTest extends AppTestBase {

    @Test
    public void theTappedSentenceIsSynthesizedAndPlayed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // vipLogin comes from TTSFragment2Test and returns the user id that keys server.users.
        String userId = TTSFragment2Test.vipLogin();
        // Read before any synthesis, so the final check can measure the drop; for example, 100
        // must become 97.
        int free = server.users.get(userId).get("free").getAsInt();
        List<DataSource> played = new ArrayList<>();
        SingleSyncActivity activity = open("你好。再见！", played);
        ListView list = activity.findViewById(R.id.listView);
        // "你好。再见！" splits at the two sentence ends into two rows.
        assertEquals(2, list.getAdapter().getCount());
        // No row view is passed; position 1 selects the second sentence, "再见！".
        list.performItemClick(null, 1, 1);
        waitFor(() -> !played.isEmpty());
        String path = SynthesizerManage.instance(activity).getSynthesizerFilePath();
        // DataSource.toDataSource(path) wraps the path the same way the player's source is
        // wrapped, so equality shows the synthesized file itself was played.
        assertEquals(DataSource.toDataSource(path), played.get(0));
        assertTrue(new File(path).length() > 0);
        // the server spoke the chosen sentence ("再见！", 3 characters) and counted it
        assertEquals(free - 3, server.users.get(userId).get("free").getAsInt());
    }

    // opens the screen on the text as the TTS tab does; what it plays lands in played
    private static SingleSyncActivity open(String text, List<DataSource> played) {
        // The provider is set statically on ShadowMediaPlayer, so the latest open() decides which
        // list receives sources. The emotion test relies on this and passes a fresh list for each
        // style. MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Intent intent = PolyphonicActivityTest.input(SingleSyncActivity.class, text);
        // An empty WorkRecord stands in for the one the TTS tab passes under "data".
        intent.putExtra("data", new WorkRecord());
        return Robolectric.buildActivity(SingleSyncActivity.class, intent).setup().get();
    }

    // the emotion style picked for 小美 (AnchorActivity's emotion dialog) changes her voice
    @Test
    public void twoEmotionStylesGiveTwoVoices() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        TTSFragment2Test.vipLogin();
        SettingsStore.getInstance().setVoicePersonId("xiaomei");
        SettingsStore.getInstance().setIsVoiceEmotion(true);
        // Emotion is on with degree "1"; only the style changes between the two runs.
        SettingsStore.getInstance().setVoiceDegree("1");
        List<byte[]> spoken = new ArrayList<>();
        for (String style : new String[]{"开心", "悲伤"}) {
            SettingsStore.getInstance().setVoiceEmotion(style);
            List<DataSource> played = new ArrayList<>();
            SingleSyncActivity activity = open("今天天气很好。", played);
            ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
            waitFor(() -> !played.isEmpty());
            // Read as soon as each play is seen, before the next run synthesizes again.
            spoken.add(Files.readAllBytes(Paths.get(SynthesizerManage.instance(activity).getSynthesizerFilePath())));
        }
        // Different bytes count as two voices; identical output would mean the style had no
        // effect.
        assertFalse(Arrays.equals(spoken.get(0), spoken.get(1)));
    }

    @Test
    public void noTextIsRefused() {
        // Two spaces, with no login or permissions: the screen must refuse and finish before any
        // synthesis.
        SingleSyncActivity activity = Robolectric.buildActivity(SingleSyncActivity.class,
                PolyphonicActivityTest.input(SingleSyncActivity.class, "  ")).setup().get();
        assertEquals("请先输入文本", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
