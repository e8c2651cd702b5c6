/*
 * Checks the statement screen: tapping the 《隐私政策》 link opens the help screen, and the confirm
 * button posts "agree_xieyi" under the RxBus "refresh" tag and finishes. Answers collects the code
 * of every BusEvent posted under that tag; it is registered before the screen opens and
 * unregistered at the end so later tests don't add to it.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class StatementActivityTest extends AppTestBase {

    public static class Answers {
        final List<String> codes = new ArrayList<>();

        @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag("refresh")})
        public void onRefresh(BusEvent meta) {
            codes.add(meta.code);
        }
    }

    @Test
    public void privacyLinkOpensThePolicyAndAgreeIsPosted() {
        Answers answers = new Answers();
        RxBus.get().register(answers);
        StatementActivity activity = Robolectric.buildActivity(StatementActivity.class).setup().get();
        TextView links = activity.findViewById(R.id.m_xieyi_tv);
        Spanned text = (Spanned) links.getText();
        // The span under the first character of the link text is the policy link; calling its
        // onClick does what a tap on that text would.
        int at = text.toString().indexOf("《隐私政策》");
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(links);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.m_sure_tv).performClick();
        // The subscriber takes events on the main thread, so the test waits for the code instead
        // of checking at once.
        waitFor(() -> answers.codes.contains("agree_xieyi"));
        assertTrue(activity.isFinishing());
        RxBus.get().unregister(answers);
    }
}
