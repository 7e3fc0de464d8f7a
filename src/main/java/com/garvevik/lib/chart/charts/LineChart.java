/*
 * Draws a LineData in one pass per frame: onDraw picks the x label values, computeContent reserves
 * room for labels, legend and padding to fix the content rectangle, then grid, clipped lines,
 * labels, legend and description are painted in that order. Every data-to-pixel step goes through
 * mapX and mapY, which apply the shared zoomX, zoomY, transX and transY that drags and
 * ScaleListener change and clampTranslation keeps in range. All sets are mapped against the left
 * axis; the right axis only adds its own labels and grid lines. Single Paint objects are shared,
 * so each helper sets the text size, colour and alignment it needs before using one.
 */
package com.garvevik.lib.chart.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import com.garvevik.lib.chart.components.Description;
import com.garvevik.lib.chart.components.Legend;
import com.garvevik.lib.chart.components.XAxis;
import com.garvevik.lib.chart.components.YAxis;
import com.garvevik.lib.chart.data.Entry;
import com.garvevik.lib.chart.data.LineData;
import com.garvevik.lib.chart.data.LineDataSet;
import com.garvevik.lib.chart.formatter.IAxisValueFormatter;
import com.garvevik.lib.chart.interfaces.dataprovider.LineDataProvider;
import com.garvevik.lib.chart.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A line chart view. The lines are scaled to the content area (the view minus room for the axis
 * labels, legend and padding) against the left axis' range. With touch enabled, a drag pans a
 * zoomed chart and a pinch zooms it (up to 10x).
 */
public class LineChart extends View implements LineDataProvider {
    /**
     * Upper limit for both zoomX and zoomY in onScale; 1 is the lower limit.
     */
    private static final float MAX_ZOOM = 10f;
    /**
     * Number of y steps aimed for at zoom 1; niceStep rounds the step up, so fewer labels may
     * appear.
     */
    private static final int Y_LABEL_COUNT = 6;

    private final float density;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private LineData data;

    private boolean drawGridBackground = false;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();
    private final RectF content = new RectF();
    /**
     * At most one decimal with grouping, e.g. 1234.56 prints as "1,234.6"; used for y labels,
     * point values and x labels without a formatter.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.#");

    /** Share of the content width revealed by animateX, 0..1. */
    private float phaseX = 1f;
    private ValueAnimator animator;

