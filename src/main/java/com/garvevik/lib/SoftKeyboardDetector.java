package com.garvevik.lib;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * An invisible full-size view that watches the window's visible frame. When the part hidden at
 * the bottom grows past 15% of the window height the soft keyboard is taken as shown, and when it
 * shrinks back below that it is taken as hidden. Each listener fires once per change.
 */
public class SoftKeyboardDetector extends View {

    public interface OnShownKeyboardListener {
        void onShowSoftKeyboard();
    }

    public interface OnHiddenKeyboardListener {
        void onHiddenSoftKeyboard();
    }

    private OnShownKeyboardListener onShownKeyboard;
    private OnHiddenKeyboardListener onHiddenKeyboard;
    private boolean keyboardShown = false;
    private final Rect visibleFrame = new Rect();

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkKeyboard;

    public SoftKeyboardDetector(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        onShownKeyboard = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        onHiddenKeyboard = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    private void checkKeyboard() {
        View root = getRootView();
        int rootHeight = root.getHeight();
        if (rootHeight == 0) return;
        root.getWindowVisibleDisplayFrame(visibleFrame);
        int hidden = rootHeight - visibleFrame.bottom;
        boolean shown = hidden > rootHeight * 0.15f;
        if (shown == keyboardShown) return;
        keyboardShown = shown;
        if (shown) {
            if (onShownKeyboard != null) onShownKeyboard.onShowSoftKeyboard();
        } else {
            if (onHiddenKeyboard != null) onHiddenKeyboard.onHiddenSoftKeyboard();
        }
    }
}
