/*
 * Copies the given list of data sets and combines the cached x and y bounds of every non-empty set
 * into one range, which the getters return. When a set's entries change, that set must recompute
 * its own bounds before notifyDataChanged runs here, or the combined range goes stale.
 */
package com.garvevik.lib.chart.data;

import com.garvevik.lib.chart.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * All lines of a chart and their combined x and y ranges.
 */
public class LineData {
    private final List<ILineDataSet> dataSets;
    private float xMin, xMax, yMin, yMax;

    public LineData(List<ILineDataSet> dataSets) {
        // A null list gives an empty chart instead of failing.
        this.dataSets = dataSets != null ? new ArrayList<>(dataSets) : new ArrayList<ILineDataSet>();
        notifyDataChanged();
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Recomputes the ranges after entries of a data set changed. */
    public void notifyDataChanged() {
        // The sentinels let the first non-empty set replace all four bounds.
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        boolean any = false;
        for (ILineDataSet set : dataSets) {
            // An empty set reports 0 for every bound, so it is skipped instead of pulling the
            // range toward zero.
            if (set.getEntryCount() == 0) continue;
            any = true;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
        // With no entries anywhere, the sentinels would remain as plus and minus Float.MAX_VALUE,
        // so every bound becomes 0.
        if (!any) xMin = xMax = yMin = yMax = 0f;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
