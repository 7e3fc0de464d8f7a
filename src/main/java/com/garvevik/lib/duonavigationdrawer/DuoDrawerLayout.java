/*
 * Keeps one number, slideOffset from 0 (closed) to 1 (open), and derives everything from it.
 * settleTo animates it, and the touch handlers set it directly while dragging. Both go through
 * setSlideOffset, which clamps the value, reapplies the child transforms and fires the activity
 * and listener callbacks. applyTransforms scales and shifts both children from the offset and the
 * current width, and onLayout reapplies them so they stay right after a resize. Child lookup
 * happens on inflation or lazily on first use.
 */
package com.garvevik.lib.duonavigationdrawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garvevik.calendar.CalendarActivity;

/**
 * A drawer whose menu lies behind the content. Opening slides the content card towards the end
 * edge and shrinks it, while the menu fades in and settles from a slight zoom.
 *
 * Children: the one tagged "menu" is the menu and the one tagged "content" is the content; without
 * tags the first child is the menu and the second the content. Both normally fill the layout.
 *
 * The drawer sits on the start edge. It opens from the toggle calls or by dragging from within
 * 20dp of the start edge; while it is open or moving, a tap on the content card closes it and a
 * drag moves it. The activity set with setActivity is told the card's corner radius and every
 * slide step, and when the drawer has fully opened.
 */
public class DuoDrawerLayout extends FrameLayout {
    private static final String TAG_MENU = "menu";
    private static final String TAG_CONTENT = "content";

    /**
     * This is the content card's scale at full open. At offset o the card's scale is 1 - 0.3*o,
     * for example 0.85 at half open.
     */
    private static final float CONTENT_SCALE_OPEN = 0.7f;
    /**
     * This fraction of the layout width is how far the card moves at full open, and also the drag
     * distance that spans offset 0 to 1. On a 1000 px layout the card moves 700 px, and a 350 px
     * drag changes the offset by 0.5.
     */
    private static final float MARGIN_FACTOR = 0.7f;
    /**
     * The menu shrinks linearly from this scale when closed to 1 when open, for example 1.05 at
     * half open.
     */
    private static final float MENU_SCALE_CLOSED = 1.1f;
    /**
     * A full 0 to 1 settle takes this many milliseconds, and shorter moves take proportionally
     * less.
     */
    private static final int MAX_SETTLE_DURATION = 300;

    private View menuView;
    private View contentView;
    private CalendarActivity activity;
    private DrawerLayout.DrawerListener drawerListener;

    /**
     * The offset is always clamped to 0..1 by setSlideOffset.
     */
    private float slideOffset = 0f;
    /**
     * This flag flips only at the ends, true on reaching 1 and false on reaching 0, so a drawer
     * partway closed still counts as open.
     */
    private boolean opened = false;
    /**
     * Holds one of DrawerLayout's STATE_* values and is reported to the listener only when it
     * changes.
     */
    private int drawerState = DrawerLayout.STATE_IDLE;
    private ValueAnimator settleAnimator;

    private final float cardRadius;
    private final int edgeSize;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * These anchor a gesture. During a drag, offset = downOffset + (finger travel since downX) /
     * (0.7 * width), and beginDrag resets both anchors.
     */
    private float downX, downY, downOffset;
    /**
     * touchCandidate means the gesture may still become a drawer gesture, and dragging means it is
     * moving the drawer.
     */
    private boolean touchCandidate, dragging;

    public DuoDrawerLayout(Context context) {
        this(context, null);
    }

