package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.ui.fragment.TTSFragment2Test;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Single-sentence synthesis: the text is split into sentences; the one tapped is synthesized and played. */
public class SingleSyncActivityTest extends AppTestBase {

    @Test
    public void theTappedSentenceIsSynthesizedAndPlayed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String userId = TTSFragment2Test.vipLogin();
        int free = server.users.get(userId).get("free").getAsInt();
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Intent intent = PolyphonicActivityTest.input(SingleSyncActivity.class, "你好。再见！");
        intent.putExtra("data", new DensityProvider());
        SingleSyncActivity activity = Robolectric.buildActivity(SingleSyncActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        waitFor(() -> !played.isEmpty());
        String path = SynthesizerManage.instance(activity).getSynthesizerFilePath();
        assertEquals(DataSource.toDataSource(path), played.get(0));
        assertTrue(new File(path).length() > 0);
        // the server spoke the chosen sentence ("再见！", 3 characters) and counted it
        assertEquals(free - 3, server.users.get(userId).get("free").getAsInt());
    }

    @Test
    public void noTextIsRefused() {
        SingleSyncActivity activity = Robolectric.buildActivity(SingleSyncActivity.class,
                PolyphonicActivityTest.input(SingleSyncActivity.class, "  ")).setup().get();
        assertEquals("请先输入文本", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
