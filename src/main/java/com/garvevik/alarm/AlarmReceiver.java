/*
 * Schedules and cancels per-habit reminder broadcasts and turns each delivered broadcast into a
 * notification. setAlarm and setRepeatAlarm register a PendingIntent whose request code is the
 * habit id, and cancelAlarm rebuilds that same PendingIntent to remove the alarm. When the alarm
 * fires, onReceive reloads the habit and checks its rule with ByDayCalendar. It then builds the
 * message from the reminder code and posts a notification that opens CalendarActivity. Each
 * scheduling call also enables BootReceiver, because alarms do not survive a reboot.
 */
package com.garvevik.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Reassigned by every scheduling or cancel call, so they hold only the most recent habit's
     * manager and PendingIntent.
     */
    AlarmManager mAlarmManager;
    PendingIntent mPendingIntent;

    /**
     * If it is a repeating alarm, we need to check whether its time to
     * alarm or not yet
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra yields 0, so habit 0 is looked up.
        int id = intent.getIntExtra("habit_id", 0);
        Utils.initDbInstance(context);
        Habit habit = Utils.db.getHabit(id);
        // The habit may be gone (deleted by a restore) while its alarm stayed set.
        if (habit == null) return;

        // The rule is split on ";": the first part is D, W or M and the third is the day list.
        // Shorter rules pass "0", which ByDayCalendar treats as no days, so only "D" rules notify
        // then.
        String[] rules = habit.getRule().split(";");
        Calendar cal = ByDayCalendar(rules[0], rules.length > 2 ? rules[2] : "0");
        if (cal == null) return;

        String title = habit.getTitle();
        String s_msg = habit.getReminder();
        // The reminder code selects the text: "00" means at the time, "1h" means one hour before,
        // and any other code is read as minutes, e.g. "20" parses to 20 for habit_062.
        if (s_msg.equals("00"))
            s_msg = context.getString(R.string.habit_064);
        else if (s_msg.equals("1h"))
            s_msg = String.format(context.getString(R.string.habit_063), 1);
        else
            s_msg = String.format(context.getString(R.string.habit_062), Integer.parseInt(s_msg));

        s_msg += "\n" + DateUtils.timeFormat(context, habit.getTime());

        Intent notificationIntent = new Intent(context, CalendarActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int mFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        // The habit id as request code gives each habit its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the intent inside an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, mFlags);

        // From O on, a notification must name a channel, which NotificationHelper creates. Below O
        // the compat builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper helper = new NotificationHelper(context);
            Notification.Builder builder =
                    helper.getNotification1(
                            title
                            , s_msg
                            , pendingIntent
                    );
            if (builder != null)
                helper.notify(id, builder);
        } else {
            //Set up the Notification
            NotificationCompat.Builder Notificationbuilder =
                    new NotificationCompat.Builder(context, "default")
                            .setSmallIcon(R.drawable.ic_stat_pop)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setContentText(s_msg)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true);

            // Set the alert
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, Notificationbuilder.build());
        }
    }

    public void setAlarm(Context context, Calendar calendar, int habit_id) {

        // Put in extra habit_id, so we can tell alarm for which its went off
        long alarmTime = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

        // Past times are dropped. Example: a habit at 9:00 with reminder "10" targets 8:50, and at
        // 8:55 alarmTime is -5 minutes, so nothing is scheduled.
        if (alarmTime < 0) return;

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("habit_id", habit_id);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        // FLAG_CANCEL_CURRENT replaces any PendingIntent already held for this habit id, so
        // rescheduling a habit leaves only the new alarm.
        mPendingIntent = PendingIntent.getBroadcast(context, habit_id
                , intent, flags);
        // The wall-clock offset is moved onto the time-since-boot clock. ELAPSED_REALTIME does not
        // wake a sleeping device, so the alarm is delivered at the next wake.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + alarmTime, mPendingIntent);

        //Enable {@code BootReceiver} to automatically restart the alarm when the
        //device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * There is no past-time check here. A start time already passed fires promptly and then
     * repeats every duration ms, e.g. 86,400,000 for daily.
     */
    public void setRepeatAlarm(Context context, Calendar calendar, int habit_id, long duration) {

        // Put in extra habit_id, so we can tell alarm for which its went off
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("habit_id", habit_id);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        mPendingIntent = PendingIntent.getBroadcast(context, habit_id
                , intent, flags);

        long current = Calendar.getInstance().getTimeInMillis();
        long alarmTime = calendar.getTimeInMillis() - current;
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + alarmTime, duration, mPendingIntent);

        //Enable {@code BootReceiver} to automatically restart the alarm when the
        //device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context, int habit_id) {
        // If the alarm has been set, cancel it.

        int flags = PendingIntent.FLAG_MUTABLE;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent carries no habit_id extra yet still matches the one set, because extras are
        // not part of PendingIntent matching. Only the request code and component must agree.
        mPendingIntent = PendingIntent.getBroadcast(context, habit_id
                , new Intent(context, AlarmReceiver.class), flags);
        mAlarmManager.cancel(mPendingIntent);
        // BootReceiver stays enabled: other habits' reminders still need it after a reboot, and
        // it re-sets only the rows that still have a pending reminder.
    }

    /**
     * Returns a Calendar for today or the next matching day, or null. Null means the type is not
     * D, W or M, or the day list is "0", holds a non-number, or matches nothing in the window.
     */
    public Calendar ByDayCalendar(String rule0, String day) {
        Calendar c = Calendar.getInstance();
        if (rule0.equals("D")) {//매일
            return c;
        }

        if (!day.equals("0")) {
            try {
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Example: on a Wednesday (4) with
                // days "2,6", the loop checks 4, then 5, then returns Friday (6).
                if (rule0.equals("W")) {//주간
                    String[] totalDays = day.split(",");
                    for (int i = 0; i < 7; i++) {
                        for (String days : totalDays) {
                            if (Integer.parseInt(days) == c.get(Calendar.DAY_OF_WEEK)) {
                                return c;
                            }
                        }
                        c.add(Calendar.DAY_OF_MONTH, 1);
                    }

                } else if (rule0.equals("M")) {//월간
                    String[] totalDays = day.split(",");

                    // The loop looks at most 31 days ahead, enough to reach any listed day of
                    // month that exists within that span.
                    for (int i = 0; i < 31; i++) {
                        for (String days : totalDays) {
                            if (days.equals("32")) {
                                // "32" stands for the month's last day, e.g. 28 February in a
                                // non-leap year, where getActualMaximum is 28. Its numeric check
                                // below can never match, since no day exceeds 31.
                                if (c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                    return c;
                                }
                            }

                            if (Integer.parseInt(days) == c.get(Calendar.DAY_OF_MONTH)) {
                                return c;
                            }
                        }
                        c.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
