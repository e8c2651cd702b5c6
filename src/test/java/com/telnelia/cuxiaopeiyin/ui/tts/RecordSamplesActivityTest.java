/*
 * Runs two tests on the template screen. The first clears "cache", loads the samples and waits
 * until type "1" reports onSuccess. It then opens the screen, finds the ExampleTxtFragment that
 * has a view, taps its first row and expects the screen to finish with a non-empty "cache". The
 * second steers the all-files-access app-op through the shadow AppOpsManager: refresh with access
 * denied, open the category popup, then refresh with access allowed. Once titles is set, the same
 * popup must show two labels.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamples;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.ui.fragment.ExampleTxtFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Dubbing text templates: the types (1025) as tabs, the samples (1026); a tap fills the editor's draft. */
public class RecordSamplesActivityTest extends AppTestBase {
    @Test
    public void pickingATemplatePutsItsTextIntoTheDraft() {
        // Emptied first, so the final non-empty check can only pass if the tap wrote a template's
        // text.
        SharedPrefs.put(RuntimeEnvironment.getApplication(), "cache", "");
        // the samples are loaded at start-up (Splash/Home), as the screen expects
        SamplesManager.instance().loadTextSamples();
        waitFor(() -> {
            // A one-element array lets the anonymous listener set a flag that the lambda can
            // return. Each check asks with a fresh listener, and onFail leaves the flag false, so
            // the wait goes on.
            boolean[] ready = {false};
            SamplesManager.instance().getTextSamplesByType(new SamplesManager.TextSamplesListener() {
                @Override
                public void onSuccess(TextSamples samples) {
                    ready[0] = true;
                }

                @Override
                public void onFail() {
                }
            }, "1");
            return ready[0];
        });
        RecordSamplesActivity activity = Robolectric.buildActivity(RecordSamplesActivity.class).setup().get();
        ExampleTxtFragment[] page = {null};
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Fragments whose view is not created yet are skipped; if several match, the last
                // one found wins.
                if (f instanceof ExampleTxtFragment && f.getView() != null) page[0] = (ExampleTxtFragment) f;
            }
            return page[0] != null;
        });
        ListView list = page[0].getView().findViewById(R.id.m_music_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // getView(0, null, list) builds the first row's view to pass with the click; position 0
        // and id 0 pick the first sample.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idles the main looper so that work posted by the tap runs before isFinishing and "cache"
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse("".equals(SharedPrefs.get(RuntimeEnvironment.getApplication(), "cache", "")));
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package; the tests grant or
     * deny all-files access this way.
     */
    private static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void categoriesOpenedBeforeTheTabsLoadShowThemOnceLoaded() {
        // a phone without all-files access: the start's refresh finds no bundled types
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        SamplesManager.instance().onRefresh("text");
        RecordSamplesActivity activity = Robolectric.buildActivity(RecordSamplesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.m_more_tv).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The reference is kept after dismiss because its content view is read after the second
        // refresh. The test therefore relies on the screen reusing one popup window when reopened.
        popup.dismiss();
        // access granted, Home refreshes the library
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        SamplesManager.instance().onRefresh("text");
        // titles is read directly from the activity, which works because the test shares its
        // package; the wait ends once the granted refresh has filled it.
        waitFor(() -> activity.titles != null);
        activity.findViewById(R.id.m_more_tv).performClick();
        RecyclerView labels = popup.getContentView().findViewById(R.id.m_label_gv);
        // Two labels are expected from the bundled types once access is allowed. Before the
        // refresh there were none.
        assertEquals(2, labels.getAdapter().getItemCount());
    }
}
