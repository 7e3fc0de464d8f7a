package com.garvevik.lib.chart.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.garvevik.lib.chart.data.Entry;
import com.garvevik.lib.chart.data.LineDataSet;
import com.garvevik.lib.chart.formatter.IFillFormatter;

/**
 * What the line chart reads from a data set to draw it. Entries are kept in ascending x order.
 */
public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    /** Line width in dp. */
    float getLineWidth();

    LineDataSet.Mode getMode();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();

    boolean isDrawValuesEnabled();

    boolean isDrawIconsEnabled();

    boolean isDrawFilledEnabled();

    IFillFormatter getFillFormatter();

    Drawable getFillDrawable();
}
