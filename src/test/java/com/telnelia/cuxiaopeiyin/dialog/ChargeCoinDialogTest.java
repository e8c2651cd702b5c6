/*
 * Checks ChargeCoinDialog in two uses. A charge dialog's tip compares a cost of 8 coins with a
 * balance of 3. An unlock dialog made by builder runs its callback only on the pay button, not on
 * the close icon.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChargeCoinDialogTest extends AppTestBase {

    @Test
    public void showsTheCostAgainstTheBalanceAndUnlocksOnlyOnConfirm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The balance is set first so that the tip shown by show() reports 3 against the cost of
        // 8.
        CoinAccount.getInstance(activity).setCoinCount(3);
        ChargeCoinDialog dialog = new ChargeCoinDialog(activity);
        dialog.setType(ChargeCoinDialog.TYPE_CHARGE);
        dialog.setCoinCost(8);
        dialog.show();
        String tip = ((TextView) dialog.findViewById(R.id.m_tip_tv)).getText().toString();
        assertTrue(tip, tip.contains("本次操作需要8金币") && tip.contains("当前账户余额3金币"));

        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final.
        boolean[] confirmed = {false};
        ChargeCoinDialog unlock = ChargeCoinDialog.builder(activity);
        unlock.show(null, 2, "解锁音乐", ChargeCoinDialog.STYLE_UNLOCK, () -> confirmed[0] = true);
        // The tip is the label followed by the cost, with nothing else.
        assertEquals("解锁音乐需要2金币", ((TextView) unlock.findViewById(R.id.m_tip_tv)).getText().toString());
        unlock.findViewById(R.id.m_close_iv).performClick();
        assertFalse(confirmed[0]);
        // The dialog is shown again after the close click so that the pay click lands on a showing
        // dialog.
        unlock.show();
        unlock.findViewById(R.id.m_pay_tv).performClick();
        assertTrue(confirmed[0]);
    }
}
