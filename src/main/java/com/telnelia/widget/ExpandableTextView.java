/*
 * TextView that folds long text to maxLines lines ending in "...展开" and unfolds it to the whole
 * text followed by "收起" when tapped. initWidth gives the width used to measure the lines before
 * the view is laid out. The suffixes take the open/close suffix colours; closeInNewLine puts
 * "收起" on a line of its own; hasAnimation fades the text in on each switch.
 */
package com.telnelia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class ExpandableTextView extends AppCompatTextView implements View.OnClickListener {
    private static final String ELLIPSIS = "...";
    private static final String OPEN_SUFFIX = "展开";
    private static final String CLOSE_SUFFIX = "收起";

    private CharSequence originalText = "";
    private int initWidth;
    private int maxLines = Integer.MAX_VALUE;
    private boolean hasAnimation;
    private boolean closeInNewLine;
    private int openSuffixColor = Color.BLUE;
    private int closeSuffixColor = Color.BLUE;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The super constructor may apply the line limit before the field initializer runs.
        if (getMaxLines() >= 0) maxLines = getMaxLines();
        setOnClickListener(this);
    }

    public void initWidth(int width) {
        initWidth = width;
    }

    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    public void setHasAnimation(boolean hasAnimation) {
        this.hasAnimation = hasAnimation;
    }

    public void setCloseInNewLine(boolean closeInNewLine) {
        this.closeInNewLine = closeInNewLine;
    }

    public void setOpenSuffixColor(int color) {
        openSuffixColor = color;
    }

    public void setCloseSuffixColor(int color) {
        closeSuffixColor = color;
    }

    /**
     * Shows text folded. Call the setters above first: they are read here.
     */
    public void setOriginalText(CharSequence text) {
        originalText = text == null ? "" : text;
        expanded = false;
        showText();
    }

    @Override
    public void onClick(View view) {
        // Text that fits in maxLines has no suffix and nothing to switch.
        if (!needsFolding()) return;
        expanded = !expanded;
        showText();
        if (hasAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        }
    }

    private int measureWidth() {
        int width = initWidth > 0 ? initWidth : getWidth();
        return Math.max(1, width - getPaddingLeft() - getPaddingRight());
    }

    private StaticLayout layout(CharSequence text) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), measureWidth())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
    }

    private int lineCount(CharSequence text) {
        return layout(text).getLineCount();
    }

    private boolean needsFolding() {
        return maxLines != Integer.MAX_VALUE && lineCount(originalText) > maxLines;
    }

    private void showText() {
        if (!needsFolding()) {
            super.setMaxLines(maxLines);
            setText(originalText);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (expanded) {
            super.setMaxLines(Integer.MAX_VALUE);
            builder.append(originalText).append(closeInNewLine ? "\n" : " ");
            appendSuffix(builder, CLOSE_SUFFIX, closeSuffixColor);
        } else {
            super.setMaxLines(maxLines);
            // Start at the end of the last shown line, then drop characters until the cut text
            // plus "...展开" fits in maxLines.
            int end = layout(originalText).getLineEnd(maxLines - 1) + 1;
            do {
                end--;
                builder.clear();
                builder.append(originalText.subSequence(0, Math.max(0, end))).append(ELLIPSIS);
                appendSuffix(builder, OPEN_SUFFIX, openSuffixColor);
            } while (end > 0 && lineCount(builder) > maxLines);
        }
        setText(builder);
    }

    private void appendSuffix(SpannableStringBuilder builder, String suffix, int color) {
        int start = builder.length();
        builder.append(suffix);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
