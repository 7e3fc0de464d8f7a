/*
 * Robolectric tests of HabitAddActivity as the calendar uses it: creating a habit, editing a
 * repeating series, deleting one entry or a whole series, leaving with or without a prompt, the
 * first date a weekly or monthly rule allows, and 12- and 24-hour time entry. Rows are written
 * straight into Utils.db by seed, which also sets their alarms, and results are read back from the
 * database and the AlarmManager shadow. The static calendar field is set by launchCalendar, and
 * add and edit read the activity it starts, so those helpers only work after it. closed passes the
 * editor's result back to that calendar, as happens when the editor returns on a device. editRow
 * and the static ByDay and ByDays work without a calendar.
 */
package com.garvevik.habitx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.alarm.AlarmReceiver;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Create, edit, delete and leave HabitAddActivity as the calendar opens it. */
@RunWith(RobolectricTestRunner.class)
public class HabitAddTest {

    /**
     * Written only by launchCalendar; editor() with no argument and closed() read it, so a test
     * must launch the calendar before using them.
     */
    public static Activity calendar;

    public static String date(Calendar c) {
        // Locale.US keeps the digits ASCII whatever the default locale is, so results can be
        // compared with the dates stored in rows.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    public static String day(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries across month and year ends: day(-1) on the 1st gives the last day
        // of the month before.
        c.add(Calendar.DATE, offset);
        return date(c);
    }

    public static Calendar tomorrowAt9() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** A stored row of a series, with an alarm already set for it (tomorrow 09:00). */
    public static int seed(String title, String repeat, String rule, String date, String time, String reminder) {
        // Rows that share the repeat value form one series, which getRepeatHabitList fetches and
        // the editor updates or deletes together.
        Habit h = new Habit();
        h.setTitle(title);
        h.setDate(date);
        h.setEndDate("0");
        h.setTime(time);
        h.setReminder(reminder);
        h.setRepeat(repeat);
        h.setRule(rule);
        h.setCategory("category_01―#734ACC");
        h.setPoint("5");
        h.setNote("");
        h.setItems("");
        // CreateHabit's result is the new row id; every test treats it as an int.
        int id = (int) Utils.db.CreateHabit(h);
        // Reminder "0" means no alarm. Any other value gets an alarm whose request code is the row
        // id, which the delete test relies on to tell which alarm survived.
        if (!reminder.equals("0")) new AlarmReceiver().setAlarm(RuntimeEnvironment.getApplication(), tomorrowAt9(), id);
        return id;
    }

