/*
 * Checks that the rating screen refuses to send feedback while no star rating is set, and that it
 * sends the rating and text as one feedback entry once a rating is given.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EvaActivityTest extends AppTestBase {

    @Test
    public void sendsRatingAndTextAfterRatingIsSet() {
        FeedBackTypeActivityTest.login();
        EvaActivity activity = Robolectric.buildActivity(EvaActivity.class).setup().get();
        activity.findViewById(R.id.m_eva_tv).performClick();
        assertEquals("请给满意度打分!", ShadowToast.getTextOfLatestToast());
        // The main looper is run after the refused tap so that any request it might have posted
        // has run before the count of zero is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.feedback.size());

        SimpleRatingBar stars = activity.findViewById(R.id.m_eva_star);
        // A single ACTION_UP event at 70% of the bar's width sets the stars; the assertion below
        // expects this to give 4.0.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.getWidth() * 0.7f, 1, 0));
        ((EditText) activity.findViewById(R.id.m_input_et)).setText("好用");
        activity.findViewById(R.id.m_eva_tv).performClick();
        waitFor(activity::isFinishing);
        assertEquals("满意度测评已提交!", ShadowToast.getTextOfLatestToast());
        // The content field joins the rating and the typed text with "|", so 4.0 and "好用" become
        // "4.0|好用".
        assertEquals("4.0|好用", server.feedback.get(0).get("content").getAsString());
    }
}
