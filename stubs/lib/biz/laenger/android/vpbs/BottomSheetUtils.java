// Stand-in for the unserved library biz.laenger.android:vpbs (ViewPager bottom sheet), written
// from its caller in this app (habitx/bottomsheet/BottomSheetIconColor). Not the library's code.
package biz.laenger.android.vpbs;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Makes a ViewPager's current page scroll inside a Material bottom sheet. BottomSheetBehavior
 * takes the first nested-scrolling view it finds under the sheet at each layout, which is always a
 * view of the pager's first page. Here the nested scrolling of the other pages' views is switched
 * off (and back on when their page comes up) and the sheet is laid out again, so the behaviour
 * picks the scrolling view of the page on screen.
 */
public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    public static void setupViewPager(final ViewPager viewPager) {
        final Set<View> switchedOff = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
        final Runnable update = () -> {
            if (updateScrollingChild(viewPager, switchedOff)) {
                View sheet = findBottomSheet(viewPager);
                if (sheet != null) sheet.requestLayout();
            }
        };
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.post(update);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) viewPager.post(update);
            }
        });
        // Pages are added while the pager lays out, so check again after each layout.
        viewPager.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> viewPager.post(update));
    }

    /** Returns true when the nested scrolling of some view was switched. */
    private static boolean updateScrollingChild(ViewPager viewPager, Set<View> switchedOff) {
        View current = currentPage(viewPager);
        if (current == null) return false;
        boolean changed = false;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (((ViewPager.LayoutParams) page.getLayoutParams()).isDecor) continue;
            changed |= setNestedScrolling(page, page == current, switchedOff);
        }
        return changed;
    }

    private static boolean setNestedScrolling(View view, boolean enabled, Set<View> switchedOff) {
        boolean changed = false;
        if (enabled && switchedOff.remove(view)) {
            ViewCompat.setNestedScrollingEnabled(view, true);
            changed = true;
        } else if (!enabled && ViewCompat.isNestedScrollingEnabled(view)) {
            ViewCompat.setNestedScrollingEnabled(view, false);
            switchedOff.add(view);
            changed = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                changed |= setNestedScrolling(group.getChildAt(i), enabled, switchedOff);
        }
        return changed;
    }

    /** The page shown: the non-decor child whose left edge is nearest the pager's scroll position. */
    private static View currentPage(ViewPager viewPager) {
        int target = viewPager.getScrollX() + viewPager.getPaddingLeft();
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) continue;
            int distance = Math.abs(child.getLeft() - target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    /** The ancestor that carries a BottomSheetBehavior, or null. */
    private static View findBottomSheet(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View v = (View) parent;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) lp).getBehavior() instanceof BottomSheetBehavior)
                return v;
            parent = v.getParent();
        }
        return null;
    }
}
