/*
 * Builds the membership plan picker. renderMemberCards clears a container and lays products out in
 * rows, and addMemberCard builds each card with help from addTextView and dp. The caller's
 * TitleProvider supplies the price text and its ClickListener receives taps, so the caller owns
 * selection. A card's highlight is fixed when it is drawn, so showing a new selection means
 * calling renderMemberCards again.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.member.pay.CouponUtils;

import java.math.BigDecimal;
import java.util.List;

final class MemberCardBuilder {

    /**
     * Supplies a card's price text, which is shown after "¥", read out in the content description,
     * and parsed as a decimal to compare with the original price.
     */
    interface TitleProvider {
        String getLabel(CouponUtils.Product product);
    }

    /**
     * Receives the tapped card's product; nothing in this class changes a card's look when it is
     * tapped.
     */
    interface ClickListener {
        void onClick(CouponUtils.Product product);
    }

    /**
     * Rows hold at most three cards, which share the width equally. For example, 4 products give a
     * featured row of 1 and then a row of 3; 5 give rows of 3 and 2; 7 give 3, 3 and 1. An empty
     * list leaves the container empty.
     */
    static void renderMemberCards(LinearLayout container,
                                  List<CouponUtils.Product> products,
                                  CouponUtils.Product selectedProduct,
                                  boolean yearView,
                                  TitleProvider titleProvider,
                                  ClickListener clickListener) {
        // Clearing first makes a repeated call replace the cards instead of appending to them,
        // which is how a changed selection gets redrawn.
        container.removeAllViews();
        int index = 0;
        // With exactly four products the first one gets its own wide row
        if (products.size() == 4) {
            LinearLayout featuredRow = addRow(container);
            addMemberCard(featuredRow, products.get(0), selectedProduct,
                    yearView, true, titleProvider, clickListener);
            index = 1;
        }
        while (index < products.size()) {
            LinearLayout row = addRow(container);
            // Takes the next three products or whatever is left; with 5 products and index 3 this
            // is min(3, 2) = 2.
            int count = Math.min(3, products.size() - index);
            for (int i = 0; i < count; i++) {
                addMemberCard(row, products.get(index), selectedProduct,
                        yearView, false, titleProvider, clickListener);
                index++;
            }
        }
    }

    /**
     * Converts dp to pixels by scaling with the screen density and rounding to the nearest pixel;
     * at density 2.75, 10 dp gives 27.5, which rounds to 28.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout addRow(LinearLayout container) {
        LinearLayout row = new LinearLayout(container.getContext());
        // Lets the featured card's badge, which is shifted above the card, draw outside the row's
        // bounds.
        row.setClipChildren(false);
        container.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Text size is in sp. Views are attached with LinearLayout params, which callers cast back to
     * set a top margin.
     */
    private static TextView addTextView(LinearLayout parent, String text, int
sp, int color, boolean bold, int
gravity) {
        TextView textView = new TextView(parent.getContext());
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setGravity(gravity);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        parent.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private static void addMemberCard(LinearLayout row,
                                      CouponUtils.Product product,
                                      CouponUtils.Product selectedProduct,
                                      boolean yearView,
                                      boolean featured,
                                      TitleProvider titleProvider,
                                      ClickListener clickListener) {
        Context context = row.getContext();
        // Selection is matched by reference, so selectedProduct must be the same instance as one
        // in the list. An equal but separate object is not highlighted, and null highlights no
        // card.
        boolean selected = product == selectedProduct;
        int blue = context.getResources().getColor(R.color.member_blue);
        FrameLayout container = new FrameLayout(context);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor(selected ? "#EEF3FF" : "#FFFFFF"));
        cardBg.setCornerRadius(dp(context, 10));
        cardBg.setStroke(dp(context, selected ? 2 : 1),
                selected ? blue : Color.parseColor("#D6E3F5"));
        container.setBackground(cardBg);
        // Zero width with weight 1 splits the row evenly among its cards, so a row of two cards
        // gives each one half.
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        cardParams.setMargins(dp(context, 4), dp(context, featured ? 8 : 5),
                dp(context, 4), dp(context, 5));
        row.addView(container, cardParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(featured ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setMinimumHeight(dp(context, featured ? 98 : 124));
        content.setPadding(dp(context, featured ? 18 : 6),
                dp(context, featured ? 22 : 14),
                dp(context, featured ? 18 : 6),
                dp(context, 14));
        container.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Non-featured cards put every text straight into the vertical content. Featured cards add
        // a weighted vertical column, so the labels fill the left side and the price is pushed to
        // the right end.
        LinearLayout textBlock = content;
        if (featured) {
            textBlock = new LinearLayout(context);
            textBlock.setOrientation(LinearLayout.VERTICAL);
            content.addView(textBlock, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        addTextView(textBlock, product.getLabel(yearView), featured ? 18 : 17,
                Color.parseColor("#333333"), true, featured ? Gravity.START : Gravity.CENTER);
        String price = titleProvider.getLabel(product);
        if (featured) {
            // description must not be null; an empty description adds no line.
            if (!product.appSubtitle.isEmpty()) {
                addTextView(textBlock, product.appSubtitle, 13,
                        Color.parseColor("#8A8F98"), false, Gravity.START);
            }
            addTextView(content, "¥" + price, 28,
                    selected ? blue : Color.parseColor("#333333"), true, Gravity.END);
        } else {
            TextView priceView = addTextView(content, "¥" + price, 27,
                    selected ? blue : Color.parseColor("#333333"), true, Gravity.CENTER);
            ((LinearLayout.LayoutParams) priceView.getLayoutParams()).topMargin = dp(context, 12);
            // The price label must parse as a decimal. The struck-through original price appears
            // only when it is strictly higher, for example originalPrice 30 against "19.9". Equal
            // values show nothing.
            if (product.originalPrice.compareTo(new BigDecimal(price)) > 0) {
                TextView original = addTextView(content, "¥" + CouponUtils.formatAmount(product.originalPrice),
                        10, Color.parseColor("#AAAAAA"), false, Gravity.CENTER);
                original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (!product.appSubtitle.isEmpty()) {
                TextView desc = addTextView(content, product.appSubtitle, 11,
                        Color.parseColor("#999999"), false, Gravity.CENTER);
                desc.setMaxLines(2);
                ((LinearLayout.LayoutParams) desc.getLayoutParams()).topMargin = dp(context, 10);
            }
        }

        if (featured) {
            ImageView badge = new ImageView(context);
            badge.setImageResource(R.drawable.icon_hyzx_czyh);
            badge.setContentDescription("超值优惠");
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    dp(context, 76), dp(context, 24), Gravity.TOP | Gravity.START);
            // Moves the badge 6 dp up over the card's edge. Turning off clipping here and in the
            // row keeps that overhanging part visible.
            badge.setTranslationY(-dp(context, 6));
            container.setClipChildren(false);
            container.addView(badge, badgeParams);
        }
        container.setSelected(selected);
        // The spoken label joins the period, the price with its currency word, and a selected
        // marker when the card is selected.
        container.setContentDescription(product.getLabel(yearView) + "，"
                + price + "元" + (selected ? "，已选中" : ""));
        container.setOnClickListener(v -> clickListener.onClick(product));
    }
}
