/*
 * Row of equal-width tab titles with a line under the selected one. The titles come from the
 * layout's android:entries; a tap selects the tab under the finger.
 */
package com.telnelia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * tabIndex is shared by drawing and touch. onDraw colours that title and underlines its slot, and
 * only an ACTION_UP changes it, so the first tab starts selected.
 */
public class NavigationTabStrip extends View {
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence[] titles = new CharSequence[0];
    private int tabIndex;

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute array holds only android.R.attr.entries, so it is read at index 0. Without
        // entries, getTextArray returns null and titles stays empty, so nothing is drawn and taps
        // are ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            titles = entries;
        }
        float density = getResources().getDisplayMetrics().density;
        titlePaint.setTextSize(14 * density);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        stripPaint.setColor(Color.parseColor("#5588FF"));
        stripPaint.setStrokeWidth(2 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (titles.length == 0) return;
        float tabWidth = getWidth() / (float) titles.length;
        // ascent is negative and descent positive, so subtracting their mean centres the glyphs
        // vertically. With ascent -30 and descent 10, the baseline sits 10 px below the middle.
        float baseline = getHeight() / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2f;
        for (int i = 0; i < titles.length; i++) {
            titlePaint.setColor(i == tabIndex ? Color.BLACK : Color.GRAY);
            canvas.drawText(titles[i].toString(), tabWidth * i + tabWidth / 2f, baseline, titlePaint);
        }
        float y = getHeight() - stripPaint.getStrokeWidth() / 2f;
        canvas.drawLine(tabWidth * tabIndex, y, tabWidth * (tabIndex + 1), y, stripPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && titles.length > 0) {
            // Each tab gets an equal share of the width. At 300 px with three titles, x = 250
            // picks tab 2, and a release past the edge at x = 320 gives 3, which is clamped back
            // to 2.
            int index = (int) (event.getX() / (getWidth() / (float) titles.length));
            tabIndex = Math.max(0, Math.min(titles.length - 1, index));
            invalidate();
            performClick();
        }
        // Returning true for every action claims the gesture at ACTION_DOWN, and that claim is
        // what lets the ACTION_UP arrive here.
        return true;
    }
}
