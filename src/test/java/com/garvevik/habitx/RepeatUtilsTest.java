/*
 * Checks RepeatUtils.autoSaveRepeat and its static rule matchers under Robolectric, against the
 * app's live database. The first two tests seed habits through Utils.db with saveHabit, dated
 * relative to today by daysAgo. They then run autoSaveRepeat and read back the rows that share a
 * repeat key through getRepeatHabitList and getLastRepeatHabit. isByDay and isByDays need no
 * database and are checked on fixed calendar dates.
 */
package com.garvevik.habitx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** The daily auto-creation of repeat entries, and the repeat rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RepeatUtilsTest {

    /**
     * Gives the date that many days before today as yyyy-MM-dd, the form saveHabit stores, so
     * assertions can compare strings; Locale.US keeps the digits ASCII whatever the default locale
     * is, and 0 gives today.
     */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /**
     * Stores one habit with an end date of "0"; the repeat key ties it to the entries
     * autoSaveRepeat creates later, and rule is the repeat rule string. Status 1 sets it apart
     * from the created entries, which the test expects to start at 0.
     */
    private static void saveHabit(String repeat, String rule, String date) {
        Habit habit = new Habit();
        habit.setTitle("Walk " + repeat);
        habit.setDate(date);
        habit.setEndDate("0");
        habit.setTime("08:00");
        habit.setReminder("0");
        habit.setRepeat(repeat);
        habit.setRule(rule);
        habit.setCategory("category_01―#734ACC");
        habit.setPoint("5");
        habit.setNote("");
        habit.setItems("");
        habit.setStatus(1);
        Utils.db.CreateHabit(habit);
    }

    @Test
    public void autoSaveRepeatFillsMissedDaysOncePerDay() {
        BaseApplication app = AppHost.app();
        // Daily rule with its last entry three days back: the run adds entries for two days ago,
        // yesterday and today, which with the seed makes four rows.
        saveHabit("20240101000000", "D;0;0", daysAgo(3));
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers weekdays from Sunday as 1, so using today's DAY_OF_WEEK makes both
        // seven days ago and today match the weekly rule, while the seed sits eight days back.
        saveHabit("20240101000001", "W;0;" + weekday, daysAgo(8));

        new RepeatUtils(app).autoSaveRepeat();

        ArrayList<Habit> daily = Utils.db.getRepeatHabitList("20240101000000");
        assertEquals(4, daily.size());
        for (Habit h : daily) {
            // The seed keeps the status it was saved with, so only the created rows are checked.
            if (!h.getDate().equals(daysAgo(3)))
                assertEquals("new entries start open", 0, h.getStatus());
        }
        // Exactly one daily entry carries today's date, so today is not filled in twice by the
        // catch-up.
        assertEquals(1, Utils.db.getAllHabitListForDate(daysAgo(0)).stream()
                .filter(h -> h.getRepeat().equals("20240101000000")).count());
        // weekly: only the first matching day after the last entry (a week ago) is created
        ArrayList<Habit> weekly = Utils.db.getRepeatHabitList("20240101000001");
        assertEquals(2, weekly.size());
        assertEquals(daysAgo(7), Utils.db.getLastRepeatHabit("20240101000001").getDate());

        new RepeatUtils(app).autoSaveRepeat();
        assertEquals("a second run the same day adds nothing", 4, Utils.db.getRepeatHabitList("20240101000000").size());
    }

    @Test
    public void newEntriesStartWithTheirItemsUnticked() {
        BaseApplication app = AppHost.app();
        // Seeds yesterday's entry and ticks its first item, so the entry copied for today starts
        // from a list with one item ticked.
        saveHabit("20240101000002", "D;0;0", daysAgo(1));
        Habit last = Utils.db.getLastRepeatHabit("20240101000002");
        last.setItems("Shoes∀1∀Water∀0∀");
        Utils.db.updateHabit(last);

        new RepeatUtils(app).autoSaveRepeat();
        // The item names carry over while the flag after each name goes back to 0.
        assertEquals("Shoes∀0∀Water∀0∀", Utils.db.getLastRepeatHabit("20240101000002").getItems());
    }

    @Test
    public void repeatRulesMatchWeekdaysAndMonthDays() {
        // 3 January 2024 is a Wednesday, DAY_OF_WEEK 4, so the list 2,4,6 matches it and 1,7 does
        // not; the rule value 0 matches it as well.
        Calendar wednesday = new GregorianCalendar(2024, Calendar.JANUARY, 3);
        assertTrue(RepeatUtils.isByDay(wednesday, "2,4,6"));
        assertFalse(RepeatUtils.isByDay(wednesday, "1,7"));
        assertTrue(RepeatUtils.isByDay(wednesday, "0"));

        // 32 matches 28 February 2023, the last day of that month, but not 28 February 2024, and
        // it does match 29 February 2024, so 32 stands for the month's last day whatever its
        // length.
        assertTrue(RepeatUtils.isByDays(new GregorianCalendar(2023, Calendar.FEBRUARY, 28), "32"));
        assertFalse(RepeatUtils.isByDays(new GregorianCalendar(2024, Calendar.FEBRUARY, 28), "32"));
        assertTrue(RepeatUtils.isByDays(new GregorianCalendar(2024, Calendar.FEBRUARY, 29), "1,32"));
        // Plain day numbers match only their own day: 15 May matches 1,15, while 16 May matches
        // neither.
        assertTrue(RepeatUtils.isByDays(new GregorianCalendar(2024, Calendar.MAY, 15), "1,15"));
        assertFalse(RepeatUtils.isByDays(new GregorianCalendar(2024, Calendar.MAY, 16), "1,15"));
    }
}
