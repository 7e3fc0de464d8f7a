package com.garvevik.lib.chart.formatter;

import com.garvevik.lib.chart.interfaces.dataprovider.LineDataProvider;
import com.garvevik.lib.chart.interfaces.datasets.ILineDataSet;

/**
 * Gives the y value down to which the area under a filled line is drawn.
 */
public interface IFillFormatter {

    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
