/*
 * Image span that draws its drawable vertically centered on the text's glyph area instead of
 * sitting on the baseline. It does this by shifting the canvas before drawing.
 */
package com.garvevik.lib.shapeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, final Bitmap b) {
        super(context, b);
    }

    public CenteredImageSpan(Context context, final int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text,
                     final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The target is the midpoint of y+ascent and y+descent (ascent is negative), minus half
        // the drawable height. For example, y=100, ascent=-40, descent=10 and bounds bottom 30
        // give (110+60)/2-15=70.
        int transY = (y + fm.descent + y +  fm.ascent) / 2 -
                drawable.getBounds().bottom / 2;
        // Save and restore keep the translation from leaking into later drawing on the same
        // canvas.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

}
