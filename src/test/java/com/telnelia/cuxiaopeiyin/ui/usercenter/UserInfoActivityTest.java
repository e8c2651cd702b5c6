/*
 * Logs in by SMS, opens the profile screen and checks that it shows the login number. It edits the
 * name and confirms, then waits until the backend record carries the new name. The telephone must
 * be unchanged and the local UserInfo name must match.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserInfoActivityTest extends LoginTestBase {
    private static final String PHONE = "13600000004";

    @Test
    public void editedNameIsSavedLocallyAndOnTheServer() {
        String userId = smsLogin(PHONE);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals(PHONE, text(activity, R.id.phonenm));

        type(activity, R.id.username, "配音达人");
        click(activity, R.id.confirm);
        waitFor(() -> "配音达人".equals(server.users.get(userId).get("name").getAsString()));

        assertEquals(PHONE, server.users.get(userId).get("telephone").getAsString());
        assertEquals("配音达人", UserInfo.getInstance().name);
        waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
