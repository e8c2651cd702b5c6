/*
 * Checks three simple information screens through one helper. Each screen is built through its
 * whole lifecycle, must show its expected title, and must be finishing after its back icon is
 * tapped.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactActivityTest extends AppTestBase {

    private static void showsTitleAndBackCloses(Class<? extends Activity> screen, String title) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals(title, ((TextView) activity.findViewById(R.id.m_title_tv)).getText().toString());
        activity.findViewById(R.id.m_back_iv).performClick();
        // The main looper is run after the tap so that any work the click posts there is done
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactUs() {
        showsTitleAndBackCloses(ContactActivity.class, "联系我们");
    }

    @Test
    public void aboutUs() {
        showsTitleAndBackCloses(AboutUsActivity.class, "关于我们");
    }

    @Test
    public void customerServiceGroup() {
        showsTitleAndBackCloses(AddGroupActivity.class, "加入用户群");
    }
}
