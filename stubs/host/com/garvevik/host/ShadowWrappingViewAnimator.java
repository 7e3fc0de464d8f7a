package com.garvevik.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Host-side stand-in for runs under Robolectric (registered in robolectric.properties): as on
 * Android, an index past the last child shows child 0, which is how FlipView flips back (unchecks).
 * Robolectric's own ViewAnimator shadow does not wrap.
 */
@Implements(ViewAnimator.class)
public class ShadowWrappingViewAnimator extends ShadowViewAnimator {
    @RealObject
    ViewAnimator real;

    @Implementation
    @Override
    protected void setDisplayedChild(int which) {
        super.setDisplayedChild(which >= real.getChildCount() ? 0 : which);
    }
}