    /**
     * zoomX and zoomY stay in 1..MAX_ZOOM; transX stays in [w - w*zoomX, 0] and transY in [0,
     * h*zoomY - h] of the content size.
     */
    private float zoomX = 1f, zoomY = 1f, transX = 0f, transY = 0f;
    private float lastTouchX, lastTouchY;
    /**
     * Set when one finger of a pinch lifts, so the next move only re-bases lastTouch instead of
     * panning by the jump to the remaining finger.
     */
    private boolean resetTouch;
    private final ScaleGestureDetector scaleDetector;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Math.max(1f, density * 0.75f));
        gridPaint.setColor(Color.rgb(220, 220, 220));
        textPaint.setTextSize(dp(10));
        valuePaint.setTextSize(dp(9));
        valuePaint.setColor(Color.DKGRAY);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        // ScaleListener is an inner class and writes this chart's zoom and translation directly.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // ---- setup -------------------------------------------------------------------------------

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Fills the content area light grey behind the lines. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Dragging pans the chart while it is zoomed in. */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** Pinching zooms the chart; turning it off also resets the zoom. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
        if (!enabled) {
            zoomX = zoomY = 1f;
            transX = transY = 0f;
            invalidate();
        }
    }

    /** true: a pinch zooms both axes alike; false: each axis follows the pinch's own direction. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public LineData getData() {
        return data;
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        // The zoom and pan are reset so a new data set starts fully in view.
        zoomX = zoomY = 1f;
        transX = transY = 0f;
        notifyDataSetChanged();
    }

    /** Re-reads the data's ranges into the axes and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            // Both axes are given the same overall y minimum and maximum of the data; with null
            // data only a redraw happens and onDraw returns early.
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        invalidate();
    }

    /** Reveals the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        if (animator != null) animator.cancel();
        // Starting at 0 makes the next frame clip away every line.
        phaseX = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // A negative duration is clamped to 0.
        animator.setDuration(Math.max(0, durationMillis));
        animator.addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resets to a full reveal so a view reattached after a cancelled animation draws whole
        // lines.
        phaseX = 1f;
    }

    // ---- drawing -----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data sets nothing is drawn at all, not even axes or legend.
        if (data == null || data.getDataSetCount() == 0) return;

        // Computed once and shared by computeContent for sizing, the vertical grid lines and
        // drawXLabels.
        List<Float> xLabels = xAxis.isEnabled() ? xLabelValues() : new ArrayList<>();
        computeContent(xLabels);
        // A view too small to hold the labels and legend draws nothing further.
        if (content.width() <= 0 || content.height() <= 0) return;

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, fillPaint);
        }
        drawYAxis(canvas, axisLeft);
        drawYAxis(canvas, axisRight);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xLabels) {
                float x = mapX(v);
                // Half a pixel of tolerance keeps a line lying exactly on the edge despite float
                // rounding.
                if (x >= content.left - 0.5f && x <= content.right + 0.5f)
                    canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
        }

        float margin = dp(5);
        canvas.save();
        // The clip shows only the phaseX share of the content width, with 5 dp extra on each side
        // so circles and thick strokes at the edges are not cut; at phaseX 0.5 only the left half
        // of the lines shows.
        canvas.clipRect(content.left - margin, content.top - margin,
                content.left + content.width() * phaseX + margin, content.bottom + margin);
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) drawDataSet(canvas, set);
        }
        canvas.restore();

        // Labels and legend are drawn after restore, so the reveal clip never hides them.
        if (xAxis.isEnabled()) drawXLabels(canvas, xLabels);
        if (legend.isEnabled()) drawLegend(canvas);
        if (description.isEnabled() && !description.getText().isEmpty()) {
            textPaint.setTextSize(dp(8));
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(6),
                    getHeight() - getPaddingBottom() - dp(6), textPaint);
        }
    }

    /** Content area: the view minus padding, legend, x labels (rotated extent) and y labels. */
    private void computeContent(List<Float> xLabels) {
        // Each side keeps a 4 dp inset from the padding before any labels are subtracted.
        float left = getPaddingLeft() + dp(4);
        float top = getPaddingTop() + dp(4);
        float right = getWidth() - getPaddingRight() - dp(4);
        float bottom = getHeight() - getPaddingBottom() - dp(4);

        if (legend.isEnabled()) {
            textPaint.setTextSize(dp(11));
            // The legend takes one text line plus 4 dp at the bottom.
            bottom -= textPaint.getFontSpacing() + dp(4);
        }
        if (xAxis.isEnabled() && !xLabels.isEmpty()) {
            textPaint.setTextSize(dp(10));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float h = fm.descent - fm.ascent;
            double rad = Math.toRadians(xAxis.getLabelRotationAngle());
            float sin = (float) Math.abs(Math.sin(rad)), cos = (float) Math.abs(Math.cos(rad));
            float maxW = 0f, maxH = 0f;
            IAxisValueFormatter f = xAxis.getValueFormatter();
            for (float v : xLabels) {
                float w = textPaint.measureText(format(f, v));
                // Size of each label's rotated box: at 45 degrees a 40 px wide, 14 px high label
                // needs about 38 px both across and down.
                maxW = Math.max(maxW, w * cos + h * sin);
                maxH = Math.max(maxH, w * sin + h * cos);
            }
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= maxH + dp(4);
            else top += maxH + dp(4);
            // Half the widest label is kept free on each side, so labels centred on the first and
            // last values fit in the view.
            left = Math.max(left, getPaddingLeft() + maxW / 2f + dp(4));
            right = Math.min(right, getWidth() - getPaddingRight() - maxW / 2f - dp(4));
        }
        // maxYLabelWidth measures with textPaint, so the 10 dp size must be set first.
        textPaint.setTextSize(dp(10));
        if (axisLeft.isEnabled()) left += maxYLabelWidth(axisLeft) + dp(6);
        if (axisRight.isEnabled()) right -= maxYLabelWidth(axisRight) + dp(6);
        content.set(left, top, right, bottom);
        // Called on every layout pass because a new content size changes the allowed pan range.
        clampTranslation();
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int n = set.getEntryCount();
        linePath.reset();
        Entry first = set.getEntryForIndex(0);
        // Every set is mapped against the left axis, whatever axis it names.
        float prevX = mapX(first.getX()), prevY = mapY(axisLeft, first.getY());
        linePath.moveTo(prevX, prevY);
        for (int i = 1; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = mapX(e.getX()), y = mapY(axisLeft, e.getY());
            if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                // Both control points sit halfway across, at the heights of the two ends, so the
                // curve leaves and enters every point horizontally.
                float mid = (prevX + x) / 2f;
                // Example: from (0, 100) to (40, 60) the control points are (20, 100) and (20,
                // 60).
                linePath.cubicTo(mid, prevY, mid, y, x, y);
            } else {
                linePath.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }

        // A fill needs at least two points to enclose an area.
        if (set.isDrawFilledEnabled() && n > 1) {
            // The fill reaches down (or up) to the formatter's value, or otherwise to the left
            // axis minimum.
            float fillValue = set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this) : axisLeft.getAxisMinimum();
            float fillY = mapY(axisLeft, fillValue);
            fillPath.set(linePath);
            // The path runs along the line, drops to the fill baseline under the last point, goes
            // back under the first point and closes.
            fillPath.lineTo(prevX, fillY);
            fillPath.lineTo(mapX(first.getX()), fillY);
            fillPath.close();
            Drawable drawable = set.getFillDrawable();
            // The drawable is stretched over the whole content area and clipped to the fill shape,
            // so only the region under the line shows it.
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fillPath);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                fillPaint.setColor(set.getColor());
                // 85 of 255 is about one third opacity; it replaces whatever alpha the set colour
                // had.
                fillPaint.setAlpha(85);
                canvas.drawPath(fillPath, fillPaint);
            }
        }

        linePaint.setColor(set.getColor());
        // The line width is given in dp and scaled here.
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(linePath, linePaint);

        if (set.isDrawCirclesEnabled() || set.isDrawValuesEnabled() || set.isDrawIconsEnabled()) {
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mapX(e.getX()), y = mapY(axisLeft, e.getY());
                // Points more than 1 px beyond the left or right edge are skipped; the vertical
                // range is not checked.
                if (x < content.left - 1 || x > content.right + 1) continue;
                if (set.isDrawCirclesEnabled()) {
                    fillPaint.setColor(set.getColor());
                    canvas.drawCircle(x, y, dp(4), fillPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        fillPaint.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, dp(2), fillPaint);
                    }
                }
                if (set.isDrawValuesEnabled())
                    canvas.drawText(numberFormat.format(e.getY()), x, y - dp(6), valuePaint);
                Drawable icon = e.getIcon();
                if (set.isDrawIconsEnabled() && icon != null) {
                    int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
                    // The icon keeps its intrinsic size and is centred on the point.
                    icon.setBounds((int) (x - w / 2f), (int) (y - h / 2f), (int) (x + w / 2f), (int) (y + h / 2f));
                    icon.draw(canvas);
                }
            }
        }
    }

    private void drawXLabels(Canvas canvas, List<Float> xLabels) {
        textPaint.setTextSize(dp(10));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float h = fm.descent - fm.ascent;
        float angle = xAxis.getLabelRotationAngle();
        double rad = Math.toRadians(angle);
        float sin = (float) Math.abs(Math.sin(rad)), cos = (float) Math.abs(Math.cos(rad));
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float edge = bottom ? content.bottom + dp(4) : content.top - dp(4);
        IAxisValueFormatter f = xAxis.getValueFormatter();

        for (float v : xLabels) {
            float x = mapX(v);
            if (x < content.left - 0.5f || x > content.right + 0.5f) continue;
            String text = format(f, v);
            // The label's rotated box touches the axis line and is centred on the value.
            float boxH = textPaint.measureText(text) * sin + h * cos;
            float cy = bottom ? edge + boxH / 2f : edge - boxH / 2f;
            canvas.save();
            canvas.translate(x, cy);
            if (angle != 0f) canvas.rotate(angle);
            // A baseline of -(ascent + descent) / 2 centres the text on the origin, so the
            // rotation turns the label about its own centre.
            canvas.drawText(text, 0, -(fm.ascent + fm.descent) / 2f, textPaint);
            canvas.restore();
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        textPaint.setTextSize(dp(10));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Labels sit 6 dp outside the content, right-aligned against the left axis and
        // left-aligned beside the right axis.
        float x = left ? content.left - dp(6) : content.right + dp(6);
        for (float v : yLabelValues(axis)) {
            float y = mapY(axis, v);
            // Only values inside the content area get a grid line and a label; the same check
            // drops labels of panned-away ranges.
            if (y < content.top - 0.5f || y > content.bottom + 0.5f) continue;
            canvas.drawLine(content.left, y, content.right, y, gridPaint);
            canvas.drawText(numberFormat.format(v), x, y - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        textPaint.setTextSize(dp(11));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline is chosen so the descent ends 4 dp above the bottom padding, inside the
        // strip computeContent reserved.
        float baseline = getHeight() - getPaddingBottom() - dp(4) - fm.descent;
        float centerY = baseline + (fm.ascent + fm.descent) / 2f;
        float x = content.left;
        float form = dp(8);
        // One colour square and label per data set, placed left to right from content.left on a
        // single line without wrapping.
        for (ILineDataSet set : data.getDataSets()) {
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, fillPaint);
            x += form + dp(4);
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + dp(12);
        }
    }

    // ---- scaling -----------------------------------------------------------------------------

    /** Data x bounds; a single x value gets half a unit each side. */
    private float xLow() {
        // Example: if every x is 3 the range becomes 2.5..3.5, so mapX never divides by zero and
        // the point is centred.
        return data.getXMax() > data.getXMin() ? data.getXMin() : data.getXMin() - 0.5f;
    }

    private float xHigh() {
        return data.getXMax() > data.getXMin() ? data.getXMax() : data.getXMax() + 0.5f;
    }

    private float mapX(float x) {
        // Example: xLow 0, xHigh 10, content left 50 and width 200, zoomX 2, transX -100: x = 5
        // maps to 50 - 100 + 0.5*200*2 = 150.
        return content.left + transX + (x - xLow()) / (xHigh() - xLow()) * content.width() * zoomX;
    }

    private float mapY(YAxis axis, float y) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        // A flat or inverted axis range is treated as 1 to avoid dividing by zero.
        if (range <= 0f) range = 1f;
        return content.bottom + transY - (y - axis.getAxisMinimum()) / range * content.height() * zoomY;
    }

    /** Label values: multiples of a round step (at least 1) near visible range / label count. */
    private List<Float> xLabelValues() {
        float lo = xLow(), hi = xHigh();
        // Example: range 0..30 at zoom 1 with 6 labels gives raw 5 and step 5; at zoom 10 raw 0.5
        // gives 0.5, raised to 1 so x labels step by whole units.
        float step = Math.max(1f, niceStep((hi - lo) / zoomX / xAxis.getLabelCount()));
        List<Float> values = new ArrayList<>();
        // Starts at the first multiple of step at or above lo; the tiny allowance keeps hi itself
        // despite rounding. Values cover the whole data range, and callers drop those outside the
        // view.
        for (double v = Math.ceil(lo / step) * step; v <= hi + step * 0.001; v += step)
            values.add((float) v);
        return values;
    }

    private List<Float> yLabelValues(YAxis axis) {
        float lo = axis.getAxisMinimum(), hi = axis.getAxisMaximum();
        // Unlike x there is no minimum step, so fractional y labels can appear; a zero step (flat
        // or invalid range) yields no labels.
        float step = niceStep((hi - lo) / zoomY / Y_LABEL_COUNT);
        List<Float> values = new ArrayList<>();
        if (step <= 0f) return values;
        // "+ 0f" turns -0 into 0, so the label does not read "-0".
        for (double v = Math.ceil(lo / step) * step; v <= hi + step * 0.001; v += step)
            values.add((float) v + 0f);
        return values;
    }

    private float maxYLabelWidth(YAxis axis) {
        float max = 0f;
        for (float v : yLabelValues(axis)) max = Math.max(max, textPaint.measureText(numberFormat.format(v)));
        return max;
    }

    /** The smallest of 1, 2, 5 times a power of ten that is not below raw. */
    private static float niceStep(float raw) {
        if (raw <= 0f || Float.isNaN(raw) || Float.isInfinite(raw)) return 0f;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double nice = n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }

    private String format(IAxisValueFormatter formatter, float value) {
        // A null formatter falls back to numberFormat, and a null result becomes an empty label.
        String s = formatter != null ? formatter.getFormattedValue(value) : numberFormat.format(value);
        return s != null ? s : "";
    }

    private float dp(float value) {
        return value * density;
    }

    // ---- touch -------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch off, no data, or both gestures off, touches get the plain View handling.
        if (!touchEnabled || data == null || (!dragEnabled && !scaleEnabled)) return super.onTouchEvent(event);
        // The scale detector is fed every event first, so it sees downs, moves and ups before the
        // pan logic runs.
        if (scaleEnabled) scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                resetTouch = false;
                // Stops a scrolling parent from taking over the gesture while it is on the chart.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                resetTouch = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (resetTouch) {
                    resetTouch = false;
                } else if (dragEnabled && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    transX += event.getX() - lastTouchX;
                    transY += event.getY() - lastTouchY;
                    clampTranslation();
                    invalidate();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the gesture ends or is cancelled.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Keeps the zoomed data covering the content area. */
    private void clampTranslation() {
        float w = content.width(), h = content.height();
        // Example: width 200 at zoomX 2 allows transX from -200 (right end in view) to 0 (left end
        // in view).
        transX = Math.min(0f, Math.max(w - w * zoomX, transX));
        transY = Math.max(0f, Math.min(h * zoomY - h, transY));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float fx, fy;
            if (pinchZoom) {
                // Both axes take the detector's overall scale factor.
                fx = fy = detector.getScaleFactor();
            } else {
                // Each axis follows its own finger spread; spans of 8 dp or less count as no
                // change, since tiny spans give wild ratios.
                fx = ratio(detector.getCurrentSpanX(), detector.getPreviousSpanX());
                fy = ratio(detector.getCurrentSpanY(), detector.getPreviousSpanY());
            }
            float newZoomX = Math.max(1f, Math.min(MAX_ZOOM, zoomX * fx));
            float newZoomY = Math.max(1f, Math.min(MAX_ZOOM, zoomY * fy));
            // After clamping, the factors are recomputed so the translation below matches the zoom
            // actually applied.
            fx = newZoomX / zoomX;
            fy = newZoomY / zoomY;
            // Zoom about the focus point: the data under the fingers stays under them.
            float focusX = detector.getFocusX(), focusY = detector.getFocusY();
            // Keeps the data under the focus still: with left 0, transX 0, focusX 100 and fx 2,
            // transX becomes -100, and the point once at 100 maps to -100 + 200 = 100.
            transX = (focusX - content.left) - (focusX - content.left - transX) * fx;
            // The same rule mirrored, since mapY measures upwards from content.bottom.
            transY = (focusY - content.bottom) + (content.bottom + transY - focusY) * fy;
            zoomX = newZoomX;
            zoomY = newZoomY;
            clampTranslation();
            invalidate();
            return true;
        }

        private float ratio(float current, float previous) {
            return previous > dp(8) && current > dp(8) ? current / previous : 1f;
        }
    }
}
