/*
 * Runs cloud synthesis end to end. A visitor logs in through LoginManager2, then a WorkRecord is
 * started on the SynthesizerManage instance bound to a bare FragmentActivity, and the test's
 * listener records frame ends, the end code and any failure code. The synthesize helper polls
 * until synthesis ends or fails, starting again after a cancel and resuming the manager whenever
 * it pauses. The test also listens on the "refresh" bus so it knows when the visitor's rights were
 * synced. Between login and synthesis, tests edit the server's user records to cause quota, points
 * and session failures, then check the dialog each failure shows.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.arthenica.mobileffmpeg.FFprobe;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud synthesis as the TTS screen drives it: SynthesizerManage -> WebSynthesizer against the
 * stand-in TTS service (12001 for a short text, 12012 split + 12014 frames for a long one).
 */
public class SynthesizerManageTest extends AppTestBase {
    private FragmentActivity activity;
    private SynthesizerManage manage;
    private final List<String> events = new ArrayList<>();
    /**
     * -1 and null mean no outcome yet; synthesize stops polling as soon as either one changes.
     */
    private int endCode = -1;
    private String failedCode;
    private final List<String> refreshed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RxBus.get().register(this);
        manage = SynthesizerManage.instance(activity);
        // The manager is shared, so setUp clears PCM files and the task id left by an earlier
        // test.
        manage.clearPcmFile();
        manage.mTaskId = "";
        manage.setSynthesizerManageListener(new BaseSynthesizer.SynthesizerManageListener() {
            @Override
            public void onSynthesizeFlameEnd(int index, String path) {
                events.add("frame " + index);
            }

            @Override
            public void onSynthesizeEnd(int errorCode, String msg) {
                endCode = errorCode;
            }

            @Override
            public void onSynthesizeFailed(String code) {
                failedCode = code;
            }
        });
    }

    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent selection) {
        refreshed.add(selection.code);
    }

    @After
    public void tearDown() {
        RxBus.get().unregister(this);
    }

    // a visitor of this test's server (10008), as the splash screen logs in, with its rights synced
    private String visitorLogin() {
        // The userid is cleared before startLogin; the wait then needs both a logged-in user and a
        // "vip" refresh event, so rights are in place before any synthesis.
        UserInfo.userId = "";
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn() && refreshed.contains("vip"));
        return UserInfo.userId;
    }

    // runs a text to its end; the pauses every third frame are resumed as the player does
    private WorkRecord synthesize(String text) {
        WorkRecord data = new WorkRecord();
        data.text = text;
        data.length = text.length();
        // as a screen starts it: the manager reports to the activity in front
        SynthesizerManage.instance(activity).start(data);
        waitFor(() -> {
            if (BaseSynthesizer.isCanceled) {
                // a TTS screen left open by an earlier test resets it on each rights refresh
                events.clear();
                SynthesizerManage.instance(activity).start(data);
            } else if (manage.isOver) {
                manage.continueSycn();
            }
            // Either callback ends the wait; each test then asserts which one fired.
            return endCode != -1 || failedCode != null;
        });
        return data;
    }

    private static long duration(String path) {
        return FFprobe.getMediaInformation(path).getDuration();
    }

    @Test
    public void shortTextBecomesOnePlayableMp3() {
        visitorLogin();
        WorkRecord data = synthesize("你好，欢迎使用配音。");

        assertEquals(0, endCode);
        assertTrue(events.isEmpty());
        // A short text reports no frame events and leaves the task id empty, unlike the split
        // path.
        assertEquals("", BaseSynthesizer.mTaskId);
        // After saving, the WorkRecord passed to start must point at an mp3 that FFprobe reads as
        // non-empty.
        manage.savePcmFileAndDeleteSrcFile();
        assertTrue(data.sourcePath.endsWith("tts.mp3"));
        assertTrue(duration(data.sourcePath) > 0);
    }

    @Test
    public void longTextIsSplitAndJoined() {
        visitorLogin();
        StringBuilder text = new StringBuilder();
        // Worked number: each sentence is 38 characters, so eight make 304, just past 300.
        for (int i = 1; i <= 8; i++) {
            text.append("这是第").append(i).append("句，一段超过三百个字的长文本会先分句再逐句合成，最后拼成完整的音频。");
        }
        assertTrue(text.length() > 300);
        WorkRecord data = synthesize(text.toString());

        assertEquals(0, endCode);
        assertFalse(BaseSynthesizer.mTaskId.isEmpty());
        assertEquals(7, events.size());
        manage.savePcmFileAndDeleteSrcFile();
        // The joined audio of the eight sentences must last more than five seconds.
        assertTrue(duration(data.sourcePath) > 5000);
    }

    @Test
    public void exhaustedQuotaAndPointsShowThePointsDialog() {
        String userId = visitorLogin();
        server.users.get(userId).addProperty("free", 0);
        // Changing the points by minus the current balance leaves exactly 0; for example, a
        // balance of 30 gets a change of -30.
        server.changePoints(userId, -server.users.get(userId).get("points").getAsInt(), "测试清零");

        synthesize("额度用完时不能配音。");

        // Failure 100051 fires instead of an end, and no points are taken from the zero balance.
        assertEquals("100051", failedCode);
        assertEquals(-1, endCode);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("points_insufficient") != null);
        assertEquals(0, server.users.get(userId).get("points").getAsInt());
    }

    @Test
    public void shortPointsShowThePointsPrompt() {
        String userId = visitorLogin();
        server.users.get(userId).addProperty("free", 0);
        // 2 minus the current balance sets it to exactly 2; for example, 30 points gets a change
        // of -28.
        server.changePoints(userId, 2 - server.users.get(userId).get("points").getAsInt(), "测试");

        synthesize("积分不够时不能配音。");

        assertEquals("100056", failedCode);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("points_insufficient") != null);
        // The 100056 failure takes nothing, so the balance stays at 2.
        assertEquals(2, server.users.get(userId).get("points").getAsInt());
    }

    @Test
    public void unknownSessionAsksToLogInAgain() {
        // Removing the visitor from the server's users makes its session unknown, which must give
        // 100046 and a re-login alert.
        server.users.remove(visitorLogin());

        synthesize("登录失效时不能配音。");

        assertEquals("100046", failedCode);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("长时间未登录，请重新登录", shadowOf(dialog).getMessage().toString());
    }
}
