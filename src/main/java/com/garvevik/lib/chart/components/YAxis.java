package com.garvevik.lib.chart.components;

/**
 * A vertical axis. It holds the value range the chart scales against: the data range with 10 %
 * room above and below, unless a fixed minimum was set. Its labels are drawn only while enabled.
 */
public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private static final float SPACE = 0.1f;

    private final AxisDependency side;
    private boolean enabled = true;
    private boolean customMinimum = false;
    private float axisMinimum = 0f;
    private float axisMaximum = 1f;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Fixes the bottom of the axis; the top still follows the data. */
    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
        if (axisMaximum <= min) axisMaximum = min + 1f;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the axis range from the data's y range (called by the chart when its data changes). */
    public void calculate(float dataMin, float dataMax) {
        float min = customMinimum ? axisMinimum : dataMin;
        float max = Math.max(dataMax, min);
        if (max - min == 0f) {
            max += 1f;
            if (!customMinimum) min -= 1f;
        }
        float range = max - min;
        if (!customMinimum) min -= range * SPACE;
        max += range * SPACE;
        axisMinimum = min;
        axisMaximum = max;
    }
}
