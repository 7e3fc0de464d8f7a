package com.garvevik.lib.chart.formatter;

/**
 * Labels x indices with a fixed list: index i shows labels[i]; values outside the list show nothing.
 */
public class DayAxisValueFormatter implements IAxisValueFormatter {
    private final String[] labels;

    public DayAxisValueFormatter(String[] labels) {
        this.labels = labels != null ? labels.clone() : new String[0];
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= labels.length || Math.abs(value - index) > 0.01f) return "";
        return labels[index];
    }
}
