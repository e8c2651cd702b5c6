/*
 * Scrolling waveform of recorded audio. Each onSamples call adds one 16-bit sample; the view keeps
 * the latest samples, one per two pixels, and draws them as vertical bars about the centre line,
 * newest on the right. onSamples may be called from any thread.
 */
package com.telnelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinkedList<Short> samples = new LinkedList<>();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#5588FF"));
        paint.setStrokeWidth(1);
    }

    public void onSamples(short sample) {
        synchronized (samples) {
            samples.add(sample);
            // Two pixels per sample; older samples fall off the left edge.
            int max = Math.max(1, getWidth() / 2);
            while (samples.size() > max) {
                samples.removeFirst();
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY, getWidth(), centerY, paint);
        synchronized (samples) {
            float x = getWidth() - samples.size() * 2;
            for (short sample : samples) {
                // A full-scale sample reaches the top and bottom edges.
                float h = Math.abs(sample) * centerY / Short.MAX_VALUE;
                canvas.drawLine(x, centerY - h, x, centerY + h, paint);
                x += 2;
            }
        }
    }
}
