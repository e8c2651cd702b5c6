/*
 * Stand-in for LrcView (me.wcy:lrcview 2.0), me.wcy.lrcview.LrcView: shows the lines of an LRC file
 * ("[mm:ss.xx]text"), the current one centred and highlighted; tapping a line offers its time to the
 * OnPlayClickListener. Takes no custom XML attributes.
 */
package me.wcy.lrcview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcView extends View {

    public interface OnPlayClickListener {

        /**
         * Returns true when playback moved to the time, so the view moves there too.
         */
        boolean onPlayClick(long time);
    }

    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");

    private final List<Long> times = new ArrayList<>();

    private final List<String> texts = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float lineHeight;

    private int currentLine;

    private OnPlayClickListener onPlayClickListener;

    public LrcView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LrcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        lineHeight = textSize * 2;
    }

    public void setOnPlayClickListener(OnPlayClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }

    /**
     * Replaces the lines with those of the file; a missing or unreadable file leaves none.
     */
    public void loadLrc(File lrcFile) {
        times.clear();
        texts.clear();
        currentLine = 0;
        List<long[]> order = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        // The file is read on the calling thread here, where LrcView loads lyrics in the
        // background.
        if (lrcFile != null && lrcFile.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(lrcFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = TIME.matcher(line);
                    String text = TIME.matcher(line).replaceAll("").trim();
                    while (matcher.find()) {
                        long time = Long.parseLong(matcher.group(1)) * 60000 + Math.round(Double.parseDouble(matcher.group(2)) * 1000);
                        order.add(new long[]{time, lines.size()});
                        lines.add(text);
                    }
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(order, (a, b) -> Long.compare(a[0], b[0]));
        for (long[] entry : order) {
            times.add(entry[0]);
            texts.add(lines.get((int) entry[1]));
        }
        invalidate();
    }

    public void updateTime(long time) {
        int line = 0;
        for (int i = 0; i < times.size(); i++) {
            if (times.get(i) <= time) {
                line = i;
            }
        }
        if (line != currentLine) {
            // Jumps to the new line at once, where LrcView scrolls to it with an animation.
            currentLine = line;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return !times.isEmpty();
        }
        if (event.getAction() == MotionEvent.ACTION_UP && !times.isEmpty()) {
            int line = currentLine + Math.round((event.getY() - getHeight() / 2f) / lineHeight);
            line = Math.max(0, Math.min(times.size() - 1, line));
            if (onPlayClickListener != null && onPlayClickListener.onPlayClick(times.get(line))) {
                currentLine = line;
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no lines loaded nothing is drawn, where LrcView shows its empty-lyrics label.
        float centerY = getHeight() / 2f;
        for (int i = 0; i < texts.size(); i++) {
            float y = centerY + (i - currentLine) * lineHeight;
            if (y < -lineHeight || y > getHeight() + lineHeight) {
                continue;
            }
            paint.setColor(i == currentLine ? Color.WHITE : Color.LTGRAY);
            // Each line is drawn in one piece, so a long line is cut at the view's edges; LrcView
            // wraps it.
            canvas.drawText(texts.get(i), getWidth() / 2f, y, paint);
        }
    }
}
