/*
 * Covers three paths of the feedback screen. A signed-in user with a type and text sends one entry
 * holding the type label and the text. Blank text is refused with a toast and nothing is sent. A
 * signed-out user is sent to PreLoginActivity on submit, again with nothing sent. login() is also
 * used by other test classes that only need a signed-in user.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FeedBackTypeActivityTest extends AppTestBase {

    /**
     * The account is cleared before startLogin so that isLoggedIn only turns true once this new
     * sign-in is done.
     */
    static void login() {
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
    }

    @Test
    public void sendsTypeAndTextAsAdvice() {
        login();
        FeedBackTypeActivity activity = Robolectric.buildActivity(FeedBackTypeActivity.class).setup().get();
        GridView types = activity.findViewById(R.id.m_type_gv);
        // No view is passed, so the screen must pick the type from the position alone. Position 1
        // is expected to map to the label "配音问题" checked below.
        types.performItemClick(null, 1, 1);
        ((EditText) activity.findViewById(R.id.m_input_et)).setText("配音有杂音");
        activity.findViewById(R.id.m_submit_tv).performClick();
        waitFor(activity::isFinishing);
        assertEquals("反馈已提交，感谢您的建议!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.feedback.size());
        assertEquals("配音问题", server.feedback.get(0).get("type").getAsString());
        assertEquals("配音有杂音", server.feedback.get(0).get("content").getAsString());
    }

    @Test
    public void emptyTextIsRefusedAndNotSent() {
        // The baseline count is needed because entries sent by other tests stay on the server.
        int before = server.feedback.size();
        FeedBackTypeActivity activity = Robolectric.buildActivity(FeedBackTypeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.m_input_et)).setText("   ");
        activity.findViewById(R.id.m_submit_tv).performClick();
        assertEquals("请输入反馈内容!", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        assertEquals(before, server.feedback.size());
    }

    @Test
    public void aSignedOutUserIsSentToLogin() {
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        int before = server.feedback.size();
        FeedBackTypeActivity activity = Robolectric.buildActivity(FeedBackTypeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.m_input_et)).setText("无法导出");
        activity.findViewById(R.id.m_submit_tv).performClick();
        // The redirect happens on the submit tap itself, before any request, which is why the
        // feedback count is unchanged.
        assertEquals(PreLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, server.feedback.size());
    }
}
