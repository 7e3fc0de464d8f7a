/*
 * Holds one line's entries and drawing options and serves them to the chart through ILineDataSet.
 * setValues copies the list and calls notifyDataSetChanged, which sorts the entries by x and
 * caches the bounds that LineData and the chart read. Entries added to a list after it was passed
 * in never reach the set. The cached bounds change only on another setValues or
 * notifyDataSetChanged call. Option setters only store their values, except line width and mode,
 * which are clamped or defaulted.
 */
package com.garvevik.lib.chart.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.garvevik.lib.chart.formatter.IFillFormatter;
import com.garvevik.lib.chart.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The entries of one line with its look. Entries are sorted by x; the min/max are kept up to date
 * by notifyDataSetChanged.
 */
public class LineDataSet implements ILineDataSet {

    /** How consecutive points are joined. */
    public enum Mode {
        LINEAR, HORIZONTAL_BEZIER
    }

    private final String label;
    /**
     * This is an owned copy, kept in ascending x order as ILineDataSet promises its readers.
     */
    private List<Entry> values = new ArrayList<>();
    private float xMin, xMax, yMin, yMax;

    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 2.5f;
    private Mode mode = Mode.LINEAR;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private boolean drawFilled = false;
    private IFillFormatter fillFormatter;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> values, String label) {
        this.label = label;
        setValues(values);
    }

    /** Replaces the entries (a copy, sorted by x) and recomputes the ranges. */
    public void setValues(List<Entry> values) {
        // Copying keeps later edits to the caller's list from changing the entries behind the
        // cached bounds. A null list gives an empty set.
        this.values = values != null ? new ArrayList<>(values) : new ArrayList<Entry>();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Collections.sort is stable, so entries with equal x keep their relative order. For
        // example, x values 3, 1, 2 become 1, 2, 3.
        Collections.sort(values, (a, b) -> Float.compare(a.getX(), b.getX()));
        // The sentinels make the first entry replace all four bounds. Every entry is then folded
        // in, so min and max come from separate entries: x 1..3 with y 5, 2, 8 gives yMin 2 and
        // yMax 8.
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Entry e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
        // Without entries the sentinels would remain, so all bounds become 0. LineData skips such
        // a set by its entry count.
        if (values.isEmpty()) xMin = xMax = yMin = yMax = 0f;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        // The index must be within 0..getEntryCount()-1, or ArrayList throws
        // IndexOutOfBoundsException. LineData.getDataSetByIndex returns null for a bad index
        // instead.
        return values.get(index);
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** Width in dp, kept within 0.2..10. */
    public void setLineWidth(float width) {
        // For example, 0 becomes 0.2, 12 becomes 10, and 2.5 stays 2.5.
        lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // Null falls back to LINEAR, so getMode never returns null.
        this.mode = mode != null ? mode : Mode.LINEAR;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    @Override
    public IFillFormatter getFillFormatter() {
        return fillFormatter;
    }

    public void setFillFormatter(IFillFormatter formatter) {
        fillFormatter = formatter;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    /** Drawn over the chart's content area, clipped to the area under the line. */
    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }
}
