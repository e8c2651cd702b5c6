/*
 * Checks the links laid over the member service terms. Tapping the agreement label opens
 * HelpActivity with a title and a URL extra, and tapping the comparison label shows a dialog.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MemberServiceActivityTest extends AppTestBase {

    /** Taps the link laid over the label. */
    static void tap(TextView view, String label) {
        Spanned text = (Spanned) view.getText();
        // The label's start index locates the span. Only the span covering its first character is
        // tapped, and the first one returned if several overlap there.
        int at = text.toString().indexOf(label);
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        spans[0].onClick(view);
    }

    @Test
    public void termsLinkToTheirPagesAndTheBenefitsComparison() {
        MemberServiceActivity activity = Robolectric.buildActivity(MemberServiceActivity.class).setup().get();
        TextView content = activity.findViewById(R.id.member_service_content);
        tap(content, "《用户协议》");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
        // HelpActivity reads these two extras, "title" and "key_url", as set by the link.
        assertEquals("用户协议", page.getStringExtra("title"));
        assertEquals("http://www.sample-studio.example/newapp/default/#/?app=促销广告配音&c=示例软件工作室&type=py&abb=示例软件",
                page.getStringExtra("key_url"));

        tap(content, "会员权益对比");
        // The check is only that some dialog was shown, not what it contains.
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
