/*
 * Horizontal volume slider for the music or text track. The value runs from 0 to 200 in steps of
 * 10 percent (10 = 100%) and starts at 10. Dragging reports onValueChanged(type, value) with the
 * type given by setType, and lifting the finger reports onStopTracking. setEnbleTouch("able")
 * turns dragging on; any other value turns it off and greys the bar.
 */
package com.telnelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VolumeView extends View {
    public static final int MAX = 200;

    public interface ProgressListener {
        void onValueChanged(String type, int value);

        void onStopTracking();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String type = "";
    private boolean touchEnabled = true;
    private int value = 10;
    private ProgressListener listener;

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setStrokeWidth(4 * density);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEnbleTouch(String able) {
        // Comparing with "able".equals means a null argument also turns touch off.
        touchEnabled = "able".equals(able);
        invalidate();
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A third of the height is the thumb radius and also the inset at both ends of the track.
        // A 300 x 60 view gives radius 20 and a track from 20 to 280, and value 10 puts the thumb
        // at 20 + 260 × 10 / 200 = 33.
        float radius = getHeight() / 3f;
        float left = radius;
        float right = getWidth() - radius;
        float y = getHeight() / 2f;
        float x = left + (right - left) * value / MAX;
        // The colour is chosen on every draw, which is why setEnbleTouch only has to invalidate.
        valuePaint.setColor(touchEnabled ? Color.parseColor("#5588FF") : Color.GRAY);
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, valuePaint);
        canvas.drawCircle(x, y, radius, valuePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false at ACTION_DOWN leaves the whole gesture to the parent.
        if (!touchEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // This stops a scrolling parent from taking over the drag once it has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                float radius = getHeight() / 3f;
                // The ratio uses the same inset as onDraw, so the thumb stays under the finger. In
                // a 300 x 60 view, x = 150 gives 130 / 260 = 0.5 and a value of 100. Math.max(1f,
                // ...) keeps the divisor positive when the view is no wider than the thumb.
                float ratio = (event.getX() - radius) / Math.max(1f, getWidth() - 2 * radius);
                int newValue = Math.round(Math.max(0f, Math.min(1f, ratio)) * MAX);
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                }
                // The listener is called on every down and move, even when the value did not
                // change.
                if (listener != null) {
                    listener.onValueChanged(type, value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTracking();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
