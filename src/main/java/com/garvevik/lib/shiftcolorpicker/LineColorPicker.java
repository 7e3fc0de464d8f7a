/*
 * Paints a row of colour blocks that split the padded width evenly. setColors keeps its own copy
 * of the array and asks for a redraw, onMeasure takes the offered width with a default height of 8
 * dp, and onDraw rounds each block's edges to whole pixels.
 */
package com.garvevik.lib.shiftcolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A horizontal strip of equal colour segments, one per entry of setColors, drawn left to right.
 */
public class LineColorPicker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private final int defaultHeight;

    public LineColorPicker(Context context) {
        this(context, null);
    }

    public LineColorPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        defaultHeight = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    public void setColors(int[] colors) {
        // A null array becomes an empty one, so onDraw draws nothing. The clone means later writes
        // to the caller's array do not change the strip.
        this.colors = colors != null ? colors.clone() : new int[0];
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For an exact or at-most spec, getDefaultSize returns the offered size, so the strip
        // fills the width it is given.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = colors.length;
        if (count == 0) return;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // The segment width is a float, so no width is lost to integer division. For example, 100
        // px and 3 colours give 33.33 px, and the rounded edges fall at 0, 33, 67 and 100.
        float segment = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        for (int i = 0; i < count; i++) {
            paint.setColor(colors[i]);
            // Whole-pixel edges keep neighbouring segments from leaving hairline gaps.
            canvas.drawRect(Math.round(left + i * segment), top, Math.round(left + (i + 1) * segment), bottom, paint);
        }
    }
}