    public static Activity launchCalendar() {
        // Without isIntro the launch opens the intro instead of the calendar, as in
        // ExportImportTest after freshDevice.
        Utils.savePrefs("isIntro", true);
        return calendar = AppHost.launch();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Only sets the text and does not idle; the click that follows in each test handles idling.
     */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void cell(Activity a, int id, int position) {
        cell(a.findViewById(id), position);
    }

    static void cell(RecyclerView list, int position) {
        // A RecyclerView has no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null. 4000 pixels of height leaves room for the
        // tests' highest position, cell 31 of the monthly grid.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    public static String toast() {
        // Reads toast_msg from the custom toast view, so it only works for toasts built with that
        // layout and only after at least one toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    /** The editor for the intent (by default the one the calendar has just started for a result). */
    public static HabitAddActivity editor(Intent... intent) {
        HabitAddActivity add = Robolectric.buildActivity(HabitAddActivity.class,
                intent.length > 0 ? intent[0] : shadowOf(calendar).getNextStartedActivityForResult().intent).setup().get();
        AppHost.idle();
        return add;
    }

    public static HabitAddActivity add() {
        // Clicking the button makes the calendar start the editor for a result, which editor()
        // then builds.
        click(calendar, R.id.calendar_add_button);
        return editor();
    }

    /** Tap a row of the day list, then edit in its details sheet. */
    public static HabitAddActivity edit(int row) {
        cell(calendar, R.id.drag_recycler, row);
        // The details sheet is the latest dialog; its edit button makes the calendar start the
        // editor.
        ShadowDialog.getLatestDialog().findViewById(R.id.toolbar_edit).performClick();
        AppHost.idle();
        return editor();
    }

    /** The editor for one stored row, started as the calendar's edit starts it. */
    public static HabitAddActivity editRow(int id) {
        return editor(new Intent(RuntimeEnvironment.getApplication(), HabitAddActivity.class)
                .putExtra("mode", 1).putExtra("habit_id", id));
    }

    /** The editor has closed: its result goes back to the calendar. */
    public static void closed(HabitAddActivity add) {
        assertTrue(add.isFinishing());
        // Hands the editor's intent, result code and data to the calendar, so the calendar handles
        // the result as it would after a real return.
        shadowOf(calendar).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.idle();
    }

    @Test
    public void createHabit() {
        AppHost.app();
        launchCalendar();
        HabitAddActivity add = add();
        click(add, R.id.habit_save);
        // Saving with an empty title shows the category_07 text instead of saving.
        assertEquals(add.getString(R.string.category_07), toast()); // no title

        type(add, R.id.habit_title, "Stretch");
        TableRow quick = (TableRow) ((TableLayout) add.findViewById(R.id.category_icon_table)).getChildAt(0);
        // Tapping the second quick icon of the first table row copies that icon's tag to the
        // category view.
        quick.getChildAt(1).performClick();
        assertEquals(quick.getChildAt(1).getTag(), add.findViewById(R.id.category).getTag());
        click(add, R.id.category_add);
        Dialog sheet = ShadowDialog.getLatestDialog();
        cell(sheet.findViewById(R.id.icon_recyclerView), 4);
        cell(sheet.findViewById(R.id.color_recyclerView), 2);
        sheet.findViewById(R.id.positive).performClick();
        AppHost.idle();
        // Icon position 4 yields "category_05", and colour position 2 picks the third entry of
        // category_colors; the two are joined by the "―" separator.
        String category = "category_05―" + add.getResources().getStringArray(R.array.category_colors)[2];
        assertEquals(category, add.findViewById(R.id.category).getTag());

        // monthly on the last day only (today's cell comes preselected)
        click(add, R.id.repeat_02);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH), last = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Cells 0 to 30 are days 1 to 31 and cell 31 is the last day (token 32): on the 12th, cell
        // 31 is selected and cell 11 (today's preset) is deselected. On the last day itself both
        // taps are skipped.
        if (today != last) {
            cell(add, R.id.monthly_recycler, 31);
            cell(add, R.id.monthly_recycler, today - 1);
        }
        // 12-hour mode: 13 is refused, 12 PM is noon
        click(add, R.id.time_pm);
        type(add, R.id.time_hour, "13");
        type(add, R.id.time_min, "30");
        click(add, R.id.habit_save);
        // 13 is out of range in 12-hour mode: the comment_13 toast appears and the editor stays
        // open.
        assertEquals(add.getString(R.string.comment_13), toast());
        assertFalse(add.isFinishing());
        // 12 with PM selected is saved as 12:30, noon, as the assertion below expects.
        type(add, R.id.time_hour, "12");
        click(add, R.id.reminder_10);
        type(add, R.id.point, "1500");
        type(add, R.id.habit_note, "before work");
        click(add, R.id.habit_save);
        closed(add);

        assertEquals(1, Utils.db.getAllHabitCount());
        Habit h = Utils.db.getHabit(1);
        // The saved date is the first date the rule allows, the last day of this month.
        now.set(Calendar.DAY_OF_MONTH, last);
        assertEquals(String.join("|", "Stretch", category, "M;0;32", date(now), "12:30", "10", "1500", "before work"),
                String.join("|", h.getTitle(), h.getCategory(), h.getRule(), h.getDate(), h.getTime(), h.getReminder(), h.getPoint(), h.getNote()));
    }

    @Test
    public void editSeriesWithNoonAndLastDay() {
        AppHost.app();
        Calendar prevLast = Calendar.getInstance();
        // Day 1 minus one day is the last day of the previous month, so the series has one row in
        // the past and one today.
        prevLast.set(Calendar.DAY_OF_MONTH, 1);
        prevLast.add(Calendar.DATE, -1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // e.g. "M;0;17,32" on the 17th: today's day and the last day.
        String rule = "M;0;" + today + ",32";
        seed("Read", "20250101000000", rule, date(prevLast), "12:15", "0");
        seed("Read", "20250101000000", rule, day(0), "12:15", "0");
        launchCalendar();

        HabitAddActivity add = edit(0);
        // A stored 12:15 appears as 12 with PM selected, and both rule days come back as selected
        // cells (31 for the last day, today - 1 for today).
        assertEquals("12", ((TextView) add.findViewById(R.id.time_hour)).getText().toString());
        assertTrue(add.findViewById(R.id.time_pm).isSelected());
        assertTrue(add.monthlyAdapter.getSelectedItems().get(31));
        assertTrue(add.monthlyAdapter.getSelectedItems().get(today - 1));

        type(add, R.id.habit_title, "Read 20 pages");
        click(add, R.id.reminder_1h);
        click(add, R.id.habit_save);
        // The "edit" extra is 0 after a save and 1 after a delete (see the next test).
        assertEquals(0, shadowOf(add).getResultIntent().getIntExtra("edit", -1));
        closed(add);

        List<Habit> rows = Utils.db.getRepeatHabitList("20250101000000");
        // Both rows, including last month's, receive the new title, reminder and unchanged time
        // and rule.
        assertEquals(2, rows.size());
        for (Habit h : rows)
            assertEquals("Read 20 pages|12:15|" + rule + "|1h", String.join("|", h.getTitle(), h.getTime(), h.getRule(), h.getReminder()));
        // (its alarm, set for the series' last row: ReminderTest)
    }

    @Test
    public void deleteThisEntryOrWholeSeries() {
        AppHost.app();
        // Reminder "00" is not "0", so each of the four rows gets an alarm.
        int a1 = seed("A", "20250101000001", "D;0;0", day(-1), "08:00", "00");
        int a2 = seed("A", "20250101000001", "D;0;0", day(0), "08:00", "00");
        int b1 = seed("B", "20250101000002", "D;0;0", day(-1), "09:00", "00");
        int b2 = seed("B", "20250101000002", "D;0;0", day(0), "09:00", "00");
        launchCalendar();
        assertEquals(4, alarms().getScheduledAlarms().size());

        // Row 0 of today's list is A's entry (08:00), as the check on a2 shows.
        HabitAddActivity add = edit(0);
        click(add, R.id.habit_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only today's row is deleted; yesterday's a1 remains.
        dialog.findViewById(R.id.positive).performClick(); // "this entry" is preselected
        AppHost.idle();
        assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("edit", -1));
        closed(add);
        assertNull(Utils.db.getHabit(a2));
        assertEquals("A", Utils.db.getHabit(a1).getTitle());

        add = edit(0); // now B
        assertEquals("B", ((TextView) add.findViewById(R.id.habit_title)).getText().toString());
        click(add, R.id.habit_delete);
        dialog = ShadowDialog.getLatestDialog();
        // radio_02 selects the whole series, so yesterday's row b1 is removed along with b2.
        dialog.findViewById(R.id.radio_02).performClick();
        dialog.findViewById(R.id.positive).performClick();
        AppHost.idle();
        closed(add);
        assertNull(Utils.db.getHabit(b1));
        assertNull(Utils.db.getHabit(b2));
        assertEquals(1, Utils.db.getAllHabitCount());
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms().getScheduledAlarms();
        // Of the four alarms, only the one for a1 remains: deleting rows also removed their
        // alarms, including a2's.
        assertEquals(1, left.size());
        assertEquals(a1, shadowOf(left.get(0).operation).getRequestCode());
    }

    @Test
    public void leaveAskingOrSavingWithoutAsking() {
        AppHost.app();
        launchCalendar();
        HabitAddActivity add = add();
        type(add, R.id.habit_title, "Walk");
        add.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.todo_067), ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
        ask.findViewById(R.id.negative).performClick(); // discard
        AppHost.idle();
        assertTrue(add.isFinishing());
        assertEquals(0, Utils.db.getAllHabitCount());

        add = add();
        type(add, R.id.habit_title, "Walk");
        add.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick(); // save
        AppHost.idle();
        closed(add);
        // The first editor was discarded, so this saved row is the first one, id 1.
        assertEquals("Walk", Utils.db.getHabit(1).getTitle());

        Utils.savePrefs("TODO_ASK", true);
        add = add();
        type(add, R.id.habit_title, "Swim");
        // Captured before Back, so the identity check below proves that no new dialog was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        add.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertTrue(before == ShadowDialog.getLatestDialog());
        closed(add);
        assertEquals("Swim", Utils.db.getHabit(2).getTitle());
    }

    @Test
    public void firstAllowedDateForWeeklyAndMonthlyRules() {
        for (int offset = 0; offset < 7; offset++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, offset);
            // ByDay takes a DAY_OF_WEEK number as a string and returns the next date on that
            // weekday, today included when offset is 0.
            assertEquals(date(c), date(HabitAddActivity.ByDay(String.valueOf(c.get(Calendar.DAY_OF_WEEK)))));
        }
        // monthly: each day 1..31, and 32 = the last day, falls on the next date that has it
        for (int token = 1; token <= 32; token++) {
            Calendar c = Calendar.getInstance();
            // Walks forward from today until the day matches: token 31 in a 30-day month lands on
            // the 31st of a later month, and 32 lands on this month's last day.
            while (c.get(Calendar.DAY_OF_MONTH) != (token == 32 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : token))
                c.add(Calendar.DATE, 1);
            assertEquals("day " + token, date(c), date(HabitAddActivity.ByDays(String.valueOf(token))));
        }
    }

