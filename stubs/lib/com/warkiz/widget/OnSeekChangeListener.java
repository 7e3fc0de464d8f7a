// Stand-in for the unserved library com.github.warkiz:IndicatorSeekBar (v2 API), written from its
// callers in this app (widget/HabitWidgetConfigureActivity). Not the library's code.
package com.warkiz.widget;

/**
 * Callbacks of {@link IndicatorSeekBar}: every progress change, and the start and end of a drag.
 */
public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
