/*
 * Books twenty spending entries directly on the server, then one more through synthesis request
 * 12001 via AuthHelper. It then opens the points screen and checks the total, that the spending
 * tab lists a first page of twenty, and that "more" loads the twenty-first entry.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyPointActivityTest extends AppTestBase {

    @Test
    public void pointsSpentBySynthesisShowInTheRecordsPagedByTwenty() {
        JsonObject user = ChargeActivityTest.login();
        // Twenty entries of -1 each fill exactly one page of records.
        for (int i = 0; i < 20; i++) server.changePoints(user.get("userid").getAsString(), -1, "配音消耗");
        // The user's free count is set to zero so that the request below is expected to spend
        // points and add a record.
        user.addProperty("free", 0);
        boolean[] done = {false};
        // A one-element array carries the success flag out of the callback. Any failure throws
        // with its code and message.
        AuthHelper.request(RuntimeEnvironment.getApplication(), "12001", "{\"text\":\"欢迎光临本店\",\"anchor\":\"sijia\"}",
                new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        done[0] = true;
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        throw new AssertionError(code + " " + msg);
                    }
                });
        waitFor(() -> done[0]);

        MyPointActivity activity = Robolectric.buildActivity(MyPointActivity.class).setup().get();
        // The wait continues until the total reaches the value expected after all twenty-one
        // spends.
        waitFor(() -> "1974".equals(((TextView) activity.findViewById(R.id.points_total)).getText().toString()));
        activity.findViewById(R.id.points_tab_expend).performClick();
        RecyclerView list = activity.findViewById(R.id.points_records);
        // Twenty rows are expected even though twenty-one records exist, because the first page
        // holds twenty.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // A row is created and bound by hand so that row 0's title can be read without depending
        // on the list's layout.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("配音消耗", ((TextView) row.itemView.findViewById(R.id.point_record_title)).getText().toString());

        activity.findViewById(R.id.points_more).performClick();
        // Tapping more loads the remaining record, taking the count from 20 to 21.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
    }
}
