package com.garvevik.lib.chart.components;

import android.graphics.Color;

import com.garvevik.lib.chart.formatter.IAxisValueFormatter;

/**
 * Settings of the horizontal axis: where its labels go, how many, their angle, colour and text.
 */
public class XAxis {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private boolean enabled = true;
    private int labelCount = 6;
    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle = 0f;
    private boolean drawGridLines = true;
    private int textColor = Color.BLACK;
    private IAxisValueFormatter valueFormatter;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** The wanted number of labels, kept within 2..25; the chart picks a round step near it. */
    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    /** Degrees, clockwise; -45 tilts the labels up to the right. */
    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** The formatter for the labels; null gives plain numbers. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
