/*
 * Tests MyRecordFragment, the list of saved works, hosted alone in a bare FragmentActivity that
 * close destroys after each test. clearWorks empties the shared WorkRepository and registers a
 * listener that collects MediaItems posted under the "music" tag, which the play tests read. save
 * writes a WorkRecord straight to the repository before open builds the list, so the list shows it
 * on first draw. more opens row 0's menu and presses an entry by its text. Tests that sign in
 * through UserInfo's static fields reset userId and sid in finally, because those fields outlive
 * the test.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.MediaItem;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.dialog.PayCoinDialog;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Tab 2 "my works": the list, play, the more-menu (rename, delete, edit, share) and export. */
public class MyRecordFragmentTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so close can destroy the host even when a test fails partway through.
     */
    private ActivityController<FragmentActivity> host;
    private MyRecordFragment fragment;
    /**
     * MediaItems received under "music"; a new list for each test instance.
     */
    private final List<MediaItem> music = new ArrayList<>();

    public class MusicListener {
        @Subscribe(tags = {@Tag("music")})
        public void on(MediaItem item) {
            music.add(item);
        }
    }

    private final MusicListener listener = new MusicListener();

    @Before
    public void clearWorks() {
        WorkRepository works = WorkRepository.getInstance(app);
        // Deletes every record so works from earlier tests in the same process don't change the
        // list counts.
        for (WorkRecord r : works.getRecords()) works.delete(r);
        RxBus.get().register(listener);
    }

    @After
    public void close() {
        RxBus.get().unregister(listener);
        if (host != null) host.destroy();
    }

    /** A saved work, with a user signed in to play it. */
    private WorkRecord savedWorkSignedIn() {
        // isSaved is set after the first save and written back with update. Sign-in is done
        // through static fields, which callers must reset.
        WorkRecord r = save("w1", "早安", "早上好");
        r.isSaved = true;
        WorkRepository.getInstance(app).update(r);
        UserInfo.userId = "u1";
        UserInfo.sid = "s1";
        UserInfo.getInstance().userApiLogin = true;
        return r;
    }

    private WorkRecord save(String id, String title, String text) {
        WorkRecord r = new WorkRecord();
        r.fileId = id;
        r.title = title;
        r.text = text;
        r.anchorNames = "思佳";
        // Nothing creates this file; tests only compare the path or pass it along.
        r.path = app.getFilesDir() + "/" + id + ".mp3";
        WorkRepository.getInstance(app).save(r);
        return r;
    }

    private ListView open() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new MyRecordFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idles the main looper so work the fragment posted while being added has run before the
        // list is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (ListView) fragment.getView().findViewById(R.id.m_record_lv);
    }

    /** Like waitFor, but lets the main looper's clock run, for the screen's delayed messages. */
    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        // Up to 200 rounds of 100 ms looper time, about 20 s of screen time, each followed by a 20
        // ms real sleep for background threads. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // waitUntil declares no checked exceptions, so an interrupt becomes an
                // AssertionError.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private View row(ListView list, int i) {
        // Builds a fresh view on every call, so state read after a click reflects the adapter's
        // current data and not an old view.
        return list.getAdapter().getView(i, null, list);
    }

    private void more(ListView list, String action) {
        // Always acts on row 0, then presses the entry in whichever dialog opened last.
        row(list, 0).findViewById(R.id.m_more_ll).performClick();
        click(ShadowDialog.getLatestDialog(), action);
    }

    private static void click(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A TextView match is checked first, and EditText is a TextView, so an EditText with that text
     * also matches. With text null, the first EditText found is returned instead, which reaches
     * the rename field.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text != null && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof EditText && text == null) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listsSavedWorksAndReloadsOnSave() {
        save("w1", "早安", "早上好");
        ListView list = open();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("早安", ((TextView) row(list, 0).findViewById(R.id.m_title_tv)).getText().toString());
        assertEquals("主播：思佳", ((TextView) row(list, 0).findViewById(R.id.m_anchor_tv)).getText().toString());
        save("w2", "晚安", "晚上好");
        // Posting "save_file" under "refresh" makes the list reload from the repository, so the
        // count goes from 1 to 2.
        RxBus.get().post("refresh", new BusEvent("save_file"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aWorksFileThatCannotBeReadIsNotWrittenOver() throws Exception {
        // the app starts again over a works file cut short
        java.lang.reflect.Field instance = WorkRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A JSON array cut off partway through its first object, so it cannot be parsed.
        String cut = "[{\"fileId\":\"w1\",\"title\":\"早安\"";
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "works.data").toPath(), cut.getBytes("UTF-8"));
        // The unreadable file loads as an empty list.
        assertEquals(0, open().getAdapter().getCount());
        save("w2", "晚安", "晚上好");
        // After a save, the unreadable text must be in works.data.bad byte for byte, kept aside
        // and not lost.
        assertEquals(cut, new String(java.nio.file.Files.readAllBytes(
                new java.io.File(app.getFilesDir(), "works.data.bad").toPath()), "UTF-8"));
    }

    @Test
    public void playsASavedWorkThroughPlayerService() {
        WorkRecord r = savedWorkSignedIn();
        try {
            row(open(), 0).findViewById(R.id.play_iv).performClick();
            // Play first starts PlayerService. The play request then arrives on the bus as a
            // play_music_pcm MediaItem carrying the work's path.
            assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            waitUntil(() -> music.stream().anyMatch(m -> "play_music_pcm".equals(m.type)));
            MediaItem play = music.stream().filter(m -> "play_music_pcm".equals(m.type)).findFirst().get();
            assertEquals(r.path, play.path);
        } finally {
            UserInfo.userId = "";
            UserInfo.sid = "";
        }
    }

    @Test
    public void aPausedWorkStaysPausedWhenTheListRedraws() {
        savedWorkSignedIn();
        try {
            ListView list = open();
            row(list, 0).findViewById(R.id.play_iv).performClick();
            // The second click pauses. The row is rebuilt afterwards to check that the paused icon
            // survives a redraw.
            row(list, 0).findViewById(R.id.play_iv).performClick();
            ImageView play = row(list, 0).findViewById(R.id.play_iv);
            // icon_anchor_play2 is the icon this test expects for a paused work.
            assertEquals(R.mipmap.icon_anchor_play2, shadowOf(play.getDrawable()).getCreatedFromResId());
        } finally {
            UserInfo.userId = "";
            UserInfo.sid = "";
        }
    }

    @Test
    public void anUnpaidWorkAsksForCoinsBeforePlaying() {
        save("w1", "早安", "早上好");
        // Without isSaved and a signed-in user, the play click shows PayCoinDialog.
        row(open(), 0).findViewById(R.id.play_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayCoinDialog);
        click(ShadowDialog.getLatestDialog(), "支付");
        Intent next = shadowOf(app).getNextStartedActivity();
        // "支付" leads to PayCenterActivity2, and no play request may reach the bus.
        assertEquals("com.telnelia.cuxiaopeiyin.ui.exportshare.PayCenterActivity2", next.getComponent().getClassName());
        assertTrue(music.stream().noneMatch(m -> "play_music_pcm".equals(m.type)));
    }

    @Test
    public void renamesAndDeletesAWork() {
        save("w1", "早安", "早上好");
        ListView list = open();
        more(list, "重命名");
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) find(editor.getWindow().getDecorView(), null)).setText("新名字");
        click(editor, "确定");
        assertEquals("新名字", WorkRepository.getInstance(app).getRecords().get(0).title);
        // The delete entry removes the work from the repository and from the list with no further
        // dialog.
        more(list, "删除");
        assertEquals(0, WorkRepository.getInstance(app).getRecords().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reEditPutsTheTextBackIntoTheTtsTab() {
        // The title is left null; only the text matters for re-editing.
        save("w1", null, "欢迎光临本店");
        more(open(), "编辑");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
        // HomeActivity opens at index 0, and the work's text is written to shared prefs under
        // "cache".
        assertEquals("欢迎光临本店", SharedPrefs.get(app, "cache", ""));
    }

    @Test
    public void exportOpensTheExportScreen() {
        save("w1", "早安", "早上好");
        row(open(), 0).findViewById(R.id.m_export_ll).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), next.getComponent().getClassName());
        // The export screen receives the same work, identified by its fileId.
        assertEquals("w1", ((WorkRecord) next.getSerializableExtra("key_tts_data")).fileId);
    }

    @Test
    public void shareOfAWorkTheGreenScanBlocksShowsTheWarning() {
        // Refreshes the remote config and waits for the server's default word list, before a word
        // is added for this test.
        RemoteConfig.getInstance(app).refresh();
        waitFor(() -> RemoteConfig.getInstance(app).getSensitiveWords().contains("赌博"));
        server.sensitiveWords.add("违禁品");
        AnchorDetail detail = new AnchorDetail();
        AnchorDetail.AnchorBean bean = new AnchorDetail.AnchorBean();
        bean.setId("bd_test");
        bean.setName("测试主播");
        bean.setVaild("1");
        detail.setAnchor(bean);
        // A valid anchor is remembered as selected, under the same name the work lists.
        AnchorManager.instance().rememberSelectedAnchor(new Anchor(detail));
        // The text contains the word just added, so the share scan is expected to block it.
        WorkRecord r = save("w1", null, "这里出售违禁品");
        r.anchorNames = "测试主播";
        r.fileName = "w1.mp3";
        WorkRepository.getInstance(app).update(r);
        more(open(), "分享");
        click(ShadowDialog.getLatestDialog(), "同意");
        // Agreeing starts the share. The work's state reaching 7 is how the test knows the scan
        // has answered.
        waitUntil(() -> WorkRepository.getInstance(app).getRecords().get(0).state == 7);
        // The latest dialog is then expected to show the sensitivity_remind string.
        TextView shown = (TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.sensitivity_remind));
        assertTrue(shown != null);
        // Takes the added word back out of the server's list so later tests see the default list.
        server.sensitiveWords.remove("违禁品");
    }
}