    @Test
    public void twelveAndTwentyFourHourTimes() {
        AppHost.app();
        // 12-hour mode shows a stored time and saves it back unchanged
        String[][] shown = {{"00:05", "00", "AM"}, {"11:40", "11", "AM"}, {"12:05", "12", "PM"}, {"19:05", "07", "PM"}};
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            String[] t = shown[i];
            // A separate repeat value per row keeps each one its own series, so saving one leaves
            // the others untouched.
            int id = ids[i] = seed("T", "2025010100003" + i, "D;0;0", day(0), t[0], "0");
            HabitAddActivity add = editRow(id);
            assertEquals(t[0], t[1], ((TextView) add.findViewById(R.id.time_hour)).getText().toString());
            assertEquals(t[0], t[2].equals("PM"), add.findViewById(R.id.time_pm).isSelected());
            click(add, R.id.habit_save);
            // Opened and saved with no change, the stored time must stay exactly the same.
            assertEquals(t[0], Utils.db.getHabit(id).getTime());
        }
        // typed: 12 AM is midnight, 0 PM is noon
        HabitAddActivity add = editRow(ids[1]);
        // 11:40 with the hour changed to 12, still AM, is saved as 00:40, midnight.
        type(add, R.id.time_hour, "12");
        click(add, R.id.habit_save);
        assertEquals("00:40", Utils.db.getHabit(ids[1]).getTime());
        add = editRow(ids[1]);
        click(add, R.id.time_pm);
        // With PM and hour 0, the same row is saved as 12:40.
        type(add, R.id.time_hour, "0");
        click(add, R.id.habit_save);
        assertEquals("12:40", Utils.db.getHabit(ids[1]).getTime());

