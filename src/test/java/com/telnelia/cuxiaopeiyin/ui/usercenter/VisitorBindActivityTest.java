/*
 * Takes a visitor through phone binding. showLoginPage signs a guest in and starts
 * VisitorBindActivity, and the one-key button gives its failure toast. Switching method shows the
 * phone form, where the SMS code read from the backend completes the bind. The guest keeps its
 * user id, its backend record gains the phone, and no further guest bind is asked for.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VisitorBindActivityTest extends LoginTestBase {
    private static final String PHONE = "13700000003";

    @Test
    public void oneKeyIsUnavailableSoTheVisitorBindsByPhone() {
        // a gate signs the visitor in, then opens the bind screen
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager2.getInstance().showLoginPage(host, true);
        // peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
        // below, which removes it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        String guestId = UserInfo.userId;
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VisitorBindActivity.class.getName(), intent.getComponent().getClassName());

        VisitorBindActivity activity = Robolectric.buildActivity(VisitorBindActivity.class, intent).setup().get();
        click(activity, R.id.m_choice_iv);
        click(activity, R.id.visitor_bind_one_key);
        assertEquals(activity.getString(R.string.visitor_bind_one_key_failed), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.visitor_bind_switch_method);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.visitor_bind_phone).getVisibility());
        type(activity, R.id.m_phone_et, PHONE);
        click(activity, R.id.m_code_tv);
        // The 60s countdown is taken as the sign that the code request came back, so smsCodes
        // holds this phone's code before it is typed.
        waitFor(() -> text(activity, R.id.m_code_tv).contains("60s"));
        type(activity, R.id.m_code_et, server.smsCodes.get(PHONE));
        click(activity, R.id.m_confirm_btn);
        waitFor(activity::isFinishing);

        // the visitor's own account now carries the phone, and no bind is asked for again
        assertEquals(guestId, UserInfo.userId);
        // When no account has this phone yet, the backend's bind login reuses the record named by
        // guestid. That is why the phone lands on the guest's own record.
        assertEquals(PHONE, server.users.get(guestId).get("telephone").getAsString());
        assertTrue(UserInfo.getInstance().isBound());
        assertFalse(UserInfo.getInstance().needsGuestBind());
    }
}
