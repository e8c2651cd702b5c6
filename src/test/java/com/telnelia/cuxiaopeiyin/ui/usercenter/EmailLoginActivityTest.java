/*
 * Registers an email account through UserRegistrar, then signs in on the email login screen by
 * typing the address and password, ticking m_choice_iv and tapping confirm. The test then checks
 * that UserInfo holds that account with login type "email" and that the screen closed without
 * opening another.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.data.MusicApi.UserRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

public class EmailLoginActivityTest extends LoginTestBase {

    @Test
    public void signsInWithAddressAndPassword() {
        // An AtomicBoolean is set from the callback. onFailed does nothing, so a failed
        // registration simply leaves the flag false.
        AtomicBoolean registered = new AtomicBoolean();
        new UserRegistrar(RuntimeEnvironment.getApplication()).register(new UserRegistrar.RegisterCallback() {
            @Override
            public void onFailed(String msg) {
            }

            @Override
            public void onSuccess(String msg) {
                registered.set(true);
            }
        }, "email", "me@mail.example", "secret1");
        waitFor(registered::get);

        EmailLoginActivity activity = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        type(activity, R.id.input_email, "me@mail.example");
        type(activity, R.id.input_pd, "secret1");
        // The choice icon is ticked before confirm, as the login screens in these tests do each
        // time.
        click(activity, R.id.m_choice_iv);
        click(activity, R.id.confirm);
        waitFor(activity::isFinishing);

        UserInfo user = UserInfo.getInstance();
        assertTrue(user.isLoggedIn());
        assertEquals("me@mail.example", user.email);
        assertEquals("email", user.loginType);
        // A null result means the screen only finished and started no follow-up activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
