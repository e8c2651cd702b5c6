/*
 * Shares a link through ShareDialog with no WeChat installed. If Umeng has not been initialised in
 * this process, the first WeChat click goes through the phone-state consent dialog, and accepting
 * it must initialise Umeng. A second click then has to toast that the app is missing.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Link share: the phone-state consent first, then a WeChat share that reports WeChat missing. */
public class ShareDialogTest extends AppTestBase {
    @Test
    public void sharingToWeChatReportsThatWeChatIsMissing() {
        // The runtime permission is granted up front, so the test only has to handle the app's own
        // consent dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog dialog = new ShareDialog(host);
        dialog.show();

        // UMConfigure's init status is process-wide, so another test may already have set it. The
        // consent step only runs when it has not.
        if (!UMConfigure.getInitStatus()) {
            // Umeng is not set up yet in this process: the phone-state consent comes first
            dialog.findViewById(R.id.m_wechat_ll).performClick();
            AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the consent button before the init
            // status is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(UMConfigure.getInitStatus());
        }
        dialog.findViewById(R.id.m_wechat_ll).performClick();
        // The toast is posted to the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("没有安装应用"));
    }
}
