/*
 * Drives the voice catalogue screen against the test server. Before each test the AnchorManager
 * singleton is cleared through reflection, the listener registered and storage permissions
 * granted; the catalogue is then loaded and the screen opened with one voice's name typed into the
 * search field. Listener records the code of every BusEvent posted under "refresh", and is
 * unregistered after each test. Tests check that the label row hides while searching, that using a
 * voice stores it, posts "anchor" and "home_index" and finishes, that the star adds a favourite,
 * and that an emotion style pick stores the sample's style.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The voice catalogue: categories and list from 12001/12004, search, use a voice, favourites. */
public class AnchorActivityTest extends AppTestBase {
    /**
     * JUnit builds a new test instance for each test, so this list only holds events posted during
     * the current one.
     */
    private final List<String> events = new ArrayList<>();

    public class Listener {
        @Subscribe(tags = {@Tag("refresh")})
        public void on(BusEvent selection) {
            events.add(selection.code);
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void listen() throws Exception {
        // the catalogue singleton outlives a test; a fresh one talks to this test's server and app
        Field instance = AnchorManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RxBus.get().register(listener);
        // Grants the three storage permissions to the application before any screen checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        RxBus.get().unregister(listener);
    }

    // the catalogue (12001 categories + 12004 voices) loads, then a name search lists the voice
    private AnchorActivity open(int index) {
        catalogue();
        // The tests pass 0, 1 and 2, so the loaded catalogue must hold at least three voices.
        return open(AnchorManager.instance().getAnchors().get(index));
    }

    private static void catalogue() {
        AnchorManager.instance().loadAnchors();
        // The list is still empty when loadAnchors returns, so it is polled until voices arrive.
        waitFor(() -> !AnchorManager.instance().getAnchors().isEmpty());
    }

    private AnchorActivity open(Anchor anchor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnchorActivity.class).putExtra("from", "tts");
        AnchorActivity activity = Robolectric.buildActivity(AnchorActivity.class, intent).setup().get();
        // Loads again with the screen open and waits for more than one item in the label row.
        AnchorManager.instance().loadAnchors();
        RecyclerView labels = activity.findViewById(R.id.label_rcy);
        waitFor(() -> labels.getAdapter().getItemCount() > 1);
        String name = anchor.getDetail().getAnchor().getName();
        ((EditText) activity.findViewById(R.id.input_et)).setText(name);
        GridView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() >= 1);
        return activity;
    }

    private static View row(AnchorActivity activity, int i) {
        GridView list = activity.findViewById(R.id.listView);
        // Builds row i straight from the adapter; clicks on its children run the adapter's
        // handlers for that position.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void browsesAndSearchesTheCatalogue() {
        AnchorActivity activity = open(0);
        // While the search field holds text the label row is GONE; clearing it brings the row
        // back.
        assertEquals(View.GONE, activity.findViewById(R.id.label_rcy).getVisibility());
        ((EditText) activity.findViewById(R.id.input_et)).setText("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_rcy).getVisibility());
    }

    @Test
    public void usingAVoiceStoresItAndReturnsHome() {
        AnchorActivity activity = open(1);
        String name = ((EditText) activity.findViewById(R.id.input_et)).getText().toString();
        row(activity, 0).findViewById(R.id.use_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // contains, not equals: the stored name holds the searched voice's name.
        assertTrue(SettingsStore.getInstance().getVoicePersonName().contains(name));
        assertTrue(events.contains("anchor"));
        assertTrue(events.contains("home_index"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void starAddsTheVoiceToFavourites() {
        AnchorActivity activity = open(2);
        // Favourites are counted in the database list before and after the star; one more means it
        // was added.
        int before = AnchorManager.instance().getAnchorCollectionsFromDbList().size();
        row(activity, 0).findViewById(R.id.collection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, AnchorManager.instance().getAnchorCollectionsFromDbList().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emotionStylePickUsesTheSample() {
        catalogue();
        // Keeps the last voice in the catalogue that isEmotion accepts.
        Anchor emotional = null;
        for (Anchor anchor : AnchorManager.instance().getAnchors()) {
            if (AnchorManager.instance().isEmotion(anchor)) emotional = anchor;
        }
        AnchorActivity activity = open(emotional);
        row(activity, 0).findViewById(R.id.emotional_choice_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The emotion pick opens a dialog listing the voice's styles; the first row's root is
        // clicked.
        ListView styles = ShadowDialog.getLatestDialog().findViewById(R.id.m_emotion_lv);
        View first = styles.getAdapter().getView(0, null, styles);
        first.findViewById(R.id.m_root_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsStore.getInstance().isVoiceEmotion());
        // The stored emotion is the style of the voice's first sample, the first row picked.
        assertEquals(emotional.getDetail().getSample().get(0).getStyle(), SettingsStore.getInstance().getVoiceEmotion());
        assertTrue(activity.isFinishing());
    }
}
