/*
 * These tests cover the main screen, and they also hold helpers that MainScreenMoreTest imports.
 * They check the month calendar and picker, the day list with holiday rows, check-off, the details
 * sheet, crowns and the long-press copy. Rows are written straight to the database with save() in
 * the shape the editor writes, and AppHost.launch starts the app, whose result is cast to
 * CalendarActivity. find() accepts an activity, a dialog or a view. row() forces a recycler to lay
 * out at 1080x2000 so holders exist. Dates are ISO strings built from the current default time
 * zone, so tests that change the zone put it back in finally.
 */
package com.garvevik.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garvevik.habitx.HabitAddActivity;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

/** The main screen from the app's start (AppHost.launch), on habits of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * "%tF" formats as yyyy-MM-dd, so day(1) on 31 December gives the next year's 1 January.
     */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return String.format("%tF", cal);
    }

    /** A row as HabitAddActivity writes it, saved through the app's DB helper. */
    public static Habit save(String title, String date, String repeat, String rule, String point, int status) {
        Habit h = new Habit();
        h.setTitle(title);
        h.setDate(date);
        h.setEndDate("0");
        h.setTime("0");
        h.setReminder("0");
        h.setRepeat(repeat);
        h.setRule(rule);
        h.setCategory("category_05―#E91E63");
        h.setPoint(point);
        h.setNote("");
        h.setItems("");
        h.setStatus(status);
        // The id comes from CreateHabit's return, cast to int, and is set on the returned object
        // so that callers can update or look up the row.
        h.setId((int) Utils.db.CreateHabit(h));
        return h;
    }

    /** Past the intro. */
    static void fresh() throws Exception {
        AppHost.app();
        // With the intro marked as seen, the launch lands on the calendar.
        Utils.savePrefs("isIntro", true);
    }

    static CalendarActivity launch() {
        return (CalendarActivity) AppHost.launch();
    }

    static CalendarDayView cell(Activity a, String date) {
        // Only the month pages the pager has created are searched. Disabled cells are skipped, and
        // no match throws AssertionError.
        ViewGroup pager = a.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup month = (ViewGroup) pager.getChildAt(i);
            for (int w = 0; w < month.getChildCount(); w++) {
                ViewGroup week = (ViewGroup) month.getChildAt(w);
                for (int d = 0; d < week.getChildCount(); d++) {
                    CalendarDayView v = (CalendarDayView) week.getChildAt(d);
                    if (v.isEnabled() && String.format("%tF", v.getDay().getDay()).equals(date)) return v;
                }
            }
        }
        throw new AssertionError("no cell " + date);
    }

    /** The day cell's bar in %, -1 when hidden. */
    static int bar(Activity a, String date) throws Exception {
        ZzHorizontalProgressBar bar = cell(a, date).findViewById(R.id.calendar_progress);
        // Reads the private progress field by reflection. A hidden bar returns -1, so 0 means the
        // bar is shown but empty.
        Field f = ZzHorizontalProgressBar.class.getDeclaredField("progress");
        f.setAccessible(true);
        return bar.getVisibility() == View.VISIBLE ? f.getInt(bar) : -1;
    }

    static View find(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }

    static String tx(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    static int vis(Object in, int id) {
        return find(in, id).getVisibility();
    }

    static View row(Activity a, int recyclerId, int position) {
        RecyclerView rv = a.findViewById(recyclerId);
        // Measures and lays out exactly 1080x2000 so that the rows which fit are bound. A position
        // beyond them has no holder, and itemView then throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Activity a, int recyclerId, String title) {
        // The loop has no bound, so it ends either at the matching title or when row() throws past
        // the last bound row.
        for (int i = 0; ; i++) {
            View v = row(a, recyclerId, i);
            if (title.equals(tx(v, R.id.habit_title))) return v;
        }
    }

    /**
     * LIST is the day list and RANK is the ranking list.
     */
    static final int LIST = R.id.drag_recycler, RANK = R.id.ranking_recycler;
    static final String D = "D;0;0"; // daily, as HabitAddActivity writes the rule

    static void tap(Object in, int id) {
        click(find(in, id));
    }

    static void click(View v) {
        v.performClick();
        // Idles after each click so that the work the click posts runs before the next assert.
        AppHost.idle();
    }

    static void settle(Activity a) throws Exception {
        // Alternates an idle with an AppHost screenshot three times, then idles once more so that
        // work posted in the last round also runs.
        for (int i = 0; i < 3; i++) {
            AppHost.idle();
            AppHost.screenshot(a, "settle");
        }
        AppHost.idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return tx(ShadowToast.getLatestToast().getView(), R.id.toast_msg);
    }

    static String month(Calendar c) { // the title's form
        // Builds the title from the year and the 1-based month (Calendar.MONTH is 0-based) through
        // the same DateUtils.format.
        return DateUtils.format(String.valueOf(c.get(Calendar.YEAR)), String.valueOf(c.get(Calendar.MONTH) + 1));
    }

    @Test
    public void monthCalendarShowsDayBarsAndSwipes() throws Exception {
        fresh();
        // 2 is Calendar.MONDAY, so the week header must run from Mon to Sun.
        Utils.savePrefs("FIRST_DAY_OF_WEEK", 2);
        save("Read", day(0), "1", D, "", 1);
        save("Run", day(0), "2", D, "", 0);
        CalendarActivity a = launch();
        Calendar now = Calendar.getInstance();
        assertEquals(month(now), tx(a, R.id.list_ym_date));
        assertEquals("Mon", tx(a, R.id.calendar_week_0));
        assertEquals("Sun", tx(a, R.id.calendar_week_6));
        // One of two habits is done today, which gives 50.
        assertEquals(50, bar(a, day(0)));

        ViewPager pager = a.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        AppHost.idle();
        now.add(Calendar.MONTH, 1);
        assertEquals(month(now), tx(a, R.id.list_ym_date));
    }

    @Test
    public void monthPickerJumpsToTheChosenMonth() throws Exception {
        fresh();
        CalendarActivity a = launch();
        tap(a, R.id.list_ym_date);
        settle(a);
        assertEquals(View.VISIBLE, vis(a, R.id.calendar_menuView));
        Calendar next = Calendar.getInstance();
        // March 1 of next year: picker_right moves the picker on one year, and month3 picks March.
        next.set(next.get(Calendar.YEAR) + 1, Calendar.MARCH, 1);
        tap(a, R.id.picker_right);
        tap(a, R.id.month3);

        // Advances the test clock a second before the touch-down on the front view, which must
        // close the picker panel and leave the chosen month shown.
        SystemClock.sleep(1000);
        a.findViewById(R.id.calendar_frontView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle(a);
        assertEquals(View.GONE, vis(a, R.id.calendar_menuView));
        assertEquals(month(next), tx(a, R.id.list_ym_date));
    }

    @Test
    public void dayListShowsHolidayRowsPreviewsAndTheEmptyState() throws Exception {
        fresh();
        // CountryList points to the key "xx", whose value holds one holiday named for yesterday.
        Utils.savePrefs("autoSaveRepeat", day(0)); // no auto entry today
        Utils.savePrefs("CountryList", "Holiday_xx");
        Utils.savePrefs("xx", ":Founders Day_" + day(-1));
        save("Read", day(-1), "1", D, "", 1);
        CalendarActivity a = launch();

        // Today has no rows, because Read is yesterday's and the auto entry is blocked, so the
        // empty view shows and its retry button opens the editor.
        assertEquals(View.VISIBLE, vis(a, R.id.calendar_list_empty));
        tap(a, R.id.errorview_retry);
        assertEquals(HabitAddActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(cell(a, day(-1)));
        assertEquals("1/1 completed", tx(a, R.id.calendar_list_completed));
        String shown = AppHost.texts(a.findViewById(LIST));
        // Yesterday's list begins with the holiday text before the Read row.
        assertTrue(shown, shown.startsWith("Founders Day | ") && shown.contains("Read"));

        click(cell(a, day(1)));
        // Tomorrow only previews the daily Read row: the counter shows the habit_066 text, and the
        // row has no flip view to check.
        assertEquals(a.getString(R.string.habit_066), tx(a, R.id.calendar_list_completed));
        assertEquals("Read", tx(row(a, LIST, 0), R.id.habit_title));
        assertEquals(View.GONE, vis(row(a, LIST, 0), R.id.habit_flipView));
    }

    @Test
    public void checkAndUncheckSavesStatusAndRedrawsTheDay() throws Exception {
        fresh();
        Habit h = save("Read", day(0), "1", D, "5", 0);
        CalendarActivity a = launch();
        assertEquals(0, bar(a, day(0)));

        View item = row(a, LIST, 0);
        TextView title = item.findViewById(R.id.habit_title);
        click(item.findViewById(R.id.habit_flipView));
        assertEquals(1, Utils.db.getHabit(h.getId()).getStatus());
        // Checking plays the sound through Utils.mediaPlayer to its end.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(Utils.mediaPlayer).getState());
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("1/1 completed", tx(a, R.id.calendar_list_completed));
        // Point "5" is shown as the score through habit_055.
        assertEquals(String.format(a.getString(R.string.habit_055), "5"), tx(item, R.id.habit_score));
        assertEquals(100, bar(a, day(0)));

        click(item.findViewById(R.id.habit_flipView));
        assertEquals(0, Utils.db.getHabit(h.getId()).getStatus());
        assertEquals("0/1 completed", tx(a, R.id.calendar_list_completed));
        assertEquals(0, bar(a, day(0)));
    }

    @Test
    public void checkingAHabitWithANonNumericPointShowsNoScore() throws Exception {
        fresh();
        Habit h = save("Read", day(0), "1", D, ".", 0);
        View item = row(launch(), LIST, 0);
        click(item.findViewById(R.id.habit_flipView));
        assertEquals(1, Utils.db.getHabit(h.getId()).getStatus());
        // A non-numeric point hides the score view, while the status is still saved as 1.
        assertEquals(View.GONE, item.findViewById(R.id.habit_score).getVisibility());
    }

    @Test
    public void detailsSheetShowsTheSeriesAndOpensTheEditor() throws Exception {
        fresh();
        save("Read", day(-2), "1", D, "2.5", 1);
        save("Read", day(-1), "1", D, "2.5", 0);
        Habit today = save("Read", day(0), "1", D, "2.5", 1);
        CalendarActivity a = launch();

        click(row(a, LIST, 0));
        Dialog sheet = dialog();
        assertEquals("2/3", tx(sheet, R.id.status));
        // Weights newest first are today 21, yesterday 20 and day(-2) 19. The done ones give 21 +
        // 19 = 40, and 40/231 = 17.32%.
        assertEquals("17.32%", tx(sheet, R.id.percent)); // (21+19)/231, newest first
        // Two done entries at 2.5 points each make 5.
        assertEquals(String.format(a.getString(R.string.habit_019), "5"), tx(sheet, R.id.point));

        tap(sheet, R.id.toolbar_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("mode", -1));
        // The editor opens in mode 1 on today's row, the one the sheet was opened from.
        assertEquals(today.getId(), edit.getIntExtra("habit_id", -1));
    }

    /** Sets a zone whose summer time began yesterday at noon (a 23-hour day); returns the old one. */
    public static TimeZone summerSinceYesterday() {
        TimeZone old = TimeZone.getDefault();
        // Yesterday is computed in GMT+01:00.
        Calendar y = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
        y.add(Calendar.DAY_OF_MONTH, -1);
        int m = y.get(Calendar.MONTH);
        // The zone has a raw offset of 0. Summer time starts on yesterday's month and day at 12 *
        // 3600000 ms (noon), adds 3600000 ms (one hour), and ends on day 1 six months later. For
        // example, if yesterday were 14 March, it would end on 1 September.
        TimeZone.setDefault(new SimpleTimeZone(0, "Summer", m, y.get(Calendar.DAY_OF_MONTH), 0, 12 * 3600000, (m + 6) % 12, 1, 0, 3600000));
        return old;
    }

    @Test
    public void detailsDayCountIsWholeDaysAcrossASummerTimeStart() throws Exception {
        TimeZone old = summerSinceYesterday();
        try {
            fresh();
            Utils.savePrefs("autoSaveRepeat", day(0));
            save("Read", day(-1), "1", D, "", 1);
            save("Read", day(0), "1", D, "", 0);
            CalendarActivity a = launch();
            click(row(a, LIST, 0));
            // Yesterday lasted only 23 hours, yet the count must still be the 2 whole days,
            // yesterday and today.
            assertEquals(String.format(a.getString(R.string.habit_012), 2), tx(dialog(), R.id.diffDay));
        } finally {
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void crownRestartOneAndRestartAll() throws Exception {
        fresh();
        save("Read", day(-1), "1", D, "", 1);
        Habit swim = save("Swim", day(0), "2", D, "", 0);
        CalendarActivity a = launch();

        click(row(a, LIST, "Swim"));
        tap(dialog(), R.id.habit_action);
        tap(dialog(), R.id.positive);
        assertEquals(1, Utils.db.getHabit(swim.getId()).getCrown());
        assertEquals(View.VISIBLE, vis(row(a, LIST, "Swim"), R.id.habit_crown));
        click(row(a, LIST, "Swim")); // restart it from the sheet
        // On a crowned habit, the sheet's action button turns into the restart text, habit_034.
        assertEquals(a.getString(R.string.habit_034), tx(dialog(), R.id.habit_action));
        tap(dialog(), R.id.habit_action);
        tap(dialog(), R.id.positive);
        assertEquals(0, Utils.db.getHabit(swim.getId()).getCrown());

        for (Habit h : Utils.db.getAllHabitList()) { // both crowned: "restart all" on the crown page
            h.setCrown(1);
            Utils.db.updateHabit(h);
        }
        a.syncUpdateViews();
        tap(a, R.id.toolbar_nav);
        tap(a, R.id.nav_crown); // the drawer's crown item
        tap(a, R.id.crown_menu);
        // Confirming restart-all on the crown page must clear every crown. Read's last row was
        // yesterday, so it must also get a row for today.
        tap(dialog(), R.id.positive);
        for (Habit h : Utils.db.getAllHabitList()) assertEquals(0, h.getCrown());
        assertEquals(2, Utils.db.getAllHabitListForDate(day(0)).size()); // Read's today, too
    }

    @Test
    public void longPressCreatesTodaysEntry() throws Exception {
        fresh();
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        // Gym repeats weekly on yesterday's weekday, so no entry is due for it today. Only Floss
        // is due, and it is done, which gives 100.
        save("Gym", day(-1), "1", "W;0;" + y.get(Calendar.DAY_OF_WEEK), "", 1);
        save("Floss", day(0), "2", D, "", 1);
        CalendarActivity a = launch();
        assertEquals(100, bar(a, day(0)));

        click(cell(a, day(-1)));
        // The long press on yesterday's Gym row asks to create today's entry, with habit_073
        // showing the habit's title.
        row(a, LIST, 0).performLongClick();
        AppHost.idle();
        assertEquals(String.format(a.getString(R.string.habit_073), "Gym"), tx(dialog(), R.id.dialog_content));
        tap(dialog(), R.id.positive);
        assertEquals(a.getString(R.string.habit_076), toast());
        java.util.List<Habit> today = Utils.db.getAllHabitListForDate(day(0));
        assertEquals(2, today.size()); // Gym's today, beside Floss
        assertTrue("Gym".equals(today.get(0).getTitle()) || "Gym".equals(today.get(1).getTitle()));
        // Today now has Floss done and Gym's new entry not done, 1 of 2, which gives 50.
        assertEquals(50, bar(a, day(0))); // today's bar on the page shown
    }
}
