package com.garvevik.lib.chart.data;

import android.graphics.drawable.Drawable;

/**
 * One point of a data set: x is the position along the x axis (here a month index), y the value.
 */
public class Entry {
    private final float x;
    private final float y;
    private Drawable icon;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Optional icon drawn at the point when the data set has icons enabled. */
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
