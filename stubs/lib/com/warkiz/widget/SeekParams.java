// Stand-in for the unserved library com.github.warkiz:IndicatorSeekBar (v2 API), written from its
// callers in this app (widget/HabitWidgetConfigureActivity). Not the library's code.
package com.warkiz.widget;

/**
 * The state handed to {@link OnSeekChangeListener#onSeeking}: which bar, its progress and whether
 * the user moved it.
 */
public class SeekParams {
    public final IndicatorSeekBar seekBar;
    /** Progress rounded to a whole number, 0..max. */
    public final int progress;
    public final float progressFloat;
    public final boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.progressFloat = progress;
        this.fromUser = fromUser;
    }
}
