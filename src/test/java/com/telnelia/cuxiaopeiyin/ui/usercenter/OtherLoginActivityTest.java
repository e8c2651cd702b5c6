/*
 * Drives the SMS code login screen. requestCode types the phone number, ticks the terms and asks
 * for a code, then waits until the server has issued one and the countdown shows 60s. The tests
 * then enter the code, which they read from server.smsCodes, and check the sign-in, the inviter
 * dialog, an unknown invite code, a wrong code and an empty phone number. LoginTestBase signs out
 * before each test.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.dialog.InviteListDialog;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class OtherLoginActivityTest extends LoginTestBase {
    /**
     * One number is used by every test, so each code request replaces that number's entry in
     * smsCodes.
     */
    private static final String PHONE = "13900000002";

    /** Opens the screen, agrees to the terms and asks the server for a code. */
    private OtherLoginActivity requestCode() {
        OtherLoginActivity activity = Robolectric.buildActivity(OtherLoginActivity.class).setup().get();
        type(activity, R.id.m_phone_et, PHONE);
        click(activity, R.id.m_choice_iv);
        click(activity, R.id.m_code_tv);
        // Both the stored code and the started countdown are waited for, so a test can go on right
        // after either answer.
        waitFor(() -> server.smsCodes.containsKey(PHONE) && text(activity, R.id.m_code_tv).contains("60s"));
        return activity;
    }

    @Test
    public void codeFromTheServerCountdownAndLogin() {
        OtherLoginActivity activity = requestCode();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // One second on the main looper clock takes the countdown from 60 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码(59s)", text(activity, R.id.m_code_tv));

        type(activity, R.id.m_code_et, server.smsCodes.get(PHONE));
        click(activity, R.id.m_confirm_btn);
        waitFor(activity::isFinishing);
        assertTrue(UserInfo.getInstance().isLoggedIn());
        assertEquals(PHONE, UserInfo.getInstance().telephone);
        // The phone number must also be saved on the server record of the signed-in user id.
        assertEquals(PHONE, server.users.get(UserInfo.userId).get("telephone").getAsString());
    }

    @Test
    public void anInvitedAccountSeesItsInviterAfterLogin() {
        // smsLogin with another number creates the inviter's account, and its user id serves as
        // the invite code. The account is then cleared so the screen's login starts signed out.
        String inviter = smsLogin("13900000003");
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        // A home screen is built before login; the dialog wait below relies on it being there when
        // the login completes.
        Robolectric.buildActivity(HomeActivity.class).setup();
        OtherLoginActivity activity = requestCode();
        type(activity, R.id.m_invite_et, inviter);
        type(activity, R.id.m_code_et, server.smsCodes.get(PHONE));
        click(activity, R.id.m_confirm_btn);
        waitFor(activity::isFinishing);

        // Each pass advances the main looper one second until an InviteListDialog is among the
        // shown dialogs.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof InviteListDialog);
        });
        Dialog shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof InviteListDialog).findFirst().get();
        // The dialog text must contain the inviter's id.
        assertTrue(((TextView) shown.findViewById(R.id.m_invite_list_tv)).getText().toString().contains(inviter));
    }

    @Test
    public void anUnknownInviteCodeStillEndsTheLogin() {
        OtherLoginActivity activity = requestCode();
        // An invite code that matches no account must not block the login.
        type(activity, R.id.m_invite_et, "999999");
        type(activity, R.id.m_code_et, server.smsCodes.get(PHONE));
        click(activity, R.id.m_confirm_btn);
        waitFor(activity::isFinishing);
        assertTrue(UserInfo.getInstance().isLoggedIn());
    }

    @Test
    public void wrongCodeIsRefused() {
        OtherLoginActivity activity = requestCode();
        String code = server.smsCodes.get(PHONE);
        // Swapping only the first digit gives a code that always differs from the issued one. For
        // example, "1234" becomes "2234" and "5678" becomes "1678".
        type(activity, R.id.m_code_et, code.startsWith("1") ? "2" + code.substring(1) : "1" + code.substring(1));
        click(activity, R.id.m_confirm_btn);

        // The wrong code is refused with a toast; the screen stays open and the user stays signed
        // out.
        assertEquals("请输入该手机号收到的验证码", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(UserInfo.getInstance().isLoggedIn());
    }

    @Test
    public void emptyPhoneIsRefused() {
        OtherLoginActivity activity = Robolectric.buildActivity(OtherLoginActivity.class).setup().get();
        // Counting the issued codes first shows that a tap with no phone number asks the server
        // for nothing.
        int issued = server.smsCodes.size();
        click(activity, R.id.m_code_tv);

        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals(issued, server.smsCodes.size());
    }
}
