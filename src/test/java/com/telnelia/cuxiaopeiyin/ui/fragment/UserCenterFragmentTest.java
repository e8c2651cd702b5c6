/*
 * Tests UserCenterFragment, the account tab, attached to a bare FragmentActivity with accounts
 * served by LoginTestBase's server. Most tests sign in a new visitor, click the tab's entries and
 * check the started activity, a toast, a confirmation dialog or the profile card's text. opened()
 * clicks an entry and returns the class name of the activity it started, while clickText() walks a
 * dialog's view tree to press a button by its label. The last test shows the fragment through a
 * ViewPager and FragmentTabAdapter instead of a direct transaction.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.ui.adapter.FragmentTabAdapter;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AboutUsActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AddGroupActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.FeedBackTypeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.InviteToEarnCashActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.LoginTestBase;
import com.telnelia.cuxiaopeiyin.ui.usercenter.UserInfoActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.VisitorBindActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

public class UserCenterFragmentTest extends LoginTestBase {

    /** Clicks through the fragment's ButterKnife binding, which takes one click per main-loop turn. */
    private static String opened(FragmentActivity host, int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started intent off the queue; with none started this throws before any
        // assertion.
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks the dialog button that shows the text. */
    private static boolean clickText(View view, String text) {
        // Depth-first: the first TextView whose text matches is clicked, and its performClick
        // result, true only when a listener ran, ends the search.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view; false
        // comes back when no view in the tree matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void clearCacheAndLogoutAskFirst() {
        // Signs in a new visitor so the logout entry has an account to end.
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserCenterFragment()).commitNow();

        host.findViewById(R.id.m_clear_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clear entry only asks; pressing the dialog's confirm label does the clearing, shown
        // by the toast.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清除");
        assertEquals("清除缓存成功!", ShadowToast.getTextOfLatestToast());

        host.findViewById(R.id.m_out_login_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout click alone only opens the confirmation, so the account is still signed in
        // here.
        assertTrue(UserInfo.getInstance().isLoggedIn());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出");
        // Waits until the confirmed logout has signed the account out.
        waitFor(() -> !UserInfo.getInstance().isLoggedIn());
        // the tab shows the signed-out state at once, with no clock moved on
        assertEquals("未登录", ((TextView) host.findViewById(R.id.m_name_tv)).getText().toString());
        // The user id line is hidden in the signed-out state.
        assertEquals(View.GONE, host.findViewById(R.id.m_userinfo_tv).getVisibility());
    }

    @Test
    public void showsProfileAndVipStateAndOpensItsEntries() {
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        // Membership is set on the server only, so the card first shows the non-member prompt
        // until the client asks again.
        server.users.get(UserInfo.userId).addProperty("vipstatus", "1");
        server.users.get(UserInfo.userId).addProperty("vipendtime", "2030-06-01 00:00:00");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserCenterFragment fragment = new UserCenterFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextView vipTime = host.findViewById(R.id.m_viptime_tv);
        assertEquals("用户ID：" + UserInfo.userId, ((TextView) host.findViewById(R.id.m_userinfo_tv)).getText().toString());
        assertEquals("开通会员，解锁更多权益", vipTime.getText().toString());

        // the refresh button asks the server for the rights (10006); the bus repaints the card
        host.findViewById(R.id.m_refresh_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> {
            // Each pass advances the main looper by one second until the card shows the expiry
            // line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return vipTime.getText().toString().equals("会员到期时间：2030-06-01");
        });

        GridView menu = host.findViewById(R.id.menu_gv);
        // Builds the menu tile at position 1 and clicks its inner item view, which must start
        // InviteToEarnCashActivity.
        menu.getAdapter().getView(1, null, menu).findViewById(R.id.item).performClick();
        assertEquals(InviteToEarnCashActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), opened(host, R.id.m_about_ll));
        assertEquals(AddGroupActivity.class.getName(), opened(host, R.id.m_kefu_ll));
        assertEquals(FeedBackTypeActivity.class.getName(), opened(host, R.id.report_ll));
    }

    @Test
    public void aVisitorIsSentToBindAndABoundUserToTheProfile() {
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        LoginManager2.getInstance().startLogin();
        waitFor(() -> UserInfo.getInstance().isLoggedIn());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserCenterFragment()).commitNow();
        // A visitor's bind entry opens VisitorBindActivity.
        assertEquals(VisitorBindActivity.class.getName(), opened(host, R.id.m_bind_account));

        // smsLogin from LoginTestBase signs in with a phone number; the loop waits until the bind
        // entry hides and the profile entry opens UserInfoActivity.
        smsLogin("13500000017");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return host.findViewById(R.id.m_bind_account).getVisibility() == View.GONE;
        });
        assertEquals(UserInfoActivity.class.getName(), opened(host, R.id.m_userinfo_ll));
    }

    @Test
    public void opensAsThePagersCurrentPage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // The pager gets the layout's viewpager id before the adapter adds pages to it.
        pager.setId(R.id.viewpager);
        host.setContentView(pager);
        // the adapter marks the page visible before its view is made
        ArrayList<Fragment> pages = new ArrayList<>();
        pages.add(new UserCenterFragment());
        FragmentTabAdapter adapter = new FragmentTabAdapter(host.getSupportFragmentManager());
        adapter.setFragments(pages);
        pager.setAdapter(adapter);
        // Idling lets the pager create and attach the page; no login happens in this test, so the
        // name shows the signed-out text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", ((TextView) host.findViewById(R.id.m_name_tv)).getText().toString());
    }
}
