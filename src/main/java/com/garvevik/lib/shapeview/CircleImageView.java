/*
 * Image view that paints a filled, anti-aliased circle in a stored color behind its image. The
 * color comes from one of the setSolidColor overloads, and each of them invalidates the view so
 * the next draw uses it.
 */
package com.garvevik.lib.shapeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class CircleImageView extends AppCompatImageView {
    int solidColor;
    Paint circlePaint;

    public CircleImageView(Context context) {
        super(context);
        initViews();
        // Clears the will-not-draw flag so draw runs and the circle is painted.
        setWillNotDraw(false);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        setWillNotDraw(false);
    }


    private void initViews() {
        circlePaint = new Paint();
    }


    @Override
    public void draw(Canvas canvas) {
        circlePaint.setColor(solidColor);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();

        // The diameter is the larger side: 80x120 gives 120 and radius 60. Both layout dimensions
        // are then set to it.
        int diameter = ((h > w ? h : w));
        int radius = diameter / 2;

        this.getLayoutParams().height = diameter;
        this.getLayoutParams().width = diameter;

        // The circle is painted before super.draw, so the image is drawn on top of it.
        canvas.drawCircle(radius, radius, radius, circlePaint);
        super.draw(canvas);
    }

    public void setSolidColor(String solidColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.solidColor = Color.parseColor(solidColor);
        invalidate();
    }

    public void setSolidColor(int solidColor) {
        this.solidColor = solidColor;
        invalidate();
    }


    public void setSolidColor(Context context, int solidColor) {
        // The int here is a color resource id, resolved against the given context.
        this.solidColor = ContextCompat.getColor(context, solidColor);
        invalidate();
    }
}
