/*
 * Holds one day as a java.util.Calendar for CalendarDayView. setDay(Calendar) stores a clone, so
 * later changes to the caller's Calendar do not move this day.
 */
package com.garvevik.calendar;

import java.util.Calendar;

public class CalendarDayData {
    Calendar cal;
    public CalendarDayData() {
        cal = Calendar.getInstance();
    }

    public void setDay(int year, int month, int day) {
        // A fresh instance drops state from earlier calls. The hour and minute still come from the
        // current time.
        cal = Calendar.getInstance();
        cal.set(year, month, day);
    }
    public void setDay(Calendar calendar) {
        this.cal = (Calendar) calendar.clone();
    }

    public Calendar getDay() {
        return cal;
    }

    public int get(int key) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return cal.get(key);
    }

}
