/*
 * Checks the invite screen. A signed-in user sees the server's invitees in the embedded
 * InvitedListFragment, and the invite button, enabled once the invite info has arrived, opens
 * QrCodeActivity2. A signed-out user's invite button is enabled at once and leads to
 * PreLoginActivity. addInvitee and invitedList are shared with InvitedActivityTest.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.ui.fragment.InvitedListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class InviteToEarnCashActivityTest extends AppTestBase {

    /** A user on the server whom the signed-in user invited. */
    static void addInvitee(String id, String name) {
        JsonObject invitee = new JsonObject();
        invitee.addProperty("userid", id);
        invitee.addProperty("name", name);
        // The inviter is whatever UserInfo.userId holds when this is called, so it must run after
        // login for the invitee to belong to the signed-in user.
        invitee.addProperty("inviter", UserInfo.userId);
        // Putting the record under its own id replaces any earlier user with that id.
        server.users.put(id, invitee);
    }

    /**
     * Returns the first InvitedListFragment attached to the activity and throws an AssertionError
     * if none is attached.
     */
    static InvitedListFragment invitedList(FragmentActivity activity) {
        for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
            if (each instanceof InvitedListFragment) return (InvitedListFragment) each;
        }
        throw new AssertionError("no invited list");
    }

    @Test
    public void showsInvitesAndOpensTheQrCodeOnceTheInviteInfoArrived() {
        FeedBackTypeActivityTest.login();
        addInvitee("9001", "小明");
        InviteToEarnCashActivity activity = Robolectric.buildActivity(InviteToEarnCashActivity.class).setup().get();
        View invite = activity.findViewById(R.id.m_invite_tv);
        // The button stays disabled until the invite info has loaded, so waiting on isEnabled
        // waits for that answer.
        waitFor(invite::isEnabled);

        InvitedListFragment invited = invitedList(activity);
        RecyclerView list = invited.getView().findViewById(R.id.recycler_view);
        // Both the adapter and exactly one row, the invitee added above, are waited for, because
        // the list fills after the screen is built.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A short run of the main looper comes before the first child view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("小明", ((TextView) list.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());

        invite.performClick();
        assertEquals(QrCodeActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedOutUserIsSentToLogin() {
        UserInfo.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        InviteToEarnCashActivity activity = Robolectric.buildActivity(InviteToEarnCashActivity.class).setup().get();
        View invite = activity.findViewById(R.id.m_invite_tv);
        // A signed-out user does not wait for invite info; the button is already enabled.
        assertTrue(invite.isEnabled());
        invite.performClick();
        assertEquals(PreLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
