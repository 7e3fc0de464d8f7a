/*
 * These tests follow a reminder from the moment it is saved to the notification it posts, and
 * check that its alarm is removed when the habit is crowned, cleared or deleted, and set again
 * after a boot broadcast. Habits come from HabitAddTest's seed or are saved through the editor.
 * The shadow AlarmManager is then read to see which alarms are set and when. Alarms are fired by
 * hand, and notifications are read back from the shadow NotificationManager. Each check treats an
 * alarm's PendingIntent request code, and the notification id, as the habit id.
 */
package com.garvevik.alarm;

import static com.garvevik.habitx.HabitAddTest.alarms;
import static com.garvevik.habitx.HabitAddTest.click;
import static com.garvevik.habitx.HabitAddTest.day;
import static com.garvevik.habitx.HabitAddTest.editRow;
import static com.garvevik.habitx.HabitAddTest.seed;
import static com.garvevik.habitx.HabitAddTest.tomorrowAt9;
import static com.garvevik.habitx.HabitAddTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.garvevik.habitx.HabitAddActivity;
import com.garvevik.habitx.HabitAddTest;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Reminders from save to notification, cancel on crown and delete, again after boot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, which runs Sunday first, so weekday 4 (Wednesday)
     * selects index 3, toggle_wed.
     */
    private static final int[] TOGGLES = {R.id.toggle_sun, R.id.toggle_mon, R.id.toggle_tue,
            R.id.toggle_wed, R.id.toggle_thu, R.id.toggle_fri, R.id.toggle_sat};

    /**
     * Because Calendar.add rolls over month and year ends, an offset of 1 on the last day of a
     * month still gives the next day's weekday.
     */
    private static int weekday(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** Set alarms by habit id: the wall-clock time each goes off. */
    private static Map<Integer, Long> alarmTimes() {
        // If two alarms share a request code, the one put into the HashMap last is the one kept.
        Map<Integer, Long> map = new HashMap<>();
        // Trigger times are elapsed-realtime values, so each one's distance from
        // SystemClock.elapsedRealtime() is added to the wall clock. For example, a trigger 5000 ms
        // ahead of elapsed time maps to wall + 5000.
        long wall = Calendar.getInstance().getTimeInMillis();
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            map.put(shadowOf(a.operation).getRequestCode(),
                    a.triggerAtTime - SystemClock.elapsedRealtime() + wall);
        return map;
    }

    /** Goes off this many minutes before tomorrow 09:00, within a minute (idling moves the test clock). */
    private static void near(int minutesBefore, Long actual) {
        // The tolerance is 60000 ms either way, so a small clock drift while idling still passes.
        // The failure message shows the expected date and the actual millis.
        Calendar at = tomorrowAt9();
        at.add(Calendar.MINUTE, -minutesBefore);
        assertTrue(at.getTime() + " / " + actual, Math.abs(at.getTimeInMillis() - actual) < 60000);
    }

    /** A reboot drops every alarm. */
    private static void reboot() {
        // Each alarm is cancelled through the real AlarmManager with its own PendingIntent, and
        // the database is left as it is, so only stored habits can bring alarms back.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);
    }

    /**
     * Returns null when nothing was posted under that id, which
     * alarmOfAHabitThatIsGoneShowsNothing relies on.
     */
    private static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void reminderFromSaveToNotificationThenCrown() {
        AppHost.app();
        // With TIME_FORMAT set, the notification text below is expected to read "09:30", without
        // the " am" suffix that the boot test, which leaves this pref unset, expects.
        Utils.savePrefs("TIME_FORMAT", true);
        // The returned id is the base for the editor's habit id, computed at id = yoga + 1.
        int yoga = seed("Yoga", "20250101000003", "D;0;0", day(0), "07:00", "00");
        HabitAddTest.launchCalendar();

        HabitAddActivity add = HabitAddTest.add();
        type(add, R.id.habit_title, "Stretch");
        // Switching to weekly preselects today. Clicking tomorrow's toggle adds it, and clicking
        // today's removes it, so only tomorrow's weekday is left, as the rule "W;0;<weekday(1)>"
        // asserted below shows.
        click(add, R.id.repeat_01); // today's weekday comes preselected
        click(add, TOGGLES[weekday(1) - 1]);
        click(add, TOGGLES[weekday(0) - 1]);
        add.findViewById(R.id.time_hour).requestFocus();
        type(add, R.id.time_hour, "09");
        type(add, R.id.time_min, "30");
        click(add, R.id.reminder_30);
        click(add, R.id.habit_save);
        HabitAddTest.closed(add);

        // Assumes the editor's insert takes the next id after the seeded Yoga row.
        int id = yoga + 1;
        Habit h = Utils.db.getHabit(id);
        assertEquals("W;0;" + weekday(1) + "|" + day(1) + "|09:30|30", String.join("|", h.getRule(), h.getDate(), h.getTime(), h.getReminder()));
        // Stretch is due tomorrow at 09:30 with a 30-minute lead, and 09:30 − 30 min = 09:00,
        // which is zero minutes before tomorrowAt9.
        near(0, alarmTimes().get(id));

        // Only Stretch's alarm is fired, so any other alarm still pending posts nothing here.
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == id) alarms().fireAlarm(a);
        AppHost.idle();
        Notification n = notification(id);
        // The title is the habit title. The text is the lead line, then the time on a second line.
        // The channel id is "default".
        assertEquals("Stretch|30 minutes before\n09:30|default", n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.getChannelId());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("default").getImportance());

        // crown Yoga from its details sheet: its alarm goes
        HabitAddTest.cell(HabitAddTest.calendar, R.id.drag_recycler, 0);
        // Each click is followed by idle so that the next dialog is created before
        // ShadowDialog.getLatestDialog() is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.habit_action).performClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppHost.idle();
        assertEquals(1, Utils.db.getHabit(yoga).getCrown());
        // Crowning must remove Yoga's alarm from the shadow list, not just flag the row.
        assertNull(alarmTimes().get(yoga));
    }

    @Test
    public void bootSetsPendingRemindersAgainWithTheirLeads() {
        Application app = AppHost.app();
        // The three arrays run in parallel by index: the stored reminder code, its expected lead
        // in minutes, and the expected notification line. For example, "1h" gives 60 and "1 hour
        // before".
        String[] codes = {"00", "05", "10", "20", "30", "1h"};
        int[] lead = {0, 5, 10, 20, 30, 60};
        String[] texts = {"It's time for your habit", "5 minutes before", "10 minutes before", "20 minutes before", "30 minutes before", "1 hour before"};
        int[] ids = new int[codes.length];
        for (int i = 0; i < codes.length; i++)
            ids[i] = seed("H" + i, "2025010100001" + i, "D;0;0", day(1), "09:00", codes[i]);
        // Past is due yesterday, Silent has reminder "0" (none), and Done is crowned, so none of
        // them should get an alarm after boot.
        seed("Past", "20250101000004", "D;0;0", day(-1), "09:00", "00");
        seed("Silent", "20250101000007", "D;0;0", day(1), "09:00", "0");
        Habit crowned = Utils.db.getHabit(seed("Done", "20250101000008", "D;0;0", day(1), "09:00", "10"));
        crowned.setCrown(1); // finished: its alarm stays off
        Utils.db.updateHabit(crowned);
        // deleting one habit (as the editor does) must not stop the others coming back after boot
        int gone = seed("Gone", "20250101000006", "D;0;0", day(1), "10:00", "05");
        new AlarmReceiver().cancelAlarm(app, gone);
        Utils.db.deleteHabit(Utils.db.getHabit(gone));
        // The boot broadcast below can only reach BootReceiver while it stays enabled, so
        // cancelling one habit's alarm must not disable the component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));

        // All alarms are dropped first, so every alarm counted afterwards was set by BootReceiver
        // from the database.
        reboot();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();

        Map<Integer, Long> set = alarmTimes();
        // Exactly six alarms are expected, one per H row. Past, Silent, Done and the deleted Gone
        // add none.
        assertEquals(codes.length, set.size());
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) alarms().fireAlarm(a);
        AppHost.idle();
        for (int i = 0; i < codes.length; i++) {
            // For index 5, "1h" must go off 60 minutes before tomorrow 09:00, which is 08:00
            // tomorrow.
            near(lead[i], set.get(ids[i]));
            assertEquals(texts[i] + "\n09:00 am", notification(ids[i]).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void clearingAReminderInTheEditorCancelsItsAlarm() {
        AppHost.app();
        int swim = seed("Swim", "20250101000022", "D;0;0", day(1), "09:00", "0");
        HabitAddActivity add = editRow(swim);
        click(add, R.id.reminder_10);
        click(add, R.id.habit_save);
        // A 10-minute lead on a 09:00 habit tomorrow puts the alarm at 08:50.
        near(10, alarmTimes().get(swim));
        add = editRow(swim);
        click(add, R.id.reminder_10); // the chosen one again: no reminder
        click(add, R.id.habit_save);
        // Clearing the reminder stores "0", the same value as "no reminder" at seed time, and
        // removes the alarm.
        assertEquals("0", Utils.db.getHabit(swim).getReminder());
        assertTrue(alarmTimes().isEmpty());
    }

    @Test
    public void alarmOfAHabitThatIsGoneShowsNothing() {
        Application app = AppHost.app();
        int id = seed("Gone", "20250101000009", "D;0;0", day(1), "09:00", "00");
        // The boot broadcast is used here only to get the stored reminder scheduled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        Utils.db.deleteHabit(Utils.db.getHabit(id)); // as a restore without it leaves the alarm
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) alarms().fireAlarm(a);
        AppHost.idle();
        // Firing an alarm whose habit row no longer exists must post nothing under that id.
        assertNull(notification(id));
    }

    @Test
    public void editRemindersFollowTheSeriesLastRow() {
        AppHost.app();
        // a rule change that drops today's last row also drops its alarm
        int r1 = seed("Run", "20250101000020", "D;0;0", day(-1), "09:00", "00");
        int r2 = seed("Run", "20250101000020", "D;0;0", day(0), "09:00", "00");
        HabitAddActivity add = editRow(r1);
        // As in the first test, this leaves only tomorrow's weekday. Today's row no longer fits
        // the rule, so it is deleted, and its alarm goes with it.
        click(add, R.id.repeat_01);
        click(add, TOGGLES[weekday(1) - 1]);
        click(add, TOGGLES[weekday(0) - 1]);
        click(add, R.id.habit_save);
        assertNull(Utils.db.getHabit(r2));
        assertEquals("W;0;" + weekday(1), Utils.db.getHabit(r1).getRule());
        assertTrue(alarmTimes().isEmpty());

        // editing an older entry sets the alarm of the series' last (future) entry at its date
        seed("Swim", "20250101000021", "W;0;" + weekday(1), day(-6), "09:00", "0");
        int last = seed("Swim", "20250101000021", "W;0;" + weekday(1), day(1), "09:00", "0");
        // Assumes the two Swim rows got consecutive ids, so last - 1 is the older row.
        add = editRow(last - 1);
        click(add, R.id.reminder_10);
        click(add, R.id.habit_save);
        // The alarm is keyed by the last row's id and goes off 10 minutes before tomorrow 09:00,
        // at 08:50.
        near(10, alarmTimes().get(last));
    }
}
