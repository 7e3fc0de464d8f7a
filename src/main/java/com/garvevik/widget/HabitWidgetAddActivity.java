package com.garvevik.widget;

import com.garvevik.habitx.HabitAddActivity;
import com.garvevik.habitx.RepeatUtils;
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

    /**
     * As in HabitAddActivity, a new habit starts on the first date its rule allows, but counting
     * from the widget's selected day instead of today.
     */
    @Override
    protected String saveDateStr() {
        if (mode != 0) return super.saveDateStr();
        Calendar c = new GregorianCalendar();
        c.set(Utils.pref.getInt("Widget_Year", c.get(Calendar.YEAR)),
                Utils.pref.getInt("Widget_Month", c.get(Calendar.MONTH)),
                Utils.pref.getInt("Widget_Day", c.get(Calendar.DATE)));
        for (int i = 0; i < 62; i++) { // as in ByDays: the next 31st can be 61 days away
            if (sFreq.equals("W") ? RepeatUtils.isByDay(c, sByDay)
                    : !sFreq.equals("M") || RepeatUtils.isByDays(c, sByDay)) break;
            c.add(Calendar.DATE, 1);
        }
        return saveDateFormat(c);
    }

    @Override
    public void setIntent(int habitId) {
        // As for a widget toggle: the calendar refreshes and backs up when it is shown again.
        Utils.isUpdateHabitFlip = true;
        Utils.updateHabitWidgetBroadcast(this);
    }

    @Override
    public void nFinish() {
        // Closes the whole task started from the widget.
        finishAffinity();
    }
}
