package com.garvevik.lib.duonavigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer listener that keeps the layout's spoken state in step with the drawer: the layout is
 * described by the action a toggle would take (open or close), the change is announced when the
 * drawer settles, and the soft keyboard is put away as soon as the drawer starts to move.
 */
public class DuoDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DuoDrawerLayout drawerLayout;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public DuoDrawerToggle(Activity activity, DuoDrawerLayout drawerLayout,
                           @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** Call once the layout is set up, so the description matches its current state. */
    public void syncState() {
        describe(drawerLayout.isDrawerVisible());
    }

    private void describe(boolean visible) {
        // While the menu shows, a toggle closes it; otherwise it opens it.
        drawerLayout.setContentDescription(activity.getString(visible ? closeDrawerContentDescRes : openDrawerContentDescRes));
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        describe(slideOffset > 0f);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        describe(true);
        drawerLayout.announceForAccessibility(activity.getString(openDrawerContentDescRes));
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        describe(false);
        drawerLayout.announceForAccessibility(activity.getString(closeDrawerContentDescRes));
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_IDLE) return;
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
