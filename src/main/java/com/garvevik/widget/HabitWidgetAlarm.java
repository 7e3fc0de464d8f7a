/*
 * Schedules and cancels the daily broadcast that sends the action todayAlarm to
 * HabitAppWidgetProvider. Both methods build the same intent and the same request code, so
 * cancelAlarm finds the PendingIntent that setRepeatAlarm registered.
 */
package com.garvevik.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class HabitWidgetAlarm {
    private Context context;

    public HabitWidgetAlarm(Context ctx) {
        context = ctx;
    }

    /**
     * The first alarm is tomorrow at 00:10:00 local time (HOUR 0 with AM), and it repeats every
     * INTERVAL_DAY. Because it uses RTC, it does not wake the device, and a missed alarm is
     * delivered when the device next wakes.
     */
    public void setRepeatAlarm(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 10);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.add(Calendar.DATE, 1);

        Intent i = new Intent(context, HabitAppWidgetProvider.class);
        i.setAction("todayAlarm");
        PendingIntent po = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, po);
    }

    /**
     * The alarm manager matches the PendingIntent by its intent, so this cancels the repeating
     * alarm.
     */
    public void cancelAlarm() {
        Intent i = new Intent(context, HabitAppWidgetProvider.class);
        i.setAction("todayAlarm");
        PendingIntent po = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(po);
    }
}
