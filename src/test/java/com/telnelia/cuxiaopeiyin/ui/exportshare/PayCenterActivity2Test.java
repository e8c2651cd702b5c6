/*
 * Drives PayCenterActivity2 under Robolectric against the test server. Each test opens the screen
 * with a WorkRecord in the "data" extra, picks a payment row and presses pay. The WeChat tests
 * then wait for the activity's payResult order id, mark that order paid on the server with paid,
 * and replay WeChat's answer with weChatAnswersPaid. Last, they wait for the work repository to
 * show the work paid and downloaded, or exported. The server status must change before the answer
 * arrives, and the answer's prepay id is "wx" followed by the order id.
 */
package com.telnelia.cuxiaopeiyin.ui.exportshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;
import com.telnelia.cuxiaopeiyin.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class PayCenterActivity2Test extends AppTestBase {

    /**
     * setup runs the whole create-to-resume sequence, so views can be found and clicked as soon as
     * this returns.
     */
    private static PayCenterActivity2 open(WorkRecord work) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayCenterActivity2.class).putExtra("data", work);
        return Robolectric.buildActivity(PayCenterActivity2.class, intent).setup().get();
    }

    /**
     * Builds a fresh record on each call so tests share no state. The tips below show this price
     * of 20 as "2.0元" under WeChat and as 20 coins under the coin option.
     */
    private static WorkRecord work() {
        WorkRecord work = new WorkRecord();
        work.type = 5;
        work.price = 20;
        work.title = "作品";
        return work;
    }

    @Test
    public void cashPaymentMakesAnUnpaidOrderAndTheExportWaitsForPayment() throws Exception {
        // Each test signs in through ChargeActivityTest.login before the screen is opened.
        ChargeActivityTest.login();
        WorkRecord work = work();
        work.mp3Url = server.baseUrl() + "/page/work.mp3";
        // Deletes the export left by any earlier run, so the file.exists check below reflects only
        // this test.
        File file = new File(AppPaths.getExportDir() + "作品.mp3");
        file.delete();
        PayCenterActivity2 activity = open(work);
        activity.findViewById(R.id.m_wechat_ll).performClick();
        assertEquals("需支付金额 2.0元", ((TextView) activity.findViewById(R.id.m_tip_tv)).getText().toString());

        activity.findViewById(R.id.m_pay_tv).performClick();
        // payResult is filled in asynchronously once the order is made; an empty string counts as
        // not yet set.
        waitFor(() -> activity.payResult != null && !activity.payResult.isEmpty());
        // The server's orders are keyed by the same id the activity stores in payResult; status
        // "0" is the order before payment.
        JsonObject order = server.orders.get(activity.payResult);
        assertEquals("0", order.get("status").getAsString());
        // the unpaid order delivers nothing, though a fetch from loopback takes far less time
        Thread.sleep(500);
        // Runs any posted main-thread work, so a download that ignored the unpaid status would
        // already have landed before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());

        // The server marks the order paid before WeChat's answer arrives, so whatever the screen
        // checks on that answer sees a paid order.
        paid(activity.payResult);
        weChatAnswersPaid("wx" + activity.payResult);
        // Finishes only when one record for this order is both paid and downloaded; the file and
        // finish checks depend on that.
        waitFor(() -> WorkRepository.getInstance(activity).getRecords().stream().anyMatch(r -> activity.payResult.equals(r.payResult) && r.paid && r.downloaded));
        assertTrue(file.isFile());
        assertTrue(activity.isFinishing());
    }

    /** The payment completes at the server: only the test does this. */
    static void paid(String orderId) {
        // Status "2" is what these tests set to complete a payment. The order must already be on
        // the server.
        server.orders.get(orderId).addProperty("status", "2");
    }

    /** WeChat answers as it does: through the SDK's channel, to the app's entry screen. */
    static void weChatAnswersPaid(String prepayId) {
        Application app = RuntimeEnvironment.getApplication();
        // Builds a successful pay response and serialises it into the bundle with the SDK's own
        // toBundle, so the entry screen reads it as a real answer.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.prepayId = prepayId;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // Adds the SDK's message token constants to the bundle alongside the response.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The wrapper reports WeChat's package name, so the send looks as if it came from the
        // WeChat app and not from this one.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
            }
        }, args);
        // Under Robolectric the send only records a started activity, so the intent is taken back
        // and the entry screen is built from it by hand.
        Intent answer = shadowOf(app).getNextStartedActivity();
        // The entry screen is expected to handle the answer and finish straight away.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void aComposedWorkPaidByWeChatLandsAsItPlaysOverItsEarlierExport() throws Exception {
        ChargeActivityTest.login();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        WorkRecord work = new WorkRecord();
        work.fileId = "composed";
        work.title = "合成作品";
        // as SynthesizerManage keeps it: the bare speech (1 s) at path and url; the mix
        // (speech looped, with music: 3 s) at playPath, a non-VIP .mykj
        work.path = work.url = dir + "/speech.mp3";
        // Calls an ffmpeg found on the test machine's path to write a 1 s sine tone; waitFor
        // blocks until it is done.
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", work.path)
                .inheritIO().start().waitFor();
        // The 3 s mix differs in length from the 1 s speech, so the duration check at the end
        // shows which one was exported.
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=3", dir + "/mix.mp3")
                .inheritIO().start().waitFor();
        work.playPath = dir + "/mix.mykj";
        // The mix is kept at playPath in the .mykj form made by AudioConverter.copy, so this test
        // covers exporting from that form.
        AudioConverter.copy(dir + "/mix.mp3", work.playPath);
        File export = new File(AppPaths.getExportDir() + "合成作品.mp3");
        // Three bytes are not playable audio, so the duration check can pass only if the export
        // writes over this file.
        Files.write(export.toPath(), new byte[]{1, 2, 3}); // an earlier export
        PayCenterActivity2 activity = open(work);
        activity.findViewById(R.id.m_wechat_ll).performClick();
        activity.findViewById(R.id.m_pay_tv).performClick();
        waitFor(() -> activity.payResult != null && !activity.payResult.isEmpty());

        paid(activity.payResult);
        weChatAnswersPaid("wx" + activity.payResult);
        // Waits on the exported flag for this fileId, not on downloaded, because this work has no
        // mp3Url.
        waitFor(() -> WorkRepository.getInstance(activity).getRecords().stream().anyMatch(r -> "composed".equals(r.fileId) && r.exported));
        // Allows 3000 ms ± 150 ms. That fits the mix but neither the 1000 ms speech nor the 3-byte
        // earlier file.
        assertEquals(3000, FFprobe.getMediaInformation(export.getPath()).getDuration(), 150);
    }

    @Test
    public void vipAndCoinsLeadToTheMemberCentre() {
        ChargeActivityTest.login();
        PayCenterActivity2 activity = open(work());
        // With coins chosen, the same price of 20 reads as 20 coins.
        activity.findViewById(R.id.m_buy_coin_ll).performClick();
        assertEquals("导出文件需20金币", ((TextView) activity.findViewById(R.id.m_tip_tv)).getText().toString());
        activity.findViewById(R.id.m_pay_tv).performClick();
        // Pay hands off to ChargeActivity with index 1 and does not pay on this screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("index", -1));
    }
}
