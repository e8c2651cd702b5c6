/*
 * Slider for the length of a pause marker. The progress runs from 0 to 100 in tenths of a second
 * (100 = 10 s) and starts at 5 (0.5 s). While the user drags, updateProgress(percent) reports the
 * position; when the finger lifts, hideProgress lets the listener hide its label.
 */
package com.telnelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DelayTimeView extends View {
    /**
     * Full scale of progress; onDraw divides by it and onTouchEvent multiplies by it.
     */
    public static final int MAX = 100;

    public interface DelayListener {
        void updateProgress(int percent);

        void hideProgress();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Changes only in onTouchEvent.
     */
    private int progress = 5;
    private DelayListener listener;

    public DelayTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths of 3 dp are converted to pixels with the screen density.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#5588FF"));
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgressListener(DelayListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The knob radius is a third of the height, and the track is inset by it at both ends, so
        // the knob stays inside the view at 0 and at 100.
        float radius = getHeight() / 3f;
        float left = radius;
        float right = getWidth() - radius;
        float y = getHeight() / 2f;
        // For example, width 300 and height 30 give radius 10 and a track from 10 to 290, so
        // progress 5 puts the knob at 10 + 280 × 5 / 100 = 24.
        float x = left + (right - left) * progress / MAX;
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, progressPaint);
        canvas.drawCircle(x, y, radius, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                float radius = getHeight() / 3f;
                // Uses the same inset as onDraw so the finger lines up with the drawn knob;
                // max(1f, …) avoids a zero or negative divisor when the view is no wider than two
                // radii.
                float ratio = (event.getX() - radius) / Math.max(1f, getWidth() - 2 * radius);
                // The ratio is clamped to 0..1 and then rounded. In the example above, a touch at
                // x = 150 gives (150 − 10) / 280 = 0.5, which becomes 50; a touch left of the
                // track gives 0.
                progress = Math.round(Math.max(0f, Math.min(1f, ratio)) * MAX);
                invalidate();
                if (listener != null) {
                    listener.updateProgress(progress);
                }
                // Returning true on ACTION_DOWN keeps the later move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.hideProgress();
                }
                // Lifting or cancelling leaves progress unchanged and only tells the listener.
                return true;
        }
        return super.onTouchEvent(event);
    }
}
