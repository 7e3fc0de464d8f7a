package com.garvevik.lib.chart.components;

/**
 * The row of colour keys with data set labels below the chart; drawn only while enabled.
 */
public class Legend {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