        // 24-hour mode: "+" and "-" step the focused field and wrap; 24 is saved as 00
        Utils.savePrefs("TIME_FORMAT", true);
        add = editRow(ids[3]);
        TextView hour = add.findViewById(R.id.time_hour);
        assertEquals("19", hour.getText().toString());
        // Focus decides which field the buttons step; here, the hour.
        hour.requestFocus();
        type(add, R.id.time_hour, "23");
        click(add, R.id.time_am);
        // 23 plus one wraps to 00, and minus one brings it back to 23.
        assertEquals("00", hour.getText().toString());
        click(add, R.id.time_pm);
        assertEquals("23", hour.getText().toString());
        type(add, R.id.time_hour, "24");
        click(add, R.id.habit_save);
        // Hour 24 is stored as 00; the minutes 05 remain from 19:05.
        assertEquals("00:05", Utils.db.getHabit(ids[3]).getTime());
    }

    @Test
    public void aMorningTimeTypedWithoutAmOrPmStaysInTheMorning() {
        TimeZone zone = TimeZone.getDefault();
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifts the default zone so that local time is about 6 am: at 03 UTC GMT+3, at 20 UTC
        // GMT+10 (30 - 20), keeping the offset between -12 and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", utc > 18 ? 30 - utc : 6 - utc))); // 6 am there
        try {
            // The app starts only after the zone change, so it sees the shifted local time.
            AppHost.app();
            launchCalendar();
            HabitAddActivity add = add();
            type(add, R.id.habit_title, "Walk");
            add.findViewById(R.id.time_hour).requestFocus();
            type(add, R.id.time_hour, "8");
            type(add, R.id.time_min, "30");
            click(add, R.id.habit_save);
            // 8:30 typed with no AM/PM tap is saved as 08:30, not moved to the evening.
            assertEquals("08:30", Utils.db.getHabit(1).getTime());
        } finally {
            // The original zone is restored even if an assertion fails, so later tests are
            // unaffected.
            TimeZone.setDefault(zone);
        }
    }
}
