/*
 * Checks that the invited-users screen first shows the empty placeholder. After an invitee is
 * added on the server and refresh is tapped, one row appears and the placeholder is hidden.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.ui.fragment.InvitedListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InvitedActivityTest extends AppTestBase {

    @Test
    public void listsFirstLevelInviteesAndRefreshes() {
        FeedBackTypeActivityTest.login();
        InvitedActivity activity = Robolectric.buildActivity(InvitedActivity.class).setup().get();
        InvitedListFragment fragment = InviteToEarnCashActivityTest.invitedList(activity);
        // Right after login the list is empty, so the placeholder is visible.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.empty_layout).getVisibility());

        // The invitee is added only after the screen has loaded, so only the refresh can pick it
        // up.
        InviteToEarnCashActivityTest.addInvitee("9002", "小红");
        activity.findViewById(R.id.refresh_tv).performClick();
        // The success toast marks the end of the refresh, after which the adapter and placeholder
        // are checked.
        waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_layout).getVisibility());
    }
}
