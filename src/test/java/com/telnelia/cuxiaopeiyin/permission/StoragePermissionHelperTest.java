/*
 * Checks the flow for all-files storage access when the app op is denied. find searches a dialog's
 * view tree for a TextView by its text. The test opens HomeActivity, switches to the works tab and
 * clicks the works entry in MyRecordFragment. The first time, a notice appears; agreeing opens the
 * all-files access settings screen, which returns cancelled, and SharedPrefs then stores
 * "refuse_sdcard" as true. The next click only shows an alert titled with the rationale and starts
 * no activity.
 */
package com.telnelia.cuxiaopeiyin.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.ui.fragment.MyRecordFragment;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StoragePermissionHelperTest extends AppTestBase {

    /** The view showing text inside a dialog, or null. */
    public static View find(View view, String text) {
        // contentEquals compares the characters, because getText may return a styled CharSequence
        // rather than a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first in child order: the first match found is returned, and null means no
            // TextView in the tree shows that text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deniedAllFilesAccessLeadsToTheSettingsRationale() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE makes all-files access read as denied for this
        // app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.m_work_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View works = null;
        // The fragment is found by type after the tab click. If it is absent, works stays null and
        // the click below throws.
        for (Fragment each : home.getSupportFragmentManager().getFragments()) {
            if (each instanceof MyRecordFragment) works = each.getView();
        }
        works.findViewById(R.id.m_work_tv).performClick();

        // first time: the notice, then the all-files settings screen, which comes back still denied
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(find(notice.getWindow().getDecorView(), "读写权限用于读取、保存用户信息等数据，请同意授予权限!"));
        find(notice.getWindow().getDecorView(), "同意").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Returning RESULT_CANCELED while the op is still errored means the user came back without
        // granting access.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // This stored refusal is what makes the next click take the rationale-only path.
        assertTrue((Boolean) SharedPrefs.get(app, "refuse_sdcard", false));

        // next time: only the rationale that leads to the settings (ButterKnife lets a click through once idle)
        shadowOf(Looper.getMainLooper()).idle();
        works.findViewById(R.id.m_work_tv).performClick();
        ShadowAlertDialog rationale = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("需要权限", rationale.getTitle());
        // The rationale itself does not start the settings screen.
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
