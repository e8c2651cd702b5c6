/*
 * Checks the visitor login: startLogin from a signed-out state must create a user on BackendServer
 * and leave a guest profile. Its guestId must equal the user id, its name must be built from that
 * id, and it must report that it needs binding.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Before;
import org.junit.Test;

public class LoginManager2Test extends AppTestBase {

    @Before
    public void signedOut() {
        // Each test begins with both static ids empty.
        UserInfo.userId = "";
        UserInfo.sid = "";
    }

    @Test
    public void visitorLoginSavesTheGuestProfile() {
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());

        UserInfo user = UserInfo.getInstance();
        assertTrue(server.users.containsKey(UserInfo.userId));
        assertEquals(UserInfo.userId, user.guestId);
        assertEquals("游客" + user.guestId, user.name);
        assertTrue(user.needsGuestBind());
    }
}
