/*
 * Text label drawn on a rounded rectangle. The background is a left-to-right gradient from
 * startColor to endColor; setBgColor sets both ends to one solid colour. setIcon puts a scaled
 * drawable to the left of the text.
 */
package com.telnelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class GradientView extends AppCompatTextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    // 0 means no fill, so a view without colours draws only its text.
    private int startColor;
    private int endColor;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setEndColor(int color) {
        endColor = color;
        invalidate();
    }

    // One solid colour: both gradient ends get it.
    public void setBgColor(int color) {
        startColor = color;
        endColor = color;
        invalidate();
    }

    public void setContentColor(int color) {
        setTextColor(color);
    }

    /**
     * Shows the drawable resId at width x height pixels left of the text.
     */
    public void setIcon(int resId, int width, int height) {
        Drawable icon = ContextCompat.getDrawable(getContext(), resId);
        if (icon != null) {
            icon.setBounds(0, 0, width, height);
        }
        setCompoundDrawables(icon, null, null, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (startColor != 0 || endColor != 0) {
            rect.set(0, 0, getWidth(), getHeight());
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP));
            // Half the height as radius gives pill-shaped ends.
            float radius = getHeight() / 2f;
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        super.onDraw(canvas);
    }
}
