/*
 * Turns one float, position, into the whole look of a two-state toggle: moveThumb animates it
 * toward 0 or 1, and onDraw reads it both to place the thumb and to blend the track colour. Taps
 * reach setChecked through performClick, the same path code uses, so the state flips, the thumb
 * starts moving and only then is the listener told. When the view is detached or not yet laid out,
 * the thumb jumps straight to its end instead of animating. In right-to-left layouts the drawing
 * is mirrored, so a checked thumb sits at the left edge.
 */
package com.garvevik.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garvevik.habitx.R;

/**
 * A small on/off switch: a rounded track with a round thumb that slides to the end when checked.
 * setChecked fires the listener at once whenever the state changes, whether from a tap or from
 * code. With setDisableTouch(true) the switch ignores touches so that its row can toggle it.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private static final int ANIM_DURATION = 200;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    /**
     * Pixel sizes from the density: a 44x26 dp default size and a 2.5 dp gap between thumb and
     * track edge; at density 2 that is 88x52 px and 5 px.
     */
    private final int defaultWidth, defaultHeight, thumbInset;
    private final int uncheckedColor, checkedColor, checkedOffColor;

    private boolean checked = false;
    private boolean disableTouch = false;
    /**
     * Picks checkedColor (true) or checkedOffColor (false) as the track colour onDraw blends
     * towards.
     */
    private boolean checkedSwitchColor = true;
    // 0 = thumb at the start (unchecked), 1 = thumb at the end (checked)
    private float position = 0f;
    /**
     * Kept so the next state change, or a detach, can cancel an animation still running.
     */
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        defaultWidth = Math.round(44 * density);
        defaultHeight = Math.round(26 * density);
        thumbInset = Math.round(2.5f * density);
        uncheckedColor = ContextCompat.getColor(context, R.color.lib_switch_unchecked);
        checkedColor = ContextCompat.getColor(context, R.color.lib_switch_checked);
        checkedOffColor = ContextCompat.getColor(context, R.color.lib_switch_checked_off);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.lib_switch_thumb));
        thumbPaint.setShadowLayer(density, 0, density * 0.5f, 0x33000000);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // A repeated value returns here, so the listener never fires and no animation restarts for
        // a call that changes nothing.
        if (this.checked == checked) return;
        this.checked = checked;
        moveThumb();
        // Runs after the field is updated, so a listener calling isChecked already sees the new
        // state.
        if (listener != null) listener.onCheckedChanged(this, checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
        // Clearing clickable and focusable as well keeps the view from acting as its own tap
        // target or focus stop while its row does the toggling.
        setClickable(!disableTouch);
        setFocusable(!disableTouch);
    }

    /**
     * false paints the checked track in a muted grey instead of the accent colour, for a switch
     * whose setting currently has no effect.
     */
    public void setCheckedSwitchColor(boolean useCheckedColor) {
        checkedSwitchColor = useCheckedColor;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so it goes on to the parent.
        if (disableTouch) return false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The toggle comes before super.performClick, so any OnClickListener already sees the new
        // state; with touch disabled only the super call runs.
        if (!disableTouch) setChecked(!checked);
        return super.performClick();
    }

    private void moveThumb() {
        float target = checked ? 1f : 0f;
        if (animator != null) animator.cancel();
        // With no window or no width yet there is nothing to animate, so the thumb jumps to its
        // end.
        if (!isAttachedToWindow() || getWidth() == 0) {
            position = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(position, target);
        // The duration is scaled by the distance left: reversing from position 0.5 takes 100 ms
        // instead of 200.
        animator.setDuration((long) (ANIM_DURATION * Math.abs(target - position)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            position = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        // Cancelling can leave position mid-way, so it is snapped to match checked and a
        // reattached view draws the finished state.
        position = checked ? 1f : 0f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default size plus padding is the wish; resolveSize then honours an exact or at-most size
        // from the parent.
        int w = resolveSize(defaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        // The track keeps the 44:26 shape and is centred in the available space.
        float trackH = Math.min(availH, availW * defaultHeight / defaultWidth);
        // Example: available 100x40 px with defaults 88x52 gives trackH = min(40, 59.1) = 40 and
        // trackW = 67.7, so left = paddingLeft + 16.2.
        float trackW = trackH * defaultWidth / defaultHeight;
        float left = getPaddingLeft() + (availW - trackW) / 2f;
        float top = getPaddingTop() + (availH - trackH) / 2f;
        trackRect.set(left, top, left + trackW, top + trackH);

        int onColor = checkedSwitchColor ? checkedColor : checkedOffColor;
        // Halfway through the animation (position 0.5) the track is the mid colour between
        // unchecked and the on colour.
        trackPaint.setColor(blend(uncheckedColor, onColor, position));
        float radius = trackH / 2f;
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

        // The thumb centre runs between points one radius in from each end, so the circle stays
        // inside the rounded ends.
        float thumbR = radius - thumbInset;
        float startX = left + radius;
        float endX = left + trackW - radius;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In RTL position 1 maps to the start point, mirroring the travel.
        float p = rtl ? 1f - position : position;
        canvas.drawCircle(startX + (endX - startX) * p, top + radius, thumbR, thumbPaint);
    }

    /**
     * Each of the four 8-bit channels is interpolated on its own and rounded; a channel going from
     * 0 to 200 at f = 0.25 becomes 50.
     */
    private static int blend(int from, int to, float f) {
        int a = Math.round(((from >>> 24) & 0xff) + (((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * f);
        int r = Math.round(((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * f);
        int g = Math.round(((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * f);
        int b = Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting the Switch class and a checkable node lets accessibility services announce it
        // as a switch with its on or off state.
        info.setClassName(Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(checked);
    }
}
