/*
 * Tests the background music pages of SeleteMusicActivity. The online store downloads a track and
 * then selects it. Local import reads a device track from the fake Media provider, copies it into
 * the music folder and selects it. setUp registers an RxBus listener that collects the codes of
 * "refresh" events, mounts external storage and grants storage permissions before any screen is
 * built. page polls the fragment tree, child fragments included, until the wanted page has a view,
 * and find searches a view tree for the TextView with a given text to press dialog buttons.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.storage.db.DbHelper;
import com.telnelia.cuxiaopeiyin.ui.tts.SeleteMusicActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Background music pages of SeleteMusicActivity: the online store (1018, download, use) and local import. */
public class MusicStoreTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes of every "refresh" event seen. JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * A non-static inner class, so on can add to this test instance's events list. RxBus calls it
     * for BusEvents posted under "refresh".
     */
    public class Listener {
        @Subscribe(tags = {@Tag("refresh")})
        public void on(BusEvent selection) {
            events.add(selection.code);
        }
    }

    private final Listener listener = new Listener();

    /** The device's audio collection, as MediaStore answers it. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each test sets it before
         * setupContentProvider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // The title is fixed at "海边", which the import tests expect as the suggested name; the
            // size comes from the real file.
            cursor.addRow(new Object[]{"海边", path, new File(path).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        RxBus.get().register(listener);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Unregistering stops later tests from adding to this instance's list through the
        // process-wide bus.
        RxBus.get().unregister(listener);
    }

    /**
     * Recollects on every poll because fragments come and go while pages load. Returns the first
     * match in depth-first order once its view exists.
     */
    private static <T extends Fragment> T page(SeleteMusicActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            collect(activity.getSupportFragmentManager().getFragments(), type, found);
            return !found.isEmpty() && found.get(0).getView() != null;
        });
        return found.get(0);
    }

    /**
     * Descends only into added fragments, since getChildFragmentManager throws for a fragment that
     * is not attached.
     */
    private static <T extends Fragment> void collect(List<Fragment> fragments, Class<T> type, List<T> found) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) found.add(type.cast(f));
            if (f.isAdded()) collect(f.getChildFragmentManager().getFragments(), type, found);
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null when
     * none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void onlineMusicIsDownloadedThenUsed() {
        SeleteMusicActivity activity = Robolectric.buildActivity(SeleteMusicActivity.class).setup().get();
        MusicFragment store = page(activity, MusicFragment.class);
        ListView list = store.getView().findViewById(R.id.m_music_lv);
        // Row 0 is the free-music entry, so the first real track is at row 1.
        assertEquals("免费音乐", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.m_name_tv)).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        String name = ((TextView) row.findViewById(R.id.m_name_tv)).getText().toString();
        // Before download the status reads "下载". After the click it changes to "使用" once the file
        // is in the download folder.
        assertEquals("下载", ((TextView) row.findViewById(R.id.m_status_tv)).getText().toString());
        row.findViewById(R.id.root).performClick();
        waitFor(() -> "使用".equals(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.m_status_tv)).getText().toString()));
        // The file is stored under the row's display name. Its size sets the size label, for
        // example 1572864 bytes / 1048576 gives "已解锁1.50M".
        long size = new File(AppPaths.getDownloadDir() + name).length();
        assertTrue(size > 0);
        // the row shows the file's size in MB
        assertEquals(String.format(Locale.ROOT, "已解锁%.2fM", size / 1048576.0),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.m_size_tv)).getText().toString());
        // A second click on the row, now downloaded, selects the track. That posts "music" on the
        // bus and closes the screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, SettingsStore.getInstance().getBackgroundMusicName());
        assertTrue(events.contains("music"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localMusicIsImported() throws Exception {
        File song = new File(app.getFilesDir(), "sea.mp3");
        // A 4096-byte file gives the fake provider a real path and a non-zero size.
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4096]);
        }
        Media.path = song.getPath();
        // "media" is MediaStore's authority, so the local page's audio queries reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        SeleteMusicActivity activity = Robolectric.buildActivity(SeleteMusicActivity.class).setup().get();
        // Switches to the local music page; the looper is idled so its fragment can be created.
        activity.findViewById(R.id.m_native_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LocalMusicFragment local = page(activity, LocalMusicFragment.class);
        ListView list = local.getView().findViewById(R.id.m_music_lv);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row opens a naming dialog, and "确定" accepts the suggested title.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is named after the provider's title, not after the source file's own name
        // sea.mp3.
        assertTrue(new File(AppPaths.getMusicDir() + "海边.mp3").exists());
        // The database record is looked up by the md5 of the source path.
        assertNotNull(DbHelper.getInstance(app).find(CipherUtils.md5(song.getPath())));
        assertEquals("海边", SettingsStore.getInstance().getBackgroundMusicName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localMusicImportedUnderAnotherNameIsChosenByThatName() throws Exception {
        File song = new File(app.getFilesDir(), "wave.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4096]);
        }
        Media.path = song.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        // imported as "浪花", then picked again with the suggested title
        for (String typed : new String[]{"浪花", "海边"}) {
            SeleteMusicActivity activity = Robolectric.buildActivity(SeleteMusicActivity.class).setup().get();
            activity.findViewById(R.id.m_native_tv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = page(activity, LocalMusicFragment.class).getView().findViewById(R.id.m_music_lv);
            list.getAdapter().getView(0, null, list).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((TextView) find(dialog, "海边")).setText(typed);
            find(dialog, "确定").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Both rounds must end with "浪花". The second pick, though confirmed as "海边", resolves
            // to the name the same file was first imported under.
            assertEquals("浪花", SettingsStore.getInstance().getBackgroundMusicName());
        }
    }
}
