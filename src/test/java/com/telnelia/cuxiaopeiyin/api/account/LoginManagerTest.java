/*
 * Tests LoginManager against BackendServer in three cases. An SMS login is saved, reloads from
 * storage and is cleared by sign-out; a repeat SMS login must pick up a photo changed on the
 * server; and a login of authtype weixin must keep the ids and avatar it sent. await turns the
 * callback into a string and blocks through waitFor until either callback method runs.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ParamInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

public class LoginManagerTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedOut() {
        UserInfo.userId = "";
        UserInfo.sid = "";
    }

    /** Waits for the login's answer: "" on success, the message on failure. */
    private String await(java.util.function.Consumer<LoginManager.LoginCallback> login) {
        // The reference stays null until a callback runs, which is what waitFor polls for. Success
        // stores "" so it can be told apart from no answer.
        AtomicReference<String> result = new AtomicReference<>();
        login.accept(new LoginManager.LoginCallback() {
            @Override
            public void onSuccess() {
                result.set("");
            }

            @Override
            public void onFailed(String errorMessage) {
                result.set(errorMessage);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void smsLoginIsSavedSurvivesReloadAndSignOutClearsIt() {
        assertEquals("", await(cb -> LoginManager.create(context).loginBySms("13800000001", cb)));
        String userId = UserInfo.userId;
        // The server keys users by id, so the stored telephone shows that the login reached it.
        assertEquals("13800000001", server.users.get(userId).get("telephone").getAsString());

        UserInfo.userId = "";   // the next getInstance reads account.data again
        UserInfo reloaded = UserInfo.getInstance();
        assertEquals(userId, UserInfo.userId);
        assertEquals("13800000001", reloaded.telephone);
        assertEquals("SMS", reloaded.loginType);
        assertTrue(reloaded.isLoggedIn());

        // After clearAccount, the static id is emptied again so getInstance reloads. The reloaded
        // account must be signed out and have an empty telephone.
        reloaded.clearAccount(context);
        UserInfo.userId = "";
        assertFalse(UserInfo.getInstance().isLoggedIn());
        assertEquals("", UserInfo.getInstance().telephone);
    }

    @Test
    public void smsLoginKeepsTheProfilePhoto() {
        assertEquals("", await(cb -> LoginManager.create(context).loginBySms("13800000002", cb)));
        // The photo changes only on the server between the two logins, so the second login must
        // bring it into UserInfo.
        server.users.get(UserInfo.userId).addProperty("photo", "http://img.example/b.png");
        assertEquals("", await(cb -> LoginManager.create(context).loginBySms("13800000002", cb)));
        assertEquals("http://img.example/b.png", UserInfo.getInstance().photo);
    }

    @Test
    public void weixinLoginStoresTheIdsAndAvatarItSent() {
        ParamInfo wx = new ParamInfo();
        wx.authtype = "weixin";
        // authname and name get the same value. The test then expects openId to come from
        // authpassword and unionId from authunionid.
        wx.authname = wx.name = "微信用户";
        wx.authpassword = "openid-1";
        wx.authunionid = "unionid-1";
        wx.sex = "m";
        wx.photo = "http://img.example/a.png";
        assertEquals("", await(cb -> LoginManager.create(context).login(wx, cb)));

        UserInfo user = UserInfo.getInstance();
        assertEquals("weixin", user.loginType);
        assertEquals("unionid-1", user.unionId);
        assertEquals("openid-1", user.openId);
        assertEquals("http://img.example/a.png", user.photo);
        assertEquals("微信用户", user.name);
    }
}
