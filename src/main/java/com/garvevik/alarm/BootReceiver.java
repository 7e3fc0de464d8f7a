package com.garvevik.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * When the phone is turned off, the Alarms get removed. When the phone is turned on again,
 * this broadcast is sent. The {@link BroadcastReceiver} can get the alarms from the database and
 * reset them.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Alarms do not survive a reboot, so every stored reminder is scheduled again here.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Utils.initDbInstance(context);

            List<Habit> habits = Utils.db.getAllTodoBootReminder();
            for (Habit bean : habits) {
                int mHabitId = bean.getId();
                String mReminder = bean.getReminder();
                String mDate = bean.getDate();
                String mTime = bean.getTime();

                // "0" marks a habit with no reminder; a crowned (finished) habit gets none either.
                if (!mReminder.equals("0") && bean.getCrown() == 0) {
                    Calendar mCalendar = setCalendar(mDate, mTime, mReminder);
                    AlarmReceiver mAlarmReceiver = new AlarmReceiver();
                    mAlarmReceiver.setAlarm(context, mCalendar, mHabitId);
                }
            }
        }
    }

    private Calendar setCalendar(String mDate, String mTime, String mReminder) {

        // Builds the alarm time by moving the stored date and time back by the reminder lead. For
        // example, 07:30 with "10" gives 07:20. Unknown codes leave the time unchanged.
        Calendar mCalendar = calendarFromFormat(mDate + " " + mTime);
        // Set the alarm according to the reminder field in the task
        switch (mReminder) {

            case "00":
                break;
            case "05":
                mCalendar.add(Calendar.MINUTE, -5);
                break;
            case "10":
                mCalendar.add(Calendar.MINUTE, -10);
                break;
            case "20":
                mCalendar.add(Calendar.MINUTE, -20);
                break;
            case "30":
                mCalendar.add(Calendar.MINUTE, -30);
                break;
            case "1h":
                mCalendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
        }
        return mCalendar;
    }

    private Calendar calendarFromFormat(String date) {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat;
        // Locale.US keeps the digits and separators fixed whatever the device locale is.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            calendar.setTime(simpleDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure the calendar keeps the current time instead of throwing.
        return calendar;
    }
}
