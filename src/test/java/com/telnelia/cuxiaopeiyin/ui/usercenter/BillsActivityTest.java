/*
 * Seeds two orders for the logged-in user straight into the test server's order map, one with
 * status "0" and one with "2". The bills list must show only the status "2" order. Tapping it
 * opens an invoice form. Submitting the form empty must toast and send nothing. Submitting it with
 * all four fields filled must finish the screen and send one feedback entry naming the order as
 * "bills:T2".
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BillsActivityTest extends AppTestBase {

    /**
     * Builds the order with the server's field names, keyed by trade number, so calling again with
     * the same number replaces the earlier order.
     */
    private static void order(String userId, String no, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("outtradeno", no);
        o.addProperty("userid", userId);
        o.addProperty("title", "月度会员");
        o.addProperty("fee", "18.00");
        o.addProperty("ordertime", "2026-12-01 10:00:00");
        o.addProperty("status", status);
        server.orders.put(no, o);
    }

    @Test
    public void listsOnlyPaidBillsAndSubmitsAnInvoiceForOne() {
        String userId = ChargeActivityTest.login().get("userid").getAsString();
        order(userId, "T1", "0");
        order(userId, "T2", "2"); // paid: set by the test only

        BillsActivity activity = Robolectric.buildActivity(BillsActivity.class).setup().get();
        ListView bills = activity.findViewById(R.id.m_bills_lv);
        // Waits until rows appear, then requires exactly one, so the status "0" order must be
        // filtered out.
        waitFor(() -> bills.getAdapter().getCount() > 0);
        assertEquals(1, bills.getAdapter().getCount());

        // No row view is passed; position 0 is the only row, order T2.
        bills.performItemClick(null, 0, 0);
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.apply_for).performClick();
        assertEquals("请填写完整的信息!", ShadowToast.getTextOfLatestToast());
        // An incomplete form is refused locally, so nothing reaches server.feedback.
        assertTrue(server.feedback.isEmpty());

        ((EditText) form.findViewById(R.id.enterprise_name_et)).setText("示例公司");
        ((EditText) form.findViewById(R.id.enterprise_tax_et)).setText("91110000000000000X");
        ((EditText) form.findViewById(R.id.enterprise_mailbox_et)).setText("a@example.com");
        ((EditText) form.findViewById(R.id.enterprise_num_et)).setText("13900000000");
        form.findViewById(R.id.apply_for).performClick();
        waitFor(activity::isFinishing);
        assertEquals(1, server.feedback.size());
        // The entry's string form must carry "bills:" followed by the chosen trade number.
        assertTrue(server.feedback.get(0).toString().contains("bills:T2"));
    }
}
