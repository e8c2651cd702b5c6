/*
 * Registers an email account and checks that the password reached the backend's accounts map. It
 * then checks that UserInfoCompleteActivity opens, built from the started intent, with the title
 * 完善资料. Finally it types a name there and waits until the backend record with that email carries
 * the name.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends LoginTestBase {

    @Test
    public void registersTheAddressThenOpensProfileCompletion() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.input_mail, "new@mail.example");
        type(activity, R.id.input_pd, "pw123456");
        type(activity, R.id.confirm_pd, "pw123456");
        click(activity, R.id.m_choice_iv);
        click(activity, R.id.confirm);
        // Waiting on isFinishing lets the register request complete before the backend's accounts
        // map and the started intent are read.
        waitFor(activity::isFinishing);

        assertEquals("pw123456", server.accounts.get("new@mail.example"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoCompleteActivity.class.getName(), next.getComponent().getClassName());
        UserInfoCompleteActivity complete = Robolectric.buildActivity(UserInfoCompleteActivity.class, next).setup().get();
        assertEquals("完善资料", ((TextView) complete.findViewById(R.id.m_title_tv)).getText().toString());

        // the name is saved onto the account just registered, not onto the visitor
        type(complete, R.id.username, "小林");
        click(complete, R.id.confirm);
        // The record is picked by email, which the register command sets on the user it creates.
        // The wait below therefore fails if the name is saved onto any other account.
        JsonObject registered = server.users.values().stream()
                .filter(u -> "new@mail.example".equals(u.get("email").getAsString())).findFirst().get();
        waitFor(() -> "小林".equals(registered.get("name").getAsString()));
    }
}