    public DuoDrawerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The corner radius is 20dp at full open, converted to pixels.
        cardRadius = 20 * density;
        edgeSize = Math.round(20 * density);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // The fling threshold is at least 400dp per second, so a slow release settles by position
        // instead of direction.
        minFlingVelocity = Math.max(vc.getScaledMinimumFlingVelocity(), Math.round(400 * density));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
    }

    private void findChildren() {
        View menu = findViewWithTag(TAG_MENU);
        View content = findViewWithTag(TAG_CONTENT);
        // findViewWithTag also searches deeper descendants, so a tagged view that is not a direct
        // child is ignored and the child position is used instead.
        if (menu == null || menu.getParent() != this) menu = getChildCount() > 0 ? getChildAt(0) : null;
        if (content == null || content.getParent() != this) content = getChildCount() > 1 ? getChildAt(1) : null;
        menuView = menu;
        contentView = content;
        // The menu stays drawn behind the content whatever the child order is.
        if (contentView != null && indexOfChild(contentView) < indexOfChild(menuView)) {
            contentView.bringToFront();
        }
    }

    public void setActivity(CalendarActivity activity) {
        this.activity = activity;
    }

    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerListener = listener;
    }

    public View getMenuView() {
        // Lazy lookup covers a layout built in code, where onFinishInflate does not run before the
        // first use.
        if (menuView == null) findChildren();
        return menuView;
    }

    View getContentView() {
        if (contentView == null) findChildren();
        return contentView;
    }

    /** True while any part of the menu shows, including while the drawer moves. */
    public boolean isDrawerVisible() {
        // Being based on the offset, this turns true on the first step of opening, earlier than
        // isDrawerOpen.
        return slideOffset > 0f;
    }

    public boolean isDrawerVisible(int gravity) {
        return isStartGravity(gravity) && isDrawerVisible();
    }

    /** True from the moment the drawer is fully open until it is fully closed again. */
    public boolean isDrawerOpen() {
        return opened;
    }

    public void openDrawer(int gravity) {
        checkGravity(gravity);
        settleTo(1f);
    }

    public void closeDrawer(int gravity) {
        checkGravity(gravity);
        closeDrawer();
    }

    public void closeDrawer() {
        settleTo(0f);
    }

    private boolean isStartGravity(int gravity) {
        // START and END are resolved against the layout direction, then compared with the physical
        // start side. In LTR both Gravity.START and Gravity.LEFT match.
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int start = isRtl() ? Gravity.RIGHT : Gravity.LEFT;
        return absolute == start;
    }

    private void checkGravity(int gravity) {
        if (!isStartGravity(gravity)) {
            // Only the start edge has a drawer, so any other gravity throws.
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    // --- moving ---

    private void settleTo(float target) {
        // Cancelling first means only one animator drives the offset. The cancelled one's end
        // listener skips its final jump.
        if (settleAnimator != null) settleAnimator.cancel();
        // When already at the target, nothing animates and no slide callbacks fire; only the idle
        // state is reported.
        if (slideOffset == target) {
            setDrawerState(DrawerLayout.STATE_IDLE);
            return;
        }
        // A zero width means the layout has not been measured yet, so the offset jumps straight to
        // the target.
        if (getWidth() == 0) {
            // Not laid out yet: jump, the transforms are applied in onLayout.
            setSlideOffset(target);
            setDrawerState(DrawerLayout.STATE_IDLE);
            return;
        }
        setDrawerState(DrawerLayout.STATE_SETTLING);
        final ValueAnimator anim = ValueAnimator.ofFloat(slideOffset, target);
        // The duration scales with distance: from 0.4 to 1 it is 300 * 0.6 = 180 ms, with a floor
        // of 1 ms.
        anim.setDuration(Math.max(1L, (long) (MAX_SETTLE_DURATION * Math.abs(target - slideOffset))));
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.addUpdateListener(a -> setSlideOffset((float) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is cleared only if it still holds this animator, because a newer
                // settle may have replaced it before this one ended.
                if (settleAnimator == anim) settleAnimator = null;
                if (!canceled) {
                    // Setting the exact target guarantees the offset lands on 0 or 1, so the
                    // opened flag flips and the open and close callbacks fire.
                    setSlideOffset(target);
                    setDrawerState(DrawerLayout.STATE_IDLE);
                }
            }
        });
        settleAnimator = anim;
        anim.start();
    }

    private void setDrawerState(int state) {
        if (drawerState == state) return;
        drawerState = state;
        if (drawerListener != null) drawerListener.onDrawerStateChanged(state);
    }

    private void setSlideOffset(float offset) {
        // Clamping stops a drag past either end. For example, downOffset 0.8 plus a delta of 0.5
        // gives 1.3, which becomes 1.
        offset = Math.max(0f, Math.min(1f, offset));
        boolean changed = offset != slideOffset;
        slideOffset = offset;
        // Transforms are applied even when the offset is unchanged, so a repeated call still lines
        // up the views.
        applyTransforms();
        // Callbacks fire only on a real change, so repeated frames at the same offset notify
        // nobody.
        if (!changed) return;

        if (activity != null) {
            // The corner radius grows with the offset, from 0 when closed to 20dp when open.
            activity.setCardViewRadius(cardRadius * offset);
            activity.duoDrawerSlide();
        }
        if (drawerListener != null && menuView != null) drawerListener.onDrawerSlide(menuView, offset);

        // This is checked after the slide callbacks, so listeners get the final slide step before
        // the open or close event.
        if (offset == 1f && !opened) {
            opened = true;
            if (drawerListener != null && menuView != null) drawerListener.onDrawerOpened(menuView);
            if (activity != null) activity.duoDrawerOpened();
        } else if (offset == 0f && opened) {
            opened = false;
            if (drawerListener != null && menuView != null) drawerListener.onDrawerClosed(menuView);
        }
    }

    private void applyTransforms() {
        View menu = getMenuView();
        View content = getContentView();
        float o = slideOffset;
        float sign = isRtl() ? -1f : 1f;
        if (content != null) {
            // At o = 0.5 the card's scale is 0.85 and it shifts by 0.35 of the width, negated in
            // RTL so it always moves toward the end edge.
            float scale = 1f - (1f - CONTENT_SCALE_OPEN) * o;
            content.setScaleX(scale);
            content.setScaleY(scale);
            content.setTranslationX(sign * getWidth() * MARGIN_FACTOR * o);
        }
        if (menu != null) {
            // The menu's scale is 1.1 at o = 0 and 1 at o = 1.
            float scale = MENU_SCALE_CLOSED - (MENU_SCALE_CLOSED - 1f) * o;
            menu.setScaleX(scale);
            menu.setScaleY(scale);
            menu.setAlpha(o);
            // Hidden when closed so that taps through the content never reach it.
            menu.setVisibility(o > 0f ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Transforms are reapplied after layout because the translation depends on getWidth, which
        // is 0 before the first layout and changes on resize.
        applyTransforms();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window: stop where it is, without calling back into a closing activity.
        if (settleAnimator != null) settleAnimator.cancel();
        super.onDetachedFromWindow();
    }

    // --- touch ---

    private boolean isOnContent(float x, float y) {
        View c = getContentView();
        if (c == null) return false;
        // This finds the card's on-screen box from its scale around the pivot plus its
        // translation, ignoring rotation. With a 1000 px card at left 0, pivot 500, scale 0.7 and
        // translation 700, the box spans 850 to 1550.
        float sx = c.getScaleX(), sy = c.getScaleY();
        float l = c.getLeft() + c.getTranslationX() + c.getPivotX() * (1f - sx);
        float t = c.getTop() + c.getTranslationY() + c.getPivotY() * (1f - sy);
        return x >= l && x <= l + c.getWidth() * sx && y >= t && y <= t + c.getHeight() * sy;
    }

    private boolean isInStartEdge(float x) {
        // The edge strip is edgeSize pixels wide on the start side, which is the right side in
        // RTL.
        return isRtl() ? x >= getWidth() - edgeSize : x <= edgeSize;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = slideOffset;
                dragging = false;
                // A touch on the card while the menu shows is intercepted at once, and any settle
                // is stopped so the finger holds the drawer where it is.
                if (slideOffset > 0f && isOnContent(downX, downY)) {
                    // The content is inert while the menu shows: take the whole gesture.
                    touchCandidate = true;
                    startTracking(ev);
                    if (settleAnimator != null) settleAnimator.cancel();
                    return true;
                }
                // Edge drags start only when fully closed. While the drawer is open, touches off
                // the card go through to the menu.
                touchCandidate = slideOffset == 0f && isInStartEdge(downX);
                if (touchCandidate) startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!touchCandidate) return false;
                trackMovement(ev);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                float towardOpen = isRtl() ? -dx : dx;
                // Interception needs motion past the slop toward opening that is more horizontal
                // than vertical, so a closing swipe from the edge is not taken.
                if (towardOpen > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    beginDrag(ev);
                    return true;
                }
                // Clear vertical motion gives up the gesture so children such as lists can scroll.
                if (Math.abs(dy) > touchSlop) touchCandidate = false;
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchCandidate = false;
                stopTracking();
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures not claimed by this view get the default FrameLayout handling.
        if (!touchCandidate && !dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true keeps the rest of this gesture coming here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                trackMovement(ev);
                float dx = ev.getX() - downX;
                // For a gesture that began on the card, motion past the slop in either direction
                // starts a drag, so the card can be pushed closed.
                if (!dragging && Math.abs(dx) > touchSlop) beginDrag(ev);
                if (dragging) {
                    float range = getWidth() * MARGIN_FACTOR;
                    // For example, on a 1000 px layout, dragging 350 px toward the start from
                    // offset 1 gives 1 - 0.5 = 0.5.
                    float delta = (isRtl() ? -(ev.getX() - downX) : ev.getX() - downX) / range;
                    setSlideOffset(downOffset + delta);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                trackMovement(ev);
                if (dragging && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity() * (isRtl() ? -1f : 1f);
                    float target;
                    // A fast release decides by its direction, toward the end edge meaning open.
                    // Otherwise the drawer settles to the nearer end, and exactly 0.5 closes it.
                    if (Math.abs(vx) > minFlingVelocity) target = vx > 0 ? 1f : 0f;
                    else target = slideOffset > 0.5f ? 1f : 0f;
                    settleTo(target);
                } else if (slideOffset > 0f) {
                    // A tap on the shrunken content card closes the drawer.
                    closeDrawer();
                }
                endTouch();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles to whichever end is nearer.
                settleTo(slideOffset > 0.5f ? 1f : 0f);
                endTouch();
                return true;
        }
        return true;
    }

    private void beginDrag(MotionEvent ev) {
        dragging = true;
        // Measure from here so the card does not jump by the slop.
        downX = ev.getX();
        downOffset = slideOffset;
        if (settleAnimator != null) settleAnimator.cancel();
        setDrawerState(DrawerLayout.STATE_DRAGGING);
        // Once a drag begins, ancestors such as scrolling containers cannot take the gesture away.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void endTouch() {
        touchCandidate = false;
        dragging = false;
        stopTracking();
    }

    private void startTracking(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        // Clearing resets the tracker in case an earlier gesture left one behind, so the new
        // gesture starts fresh.
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
    }

    private void trackMovement(MotionEvent ev) {
        // Move events can arrive with no tracker, for example on a card gesture after a recycle,
        // so the tracker is checked for null first.
        if (velocityTracker != null) velocityTracker.addMovement(ev);
    }

    private void stopTracking() {
        if (velocityTracker != null) {
            // The tracker is recycled at the end of each gesture, and startTracking obtains a new
            // one.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
