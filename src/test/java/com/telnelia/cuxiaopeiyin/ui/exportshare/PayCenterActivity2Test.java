package com.telnelia.cuxiaopeiyin.ui.exportshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.data.wxpay.WxPayHelper;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class PayCenterActivity2Test extends AppTestBase {

    private static PayCenterActivity2 open(DensityProvider work) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayCenterActivity2.class).putExtra("data", work);
        return Robolectric.buildActivity(PayCenterActivity2.class, intent).setup().get();
    }

    private static DensityProvider work() {
        DensityProvider work = new DensityProvider();
        work.type = 5;
        work.price = 20;
        work.title = "作品";
        return work;
    }

    @Test
    public void cashPaymentMakesAnUnpaidOrderAndTheExportWaitsForPayment() throws Exception {
        ChargeActivityTest.login();
        DensityProvider work = work();
        work.mp3Url = server.baseUrl() + "/page/work.mp3";
        File file = new File(AppPaths.getExportDir() + "作品.mp3");
        file.delete();
        PayCenterActivity2 activity = open(work);
        activity.findViewById(R.id.m_wechat_ll).performClick();
        assertEquals("需支付金额 2.0元", ((TextView) activity.findViewById(R.id.m_tip_tv)).getText().toString());

        activity.findViewById(R.id.m_pay_tv).performClick();
        waitFor(() -> activity.payResult != null && !activity.payResult.isEmpty());
        JsonObject order = server.orders.get(activity.payResult);
        assertEquals("0", order.get("status").getAsString());
        // the unpaid order delivers nothing, though a fetch from loopback takes far less time
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());

        // the payment completes at the server: only the test does this
        order.addProperty("status", "2");
        WxPayHelper.getInstance(activity).onPayFinished();
        waitFor(() -> WorkRepository.getInstance(activity).getRecords().stream().anyMatch(r -> activity.payResult.equals(r.payResult) && r.paid && r.downloaded));
        assertTrue(file.isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vipAndCoinsLeadToTheMemberCentre() {
        ChargeActivityTest.login();
        PayCenterActivity2 activity = open(work());
        activity.findViewById(R.id.m_buy_coin_ll).performClick();
        assertEquals("导出文件需20金币", ((TextView) activity.findViewById(R.id.m_tip_tv)).getText().toString());
        activity.findViewById(R.id.m_pay_tv).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("index", -1));
    }
}
