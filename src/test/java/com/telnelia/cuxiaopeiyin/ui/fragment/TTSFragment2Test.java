/*
 * Exercises the TTS tab fragment inside a bare FragmentActivity under Robolectric, against the
 * test server and the waitFor helper that AppTestBase supplies. Each test calls open() to attach a
 * fresh TTSFragment2, drives its views through click() or direct calls, and then reads started
 * intents, toasts, dialogs, SharedPrefs or the server's user records. The @Before step prepares
 * storage, permissions and an empty draft, and @After destroys the latest host. Tests that need
 * paid features first call vipLogin(), which signs in a new visitor and retries pay() until the
 * client reports VIP status.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.arthenica.mobileffmpeg.FFprobe;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.dialog.ChargeCoinDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.dialog.PointsInsufficientDialog;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SpeedActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AddGroupActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The TTS tab (Home tab 0): text, voices, pause markers, preview and compose. */
public class TTSFragment2Test extends AppTestBase {
    /**
     * Application used to read and write the draft in SharedPrefs and to resolve string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the activity from the latest open(); close() destroys only this one.
     */
    private ActivityController<FragmentActivity> host;
    private TTSFragment2 fragment;

    @Before
    public void clearDraft() {
        // Marks external storage mounted and registers 100000 total, free and available blocks for
        // the app root, so storage queries under Robolectric return those figures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(AppPaths.getRootDir(), 100000, 100000, 100000);
        // Empties the "cache" key, which the fragment restores into et_text on open, so no text
        // from an earlier test comes back.
        SharedPrefs.put(app, "cache", "");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() {
        if (host != null) host.destroy();
    }

    private View open() {
        // setup() runs the activity through create, start and resume; commitNow() attaches the
        // fragment at once; the idle runs posted work so getView() returns the inflated layout.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new TTSFragment2();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    // a visitor whose membership the server reports, refreshed as the user centre does
    public static String vipLogin() {
        // Clearing the stored account first makes startLogin() create a new visitor, whose server
        // record is then given a membership under UserInfo.userId; the id is returned so callers
        // can change that record further.
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        server.users.get(UserInfo.userId).addProperty("vipstatus", "1");
        server.users.get(UserInfo.userId).addProperty("vipendtime", "2030-06-01 00:00:00");
        // the login's own follow-up requests may still change the account: ask again until it is steady
        for (int i = 0; i < 5 && !UserInfo.getInstance().isVip(); i++) {
            // A one-slot array lets the anonymous callback hand back its outcome: "" on success or
            // the failure message, and null until one of the two runs.
            String[] result = {null};
            PayManager.getInstance(RuntimeEnvironment.getApplication()).pay(true, null, new PayManager.PayCallback() {
                @Override
                public void onSuccess() {
                    result[0] = "";
                }

                @Override
                public void onFailed(String msg) {
                    result[0] = msg;
                }
            });
            waitFor(() -> result[0] != null);
        }
        // Fails the test if five pay() rounds still leave the client without VIP status.
        assertTrue(UserInfo.getInstance().isVip());
        return UserInfo.userId;
    }

    private Intent started() {
        // Takes the next started intent off the queue, so two calls return two different intents,
        // and null when none is left.
        return shadowOf(host.get()).getNextStartedActivity();
    }

    private static void sleep() {
        try {
            // Sleeps on the test thread for 1000 ms of wall time; an interrupt becomes an
            // AssertionError so the test stops instead of going on too early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // the play button refuses a second tap within a second of the last one
    private void click(View root, int id) {
        if (id == R.id.m_play_tv) sleep();
        root.findViewById(id).performClick();
        // Runs the handlers the click posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writesTheTextWithCounterAndDraft() {
        View root = open();
        EditText edit = root.findViewById(R.id.et_text);
        edit.setText("今天天气很好");
        int max = RemoteConfig.getInstance(app).getMaxTextLength();
        // The counter reads length/max: six characters give "6/" followed by the limit from
        // RemoteConfig, so the test follows whatever limit is configured.
        assertEquals("6/" + max, ((TextView) root.findViewById(R.id.layout_size)).getText().toString());
        // Pausing the host writes the draft under "cache"; resuming afterwards lets the help click
        // run on a resumed screen.
        host.pause();
        assertEquals("今天天气很好", SharedPrefs.get(app, "cache", ""));
        host.resume();
        root.findViewById(R.id.help).performClick();
        assertEquals(AddGroupActivity.class.getName(), started().getComponent().getClassName());

        // A second open() builds a new activity and fragment, so the text can only come back
        // through the saved draft.
        View again = open();
        assertEquals("今天天气很好", ((EditText) again.findViewById(R.id.et_text)).getText().toString());
    }

    @Test
    public void quickVoicePickSelectsAVoiceOrOpensTheCatalogue() {
        View root = open();
        GridView grid = root.findViewById(R.id.id_anchor_gv);
        // The grid holds four tiles: position 1 is a voice tile that becomes the selected speaker,
        // position 3 the tile that opens AnchorActivity with from="tts".
        assertEquals(4, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        // performItemClick takes the view, its position and its row id, here both 1.
        grid.performItemClick(second, 1, 1);
        String name = ((TextView) second.findViewById(R.id.m_name_tv)).getText().toString();
        assertEquals(name, SettingsStore.getInstance().getVoicePersonName());

        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        Intent intent = started();
        assertEquals(AnchorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("tts", intent.getStringExtra("from"));
    }

    @Test
    public void theCatalogueTileShowsNoVoiceOnARecycledTile() {
        GridView grid = open().findViewById(R.id.id_anchor_gv);
        View voice = grid.getAdapter().getView(0, null, grid);
        // Passing the view built for voice 0 as the convert view makes the catalogue tile reuse
        // it, so the name that tile carried must be cleared.
        View last = grid.getAdapter().getView(3, voice, grid);
        assertEquals("", ((TextView) last.findViewById(R.id.m_name_tv)).getText().toString());
    }

    @Test
    public void pauseMarkerIsInsertedAtTheCursor() {
        View root = open();
        EditText edit = root.findViewById(R.id.et_text);
        edit.setText("你好世界");
        // The cursor sits after the second character, so the marker lands between "你好" and "世界".
        edit.setSelection(2);
        View delay = root.findViewById(R.id.delay_view);
        // A touch at x = 10000 sets the pause length to ten seconds, shown in tv_progress; the UP
        // event ends the gesture before the marker is inserted.
        delay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10000, 1, 0));
        assertEquals("停顿10秒", ((TextView) root.findViewById(R.id.tv_progress)).getText().toString());
        delay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 1, 0));
        click(root, R.id.m_insert_tv);
        assertEquals("你好[10秒]世界", edit.getText().toString());
    }

    @Test
    public void speechSpeedIsSetOnItsScreen() {
        View root = open();
        click(root, R.id.m_speed_ll);
        Intent intent = started();
        assertEquals(SpeedActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the tab started is fed into a real SpeedActivity, so its result reaches the
        // tab once the looper idles.
        SpeedActivity speed = Robolectric.buildActivity(SpeedActivity.class, intent).setup().get();
        ((SeekBar) speed.findViewById(R.id.speed_bar)).setProgress(100);
        speed.findViewById(R.id.m_sure_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100", SettingsStore.getInstance().getVoiceSpeed());
        assertEquals("1.40X", ((TextView) root.findViewById(R.id.tv_tts_speed)).getText().toString());
    }

    @Test
    public void emptyTextIsRefused() {
        vipLogin();
        View root = open();
        // Compose and play both refuse an empty text with the same toast; the play click waits a
        // second first through click().
        click(root, R.id.m_compose_tv);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        click(root, R.id.m_play_tv);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewPlaysEachSegmentAndEndsAfterTheLast() {
        vipLogin();
        List<DataSource> played = new ArrayList<>();
        // Records each DataSource the player is given and reports each clip as 2000 ms long with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        View root = open();
        ((EditText) root.findViewById(R.id.et_text)).setText(longText());
        click(root, R.id.m_play_tv);
        // the segments play as they arrive, then the preview says it is done
        waitFor(() -> {
            // Each pass advances the main looper by 200 ms, so each 2000 ms clip finishes and the
            // next starts, until the closing alert dialog appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertEquals("试听完成，请点击'立即合成'。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<DataSource> segments = new ArrayList<>();
        // The expected sources are the file prefix with ".0.mp3" through ".7.mp3", so equality
        // proves all eight segments played once each, in order.
        for (int i = 0; i < 8; i++) segments.add(DataSource.toDataSource(AppPaths.getFilePrefix() + "." + i + ".mp3"));
        assertEquals(segments, played);
        // The play label back at click_play shows the preview has reset.
        assertEquals(app.getString(R.string.click_play), ((TextView) root.findViewById(R.id.tv_play)).getText().toString());
    }

    // eight sentences, over 300 characters: split by the server and synthesized one by one
    private static String longText() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            // Each pass appends one numbered sentence, eight in all.
            text.append("这是第").append(i).append("句，一段超过三百个字的长文本会先分句再逐句合成，最后拼成完整的音频。");
        }
        return text.toString();
    }

    @Test
    public void composeOpensTheSettingsScreen() {
        vipLogin();
        View root = open();
        ((EditText) root.findViewById(R.id.et_text)).setText("[1秒]你好，欢迎使用配音。");
        click(root, R.id.m_compose_tv);
        waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        Intent intent = started();
        assertEquals(TTsSettingsActivity2.class.getName(), intent.getComponent().getClassName());
        // Compares the float extra with a tolerance of 0.01; 0 is returned when the extra is
        // missing.
        assertEquals(1f, intent.getFloatExtra("start", 0), 0.01);
    }

    @Test
    public void aVisitorIsSentToTheMemberCentreBySingleSentenceAsByPreview() {
        // Clearing both the account and PayManager's stored state leaves the new visitor without
        // membership.
        UserInfo.getInstance().clearAccount(app);
        PayManager.getInstance(app).logout();
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        View root = open();
        ((EditText) root.findViewById(R.id.et_text)).setText("你好。再见！");
        click(root, R.id.m_play_tv);
        assertEquals(ChargeActivity.class.getName(), started().getComponent().getClassName());
        // single_tv is clicked without the one-second wait, since only the play button has one.
        click(root, R.id.single_tv);
        assertEquals(ChargeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aVipShortOfCoinsGetsTheCoinPromptWithWordedButtons() {
        // The server record is set to zero coins, and the forced refresh makes the client read it;
        // waitFor holds until CoinAccount shows 0.
        server.users.get(vipLogin()).addProperty("coins", 0);
        PayManager.getInstance(app).refreshCoinAccount(null, "0", "", "", true);
        waitFor(() -> CoinAccount.getInstance(app).getCoinCount() == 0);
        View root = open();
        ((EditText) root.findViewById(R.id.et_text)).setText(longText());
        click(root, R.id.m_compose_tv);
        // Confirming the compose prompt with dlg_ok leads to the coin check, which must show
        // ChargeCoinDialog with its two worded buttons.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_ok).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ChargeCoinDialog);
        assertEquals("去充值", ((TextView) prompt.findViewById(R.id.m_pay_tv)).getText().toString());
        assertEquals("取消", ((TextView) prompt.findViewById(R.id.m_coin_tv)).getText().toString());
    }

    @Test
    public void longComposeRunsToTheEndAndEachComposeHasItsOwnMp3() {
        // a text over the free save size is priced in coins: the account holds enough
        server.users.get(vipLogin()).addProperty("coins", 100);
        // The forced refresh brings the server's 100 coins to the client before compose prices the
        // long text.
        PayManager.getInstance(app).refreshCoinAccount(null, "0", "", "", true);
        waitFor(() -> CoinAccount.getInstance(app).getCoinCount() == 100);
        View root = open();
        ((EditText) root.findViewById(R.id.et_text)).setText(longText());
        click(root, R.id.m_compose_tv);
        // Confirms the compose prompt; composed() then waits for the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_ok).performClick();
        String first = composed().sourcePath;
        // FFprobe reads the first composition's length in milliseconds from its sourcePath.
        long length = FFprobe.getMediaInformation(first).getDuration();
        // eight sentences, not the three before the first pause
        assertTrue(length > 80000);

        ((EditText) root.findViewById(R.id.et_text)).setText("第二个作品的一句话。");
        click(root, R.id.m_compose_tv);
        String second = composed().sourcePath;
        // A second compose must write a different file and leave the first file's length
        // unchanged, so it cannot have overwritten it.
        assertNotEquals(first, second);
        assertEquals(length, (long) FFprobe.getMediaInformation(first).getDuration());
    }

    private WorkRecord composed() {
        // Waits for the settings screen, checks it, runs the posted work and checks that no
        // loading dialog still shows before returning the WorkRecord under "key_tts_data".
        waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        Intent intent = started();
        assertEquals(TTsSettingsActivity2.class.getName(), intent.getComponent().getClassName());
        // back on the tab no "音频生成中..." dialog covers it
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof LoadingDialog2 && dialog.isShowing());
        return (WorkRecord) intent.getSerializableExtra("key_tts_data");
    }

    @Test
    public void newTextAfterAnExhaustedQuotaGetsTheRefusalOnce() {
        String userId = vipLogin();
        // Every clip is reported as 500 ms long, so the preview ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        View root = open();
        EditText edit = root.findViewById(R.id.et_text);
        edit.setText("先试听的第一段文本。");
        click(root, R.id.m_play_tv);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // the membership lapsed on the server after the app saw it; no free quota and no points left
        server.users.get(userId).addProperty("vipstatus", "-1");
        server.users.get(userId).addProperty("free", 0);
        // Subtracts the whole current balance, leaving zero points.
        server.changePoints(userId, -server.users.get(userId).get("points").getAsInt(), "test");
        edit.setText("额度用完时的一段新文本。");
        click(root, R.id.m_compose_tv);
        waitFor(() -> pointsDialogs() > 0);
        // After the first dialog appears, the idle runs any work still posted, so a second dialog
        // would show up in the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pointsDialogs());
        // Nothing was started and no points were taken, so compose stopped at the refusal.
        assertNull(shadowOf(host.get()).peekNextStartedActivity());
        assertEquals(0, server.users.get(userId).get("points").getAsInt());
    }

    private long pointsDialogs() {
        // Counts the PointsInsufficientDialog fragments held by the host's fragment manager.
        return host.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PointsInsufficientDialog).count();
    }
}
