/*
 * After login, the screen must list the test server's single subscription as one row. Tapping the
 * row's action opens an AlertDialog whose positive button cancels it. Afterwards the server's list
 * must be empty, and the screen must show the empty view with no rows.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import android.app.AlertDialog;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AliSubscriptionActivityTest extends AppTestBase {

    @Test
    public void listsTheSubscriptionAndCancelsItAfterConfirm() {
        ChargeActivityTest.login();
        AliSubscriptionActivity activity = Robolectric.buildActivity(AliSubscriptionActivity.class).setup().get();
        LinearLayout items = activity.findViewById(R.id.subscription_items);
        // The wait ends only at exactly one row.
        waitFor(() -> items.getChildCount() == 1);

        items.getChildAt(0).findViewById(R.id.subscription_action).performClick();
        // The cast expects the confirm to be an android.app.AlertDialog, matching the import here.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.subscriptions.isEmpty());
        // The UI change is waited for separately, since the row removal can trail the server
        // change.
        waitFor(() -> items.getChildCount() == 0
                && activity.findViewById(R.id.subscription_empty).isShown());
        assertTrue(server.subscriptions.isEmpty());
    }
}
