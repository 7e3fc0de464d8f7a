package com.garvevik.widget;

import com.garvevik.habitx.HabitAddActivity;
import com.garvevik.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Habit editor opened from the widget. A new habit (mode 0) starts on the widget's selected day.
 */
public class HabitWidgetAddActivity extends HabitAddActivity {

    @Override
    public void initData() {
        super.initData();
        if (mode == 0) {
            sDate = widgetDateFormat();
        }
    }

    private String widgetDateFormat() {
        Calendar c = new GregorianCalendar();
        int sYear = Utils.pref.getInt("Widget_Year", c.get(Calendar.YEAR));
        int sMonth = Utils.pref.getInt("Widget_Month", c.get(Calendar.MONTH));
        int sDay = Utils.pref.getInt("Widget_Day", c.get(Calendar.DATE));
        // Month is stored zero-based, so index 4 becomes 5.
        return sYear + "-" + Utils.doubleString(sMonth + 1) + "-" + Utils.doubleString(sDay);
    }

    @Override
    public void setIntent(int habitId) {
        Utils.updateHabitWidgetBroadcast(this);
    }

    @Override
    public void nFinish() {
        // Closes the whole task started from the widget.
        finishAffinity();
    }
}
