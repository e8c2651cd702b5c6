/*
 * Stand-in for SimpleRatingBar (com.iarcuschin:simpleratingbar), com.iarcuschin.simpleratingbar.SimpleRatingBar:
 * a row of five stars; a touch sets the rating to the star under the finger and reports it.
 * Takes no custom XML attributes.
 */
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {

        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int NUMBER_OF_STARS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path star = new Path();

    private float rating;

    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        // Only lifting the finger sets a rating here, snapped to a whole star from 1 to 5; the
        // library also updates while the finger moves and uses its configurable number of stars
        // and step size.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touched = (float) Math.ceil(event.getX() / (getWidth() / (float) NUMBER_OF_STARS));
            rating = Math.max(1, Math.min(NUMBER_OF_STARS, touched));
            invalidate();
            if (listener != null) {
                listener.onRatingChanged(this, rating, true);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() / (float) NUMBER_OF_STARS, getHeight());
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            star.reset();
            float cx = size * i + size / 2;
            float cy = getHeight() / 2f;
            for (int point = 0; point < 10; point++) {
                double angle = Math.PI / 5 * point - Math.PI / 2;
                float radius = point % 2 == 0 ? size * 0.45f : size * 0.18f;
                float x = cx + (float) (radius * Math.cos(angle));
                float y = cy + (float) (radius * Math.sin(angle));
                if (point == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            paint.setStyle(i < rating ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i < rating ? Color.rgb(0xFB, 0xC0, 0x2D) : Color.GRAY);
            canvas.drawPath(star, paint);
        }
    }
}
