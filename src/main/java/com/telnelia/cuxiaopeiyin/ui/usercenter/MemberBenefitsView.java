/*
 * Builds two parts of the member benefits screen: a fixed grid of icon-and-label cells, where only
 * the last cell forwards taps to a supplied Runnable, and a comparison dialog built from string
 * resources. All sizes come from MemberCardBuilder.dp.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnelia.cuxiaopeiyin.R;

final class MemberBenefitsView {

    static void addBenefitGrid(LinearLayout parent, Runnable pkClickListener) {
        // names and icons are parallel arrays read with the same index, so both must keep eight
        // entries in matching order for the two-by-four loop.
        String[] names = {
                "普通主播", "金牌主播", "免费导出", "长文配音",
                "情绪主播", "背景音乐", "循环播放", "更多权益"};
        int[] icons = {
                R.drawable.icon_hyzx_ptzb, R.drawable.icon_hyzx_jpzb,
                R.drawable.icon_hyzx_mfdc, R.drawable.icon_hyzx_ywzc,
                R.drawable.icon_hyzx_qxzb, R.drawable.icon_hyzx_bjyy,
                R.drawable.icon_hyzx_xhbf, R.drawable.icon_hyzx_gdqy};
        // Two rows of four cells cover exactly the eight entries.
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            LinearLayout row = new LinearLayout(parent.getContext());
            parent.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 4; column++) {
                // Row-major index: row 1, column 3 gives 1 * 4 + 3 = 7, which is the final cell.
                int index = rowIndex * 4 + column;
                LinearLayout item = new LinearLayout(parent.getContext());
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER);
                item.setPadding(0, MemberCardBuilder.dp(parent.getContext(), 10), 0,
                        MemberCardBuilder.dp(parent.getContext(), 12));
                // Zero width with weight 1 gives each of the four cells a quarter of the row.
                row.addView(item, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                ImageView icon = new ImageView(parent.getContext());
                icon.setImageResource(icons[index]);
                item.addView(icon, new LinearLayout.LayoutParams(
                        MemberCardBuilder.dp(parent.getContext(), 42),
                        MemberCardBuilder.dp(parent.getContext(), 42)));
                TextView label = new TextView(parent.getContext());
                label.setText(names[index]);
                label.setTextSize(13);
                label.setTextColor(Color.parseColor("#333333"));
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                labelParams.topMargin = MemberCardBuilder.dp(parent.getContext(), 7);
                item.addView(label, labelParams);
                // Only the last cell ("more benefits") is clickable
                if (index == 7) {
                    item.setContentDescription("更多会员权益");
                    item.setOnClickListener(v -> pkClickListener.run());
                }
            }
        }
    }

    /**
     * The builder receives the comparison title, the body and the close-label string resources,
     * and the close entry gets a null listener.
     */
    static void showComparisonDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.member_benefits_comparison_title);
        builder.setMessage(R.string.member_benefits_comparison_body);
        builder.setNegativeButton(R.string.member_benefits_close, null);
        builder.show();
    }
}
