/*
 * Sets the user's coins on the server record, pulls them into CoinAccount through PayManager's
 * refresh, and checks that the screen shows them. Tapping the WeChat row starts HelpActivity with
 * the earn-coin title. With the account cleared, each button of the login prompt is tried on its
 * own fresh screen.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My coins: the server balance is shown, the earn-coins page opens, a logged-out user is asked to log in. */
public class TaskCenterActivityTest extends AppTestBase {

    /**
     * Searches depth first from v for the first TextView whose text equals the given text exactly,
     * and returns null when none matches. Dialog buttons are found by their label this way. A
     * missing label surfaces as a NullPointerException at performClick.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void showsTheServerBalanceAndOpensTheEarnCoinsPage() {
        JsonObject user = ChargeActivityTest.login();
        user.addProperty("coins", 37);
        PayManager.getInstance(RuntimeEnvironment.getApplication()).refreshCoinAccount(null, "0", "", "", true);
        // The screen is built only after CoinAccount already reports 37, so m_coins_tv cannot show
        // a count read before the refresh finished.
        waitFor(() -> CoinAccount.getInstance(RuntimeEnvironment.getApplication()).getCoinCount() == 37);

        TaskCenterActivity activity = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        assertEquals("37", ((TextView) activity.findViewById(R.id.m_coins_tv)).getText().toString());
        activity.findViewById(R.id.m_wechat_rl).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(activity.getString(R.string.earn_coin), help.getStringExtra("title"));
    }

    @Test
    public void aLoggedOutUserIsAskedToLogIn() {
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        TaskCenterActivity activity = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        waitFor(() -> "没有登陆, 无法赚取金币".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh screen is built so that 确定 is pressed on a new prompt rather than on the one
        // already answered with 取消.
        TaskCenterActivity again = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertEquals(PreLoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
