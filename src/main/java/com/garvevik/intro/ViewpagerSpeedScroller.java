/*
 * Scroller that ignores any requested duration and runs every scroll it starts over a fixed 1000
 * ms; the three constructors pass straight through to Scroller.
 */
package com.garvevik.intro;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewpagerSpeedScroller extends Scroller {

    /**
     * Both startScroll overloads pass this value, so a caller's own duration argument has no
     * effect.
     */
    private final int mDuration = 1000;

    public ViewpagerSpeedScroller(Context context) {
        super(context);
    }

    public ViewpagerSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public ViewpagerSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
