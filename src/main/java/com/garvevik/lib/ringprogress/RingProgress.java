package com.garvevik.lib.ringprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Concentric progress rings, the first one outermost. Each arc starts at twelve o'clock, runs
 * clockwise and is shaded from the ring's start colour to its end colour. setData and updateData
 * animate the arcs from startF times their value up to the value, after the delay; the first
 * ring's animated value is written into the percent view as "37.50%".
 */
public class RingProgress extends View {
    private final List<Ring> rings = new ArrayList<>();
    // Values currently drawn, one per ring.
    private float[] shown = new float[0];

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Matrix matrix = new Matrix();
    private final int defaultSize;

    private int delayMillis = 0;
    private float startF = 0f;
    private TextView percentView;
    private ValueAnimator animator;

    public RingProgress(Context context) {
        this(context, null);
    }

    public RingProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        defaultSize = Math.round(120 * getResources().getDisplayMetrics().density);
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = Math.max(delayMillis, 0);
    }

    public void setPercentView(TextView percentView) {
        this.percentView = percentView;
    }

    /**
     * Fraction of each ring's value that the next animation starts from: 0 grows the arc from
     * empty, 0.8 grows it from 80% of the new value.
     */
    public void setStartF(float startF) {
        this.startF = startF;
    }

    public void setData(List<Ring> data, int durationMillis) {
        rings.clear();
        if (data != null) rings.addAll(data);
        shown = new float[rings.size()];
        animateRings(durationMillis);
    }

    public float getProgress(int index) {
        return rings.get(index).getProgress();
    }

    public void setProgress(int index, float progress) {
        rings.get(index).setProgress(progress);
    }

    public void updateData(int durationMillis) {
        if (shown.length != rings.size()) shown = new float[rings.size()];
        animateRings(durationMillis);
    }

    private void animateRings(int durationMillis) {
        if (animator != null) animator.cancel();
        final int count = rings.size();
        final float[] from = new float[count];
        final float[] to = new float[count];
        for (int i = 0; i < count; i++) {
            to[i] = rings.get(i).getProgress();
            float start = startF * to[i];
            // An old value of 0 gives startF 0; a new value of 0 gives an infinite ratio, which
            // starts from what is drawn now.
            from[i] = Float.isNaN(start) || Float.isInfinite(start) ? shown[i] : Ring.clamp(start);
            shown[i] = from[i];
        }
        if (durationMillis <= 0 && delayMillis == 0) {
            System.arraycopy(to, 0, shown, 0, count);
            showPercent();
            invalidate();
            return;
        }
        showPercent();
        invalidate();

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setStartDelay(delayMillis);
        animator.setDuration(Math.max(durationMillis, 0));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            for (int i = 0; i < count && i < shown.length; i++) {
                shown[i] = from[i] + (to[i] - from[i]) * t;
            }
            showPercent();
            invalidate();
        });
        animator.start();
    }

    private void showPercent() {
        if (percentView == null || shown.length == 0) return;
        percentView.setText(String.format(Locale.US, "%.2f", shown[0]) + "%");
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached ring (e.g. a recycled row) jumps to its final values.
        if (animator != null) animator.end();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = rings.size();
        if (count == 0) return;
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(availW, availH);
        if (size <= 0) return;
        float cx = getPaddingLeft() + availW / 2f;
        float cy = getPaddingTop() + availH / 2f;

        // Each ring is a tenth of the diameter wide (narrower when there are many), with a third
        // of that as the gap between rings.
        float stroke = Math.min(size * 0.1f, size / 2f / (count * 1.34f));
        float gap = stroke / 3f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(stroke * 0.6f);

        for (int i = 0; i < count; i++) {
            Ring ring = rings.get(i);
            float radius = size / 2f - stroke / 2f - i * (stroke + gap);
            if (radius <= 0) break;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

            trackPaint.setColor(ring.bgColor);
            canvas.drawCircle(cx, cy, radius, trackPaint);

            float value = i < shown.length ? shown[i] : ring.getProgress();
            float sweep = 360f * value / 100f;
            if (sweep <= 0f) continue;

            // The gradient is turned back by the round cap's angle so the start cap keeps the
            // start colour instead of wrapping round to the end colour.
            float capDeg = (float) Math.toDegrees(stroke / 2f / radius);
            float endPos = Math.min((sweep + capDeg) / 360f, 1f);
            SweepGradient shader = new SweepGradient(cx, cy,
                    new int[] {ring.startColor, ring.endColor, ring.endColor},
                    new float[] {0f, endPos, 1f});
            matrix.setRotate(-90f - capDeg, cx, cy);
            shader.setLocalMatrix(matrix);
            arcPaint.setShader(shader);
            canvas.drawArc(oval, -90f, sweep, false, arcPaint);
            arcPaint.setShader(null);

            drawLabel(canvas, ring.startText, cx, cy, radius, -90f + capDeg * 2f);
            drawLabel(canvas, ring.endText, cx, cy, radius, -90f + sweep - capDeg * 2f);
        }
    }

    private void drawLabel(Canvas canvas, String text, float cx, float cy, float radius, float angleDeg) {
        if (text.isEmpty()) return;
        double a = Math.toRadians(angleDeg);
        float x = cx + (float) (radius * Math.cos(a));
        float y = cy + (float) (radius * Math.sin(a)) - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, x, y, textPaint);
    }
}
