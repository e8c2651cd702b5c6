/*
 * Drives the pre-login screen through its two routes. With m_choice_iv tapped, the WeChat button
 * must give the authorisation-failure toast and leave the user logged out. The other-login button
 * must start OtherLoginActivity and close this screen.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PreLoginActivityTest extends LoginTestBase {

    @Test
    public void weixinAnswersNotInstalledAndOtherLoginOpensTheSmsScreen() {
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();

        click(activity, R.id.m_choice_iv);
        click(activity, R.id.sign_weixin_btn);
        assertEquals("微信授权失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfo.getInstance().isLoggedIn());

        click(activity, R.id.sign_other_btn);
        assertEquals(OtherLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows that the pre-login screen closes itself once the SMS screen is
        // started, rather than staying underneath it.
        assertTrue(activity.isFinishing());
    }
}
