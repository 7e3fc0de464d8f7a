package com.garvevik.lib.chart.interfaces.dataprovider;

import com.garvevik.lib.chart.components.YAxis;
import com.garvevik.lib.chart.data.LineData;

/**
 * The chart as seen by a fill formatter: its data and the axis the lines are scaled against.
 */
public interface LineDataProvider {

    LineData getLineData();

    YAxis getAxisLeft();
}
