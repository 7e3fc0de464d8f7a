// Stand-in for the unserved library me.zhouzhuo.zzhorizontalprogressbar (ZzHorizontalProgressBar),
// written from its callers in this app (calendar/CalendarDayView, crown/CrownListAdapter). Not the
// library's code; its app: attributes are not provided (colours are set from code).
package me.zhouzhuo.zzhorizontalprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin horizontal bar with round ends: a light track across the whole width and, over it, the
 * part progress / max (max 100) in the progress colour.
 */
public class ZzHorizontalProgressBar extends View {
    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int defaultHeight;
    private int progress = 0;

    public ZzHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZzHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(Color.rgb(230, 230, 230));
        progressPaint.setColor(Color.rgb(63, 81, 181));
        defaultHeight = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    /** Progress out of 100, kept within 0..100. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        if (right <= left || height <= 0) return;
        float radius = height / 2f;

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        if (progress > 0) {
            // At least as wide as it is high, so a small value still shows as a round dot.
            float end = left + (right - left) * progress / MAX;
            rect.set(left, top, Math.max(end, Math.min(right, left + height)), bottom);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
