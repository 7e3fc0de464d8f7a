/*
 * These tests drive the main calendar screen past its basics: the one-habit filter, the drawer
 * with its completion ring, the ranking page with its sort tabs and sheet, the crown page, the
 * exit backup dialog and the daily auto-repeat. Each test resets with fresh(), writes rows with
 * MainScreenTest.save, and only then launches, since the screen reads the database when it starts.
 * The helpers here open drawer pages and read ranking rows on top of MainScreenTest's tx, vis,
 * row, bar and tap. The weighted percentages in the comments give each series' newest entries the
 * weights 21, 20, 19 and so on, out of 231, which is 1 + 2 + … + 21.
 */
package com.garvevik.calendar;

import static com.garvevik.calendar.MainScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garvevik.habitx.R;
import com.garvevik.lib.chart.data.LineDataSet;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

/** Filter, drawer, ranking and crown pages, exit and the daily auto-repeat from the app's start, then the rules they rest on and the faults mended on their paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenMoreTest {

    /** Read 3 of 3 done, Run 1 of 2 (10 pts), Swim 2 of 2 (1 pt) since 20 days; drawer open. */
    static CalendarActivity threeSeries() throws Exception {
        // Setting autoSaveRepeat to today keeps the launch from adding auto entries, so exactly
        // these 7 rows exist: Read 3, Run 2 and Swim 2.
        fresh();
        for (int d = -2; d <= 0; d++) save("Read", day(d), "1", D, "", 1);
        save("Run", day(-1), "2", D, "10", 0);
        save("Run", day(0), "2", D, "10", 1);
        save("Swim", day(-20), "3", "W;0;0", "1", 1);
        save("Swim", day(-13), "3", "W;0;0", "1", 1);
        Utils.savePrefs("autoSaveRepeat", day(0));
        CalendarActivity a = launch();
        tap(a, R.id.toolbar_nav);
        settle(a);
        return a;
    }

    /** Opens a page from the drawer (ranking or crown), as the user does. */
    static void open(CalendarActivity a, int nav) throws Exception {
        tap(a, R.id.toolbar_nav);
        tap(a, nav);
        settle(a);
    }

    static CalendarActivity launchOn(int nav) throws Exception {
        CalendarActivity a = launch();
        open(a, nav);
        return a;
    }

    static String ranks(CalendarActivity a) {
        String s = "";
        // Reads the first three ranked rows as number plus title plus a space, for example "01Read
        // 02Swim 03Run ".
        for (int i = 0; i < 3; i++) s += tx(row(a, RANK, i), R.id.ranking_number) + tx(row(a, RANK, i), R.id.ranking_title) + " ";
        return s;
    }

    static void pickFirstCard(CalendarActivity a) {
        tap(a, R.id.toolbar_menu);
        // The dialog's list is measured and laid out by hand so that a holder exists at position 0
        // to click.
        RecyclerView cards = dialog().findViewById(R.id.habit_recyclerView);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1000);
        click(cards.findViewHolderForAdapterPosition(0).itemView);
        tap(dialog(), R.id.positive);
    }

    @Test
    public void filterTheCalendarByOneHabit() throws Exception {
        fresh();
        Habit read = save("Read", day(0), "1", D, "", 1);
        save("Run", day(0), "2", D, "", 0);
        CalendarActivity a = launch();
        pickFirstCard(a);
        assertEquals(read.getId(), Utils.currentHabitId);
        assertEquals(View.VISIBLE, vis(a, R.id.toolbar_category));
        // Under the filter, only the done Read entry counts toward the bar, so it shows 100.
        // Unfiltered, it is 1 of 2, which is 50.
        assertEquals(100, bar(a, day(0)));

        tap(a, R.id.toolbar_menu);
        tap(dialog(), R.id.negative);
        assertEquals(-1, Utils.currentHabitId);
        assertEquals(50, bar(a, day(0)));

        pickFirstCard(a); // deleting the filter habit (the editor's delete, then its result) ends the filter
        // Deleting the filtered habit and then syncing must drop the filter. Only Run, not done,
        // is left, so the bar reads 0.
        Utils.db.deleteHabit(read);
        a.syncUpdateViews();
        AppHost.idle();
        assertEquals(-1, Utils.currentHabitId);
        assertEquals(View.GONE, vis(a, R.id.toolbar_category));
        assertEquals(0, bar(a, day(0)));
        pickFirstCard(a);
        // A newly built activity must start with no filter, even though one was picked just
        // before.
        Robolectric.buildActivity(CalendarActivity.class).setup(); // recreated (theme change): unfiltered
        assertEquals(-1, Utils.currentHabitId);
    }

    @Test
    public void drawerShowsTheRingAndOpensItsPages() throws Exception {
        CalendarActivity a = threeSeries();
        assertTrue(a.isOpenDrawer());
        // 6 of the 7 entries are done (all 3 Read, Run today, and both Swim), and 6/7 = 85.71%.
        assertEquals("85.71%", tx(a, R.id.percent)); // 6 of 7 entries done
        tap(a, R.id.nav_list);
        settle(a);
        assertEquals(View.VISIBLE, vis(a, R.id.rankingView));
        tap(a, R.id.ranking_nav);
        settle(a);
        assertEquals(View.VISIBLE, vis(a, R.id.calendarView)); // the drawer returns to the calendar
        tap(a, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rankingTabsSortAndAreSaved() throws Exception {
        CalendarActivity a = threeSeries();
        tap(a, R.id.nav_list);
        settle(a);
        // Read done 3 of 3 gives 21+20+19 = 60. Swim 2 of 2 gives 21+20 = 41. Run, with only today
        // done, gives 21.
        assertEquals("01Read 02Swim 03Run ", ranks(a)); // weighted %: 60, 41, 21 of 231
        TabLayout tabs = a.findViewById(R.id.ranking_tabLayout);
        tabs.getTabAt(2).select();
        AppHost.idle();
        // Tab 2 sorts by points, and its index is saved as rankingSortBy. Run has 10 points, Swim
        // has 2 × 1, and Read has none.
        assertEquals("01Run 02Swim 03Read ", ranks(a)); // points: 10, 2, 0
        assertEquals(2, Utils.pref.getInt("rankingSortBy", -1));
        tabs.getTabAt(0).select();
        AppHost.idle();
        assertEquals("01Read 02Swim 03Run ", ranks(a)); // done: 3, 2, 1
    }

    @Test
    public void todaysEntryOfAHabitWithANonNumericPointKeepsTheRankingPage() throws Exception {
        fresh();
        // The point "." is not numeric. The sheet must show "0 pts" for it rather than failing.
        save("Gym", day(-1), "1", D, ".", 1);
        Utils.savePrefs("autoSaveRepeat", day(0));
        CalendarActivity a = launchOn(R.id.nav_list);
        row(a, RANK, 0).performLongClick(); // "create today's entry" as on the day list, by progress
        AppHost.idle();
        tap(dialog(), R.id.positive);
        // Yesterday's entry plus the one made by the long press gives 2 rows for the series.
        assertEquals(2, Utils.db.getRepeatHabitList("1").size());
        tap(a, R.id.ranking_menu);
        assertEquals("0 pts", tx(dialog(), R.id.value2));
    }

    @Test
    public void rankingSheetDrawsTheYearAndTheBestCards() throws Exception {
        CalendarActivity a = threeSeries();
        tap(a, R.id.nav_list);
        settle(a);
        tap(a, R.id.ranking_menu);
        Dialog sheet = dialog();
        LineDataSet line = (LineDataSet) ((com.garvevik.lib.chart.charts.LineChart) sheet.findViewById(R.id.lineChart)).getData().getDataSetByIndex(0);
        // The year chart holds 12 entries.
        assertEquals(12, line.getEntryCount());
        assertEquals("100.00%", tx(sheet, R.id.value0));
        // The best points value is Run's single done entry of 10.
        assertEquals("10 pts", tx(sheet, R.id.value2));
        // The oldest entry is Swim's at day(-20), so the day count reads 20.
        assertEquals("20" + a.getString(R.string.habit_071), tx(sheet, R.id.value3));
    }

    @Test
    public void rankingSheetCountsWholeDaysAcrossAClockChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul")); // +02 in January 2016, +03 since that year
        try {
            fresh();
            save("Read", "2016-01-01", "1", D, "", 1);
            Utils.savePrefs("autoSaveRepeat", day(0));
            CalendarActivity a = launchOn(R.id.nav_list);
            tap(a, R.id.ranking_menu);
            // The expected count uses LocalDate, which has no time of day, so the zone's offset
            // change since that date must not shift the sheet's count by one.
            long days = ChronoUnit.DAYS.between(LocalDate.of(2016, 1, 1), LocalDate.now());
            assertEquals(days + a.getString(R.string.habit_071), tx(dialog(), R.id.value3));
        } finally {
            // Restored in finally so that later tests run in the default zone, even after a failed
            // assert.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void crownPageShowsOneCardPerCrownedSeries() throws Exception {
        fresh();
        for (int d = -1; d <= 0; d++) save("Read", day(d), "1", D, "2", 1);
        for (Habit h : Utils.db.getAllHabitList()) {
            h.setCrown(1);
            Utils.db.updateHabit(h);
        }
        CalendarActivity a = launchOn(R.id.nav_crown);
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.crown_recycler)).getAdapter().getItemCount());
        View item = row(a, R.id.crown_recycler, 0);
        String card = AppHost.texts(item);
        // Both Read rows are done at 2 points each, so the one card shows 2 + 2 = 4.
        assertTrue(card, card.startsWith("Read") && card.contains(String.format(a.getString(R.string.habit_019), "4")));
        // the card spans the list, so its title has room
        assertEquals(1080, item.getWidth());
        assertTrue(item.findViewById(R.id.crown_title).getWidth() > 0);
    }

    @Test
    public void crownCardTappedWhileTheListReloadsDoesNothing() throws Exception {
        fresh();
        Habit h = save("Read", day(0), "1", D, "", 1);
        h.setCrown(1);
        Utils.db.updateHabit(h);
        CalendarActivity a = launchOn(R.id.nav_crown);
        // The action view is taken from the old layout, before the uncrown and reload below.
        View action = row(a, R.id.crown_recycler, 0).findViewById(R.id.crown_action);
        h.setCrown(0); // restarted, and the page reloads
        Utils.db.updateHabit(h);
        a.syncUpdateViews();
        Dialog before = dialog();
        action.performClick(); // before the list is laid out again
        // Identity comparison: the stale tap must open no new dialog, so the latest dialog is
        // still the one from before.
        assertTrue(before == dialog());
    }

    @Test
    public void exitBacksUpAndShowsThePromo() throws Exception {
        fresh();
        save("Read", day(0), "1", D, "", 0);
        CalendarActivity a = launch();
        // Flipping the row changes the data, so leaving the app must write a backup.
        click(row(a, LIST, 0).findViewById(R.id.habit_flipView)); // a change to back up
        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        // The first back press shows the promo dialog. Tapping its image starts a store page.
        assertEquals(a.getString(R.string.comment_10), tx(dialog(), R.id.ad_text));
        tap(dialog(), R.id.ad_imageView);
        assertEquals("market://details?id=com.enex7.vivibook", shadowOf(a).getNextStartedActivity().getDataString());
        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        // The second back press shows the exit dialog, and its positive button finishes the
        // activity. Exactly one file is then expected in the backup directory.
        tap(dialog(), R.id.positive);
        assertTrue(a.isFinishing());
        assertEquals(1, new File(PathUtils.DIRECTORY_BACKUP).list().length);
    }

    @Test
    public void dailyAutoRepeatFillsTheDaysSinceTheLastEntry() throws Exception {
        fresh();
        save("Read", day(-3), "1", D, "", 1);
        CalendarActivity a = launch();
        // With no autoSaveRepeat pref, the launch fills day(-2), day(-1) and today after the
        // day(-3) row, giving 4 rows. Only today's is shown, and it is not done, so the counter
        // reads "0/1".
        assertEquals(4, Utils.db.getRepeatHabitList("1").size());
        assertEquals("0/1 completed", tx(a, R.id.calendar_list_completed));
    }

    @Test
    public void percentagesWeighTheNewest14AndDayBarsCountSingleDays() throws Exception {
        fresh();
        // Read has 16 daily rows from day(-15) to today, all done except today's.
        for (int d = -15; d <= 0; d++) save("Read", day(d), "1", D, "", d == 0 ? 0 : 1);
        for (int d = -1; d <= 0; d++) save("Run", day(d), "2", D, "", 1);
        // An empty repeat and rule "0", with an end date two days on, makes Trip an entry that
        // spans several days.
        Habit span = save("Trip", day(0), "", "0", "", 1);
        span.setEndDate(day(2));
        Utils.db.updateHabit(span);
        save("Walk", day(0), "3", D, "", 0);
        CalendarActivity a = launch();
        click(row(a, LIST, "Read"));
        // The newest 14 rows get weights 21 down to 8. Today (21) was missed, so (20 + … + 8) =
        // 182, and 182/231 = 78.79%.
        assertEquals("78.79%", tx(dialog(), R.id.percent)); // today missed: (20+...+8)/231, older ones ignored
        assertEquals("15/16", tx(dialog(), R.id.status));
        // Today, the bar counts Read, Run and Walk, and only Run is done: 1/3 truncates to 33.
        // Yesterday, Read and Run are both done, which gives 100.
        assertEquals(33, bar(a, day(0))); // Run of Read, Run, Walk; the spanning Trip is left out
        assertEquals(100, bar(a, day(-1)));
        // Done entries are Read 15, Run 2 and Trip 1, which makes 18. The total is Read 16, Run 2,
        // Trip 1 and Walk 1, which makes 20.
        assertEquals("90.00%", tx(a, R.id.percent)); // ring: 18 of 20
    }

    @Test
    public void crownPatchesTheTappedRowUnderAHolidayAndNotTheDayListFromTheRanking() throws Exception {
        fresh();
        Utils.savePrefs("CountryList", "Holiday_xx");
        Utils.savePrefs("xx", ":Founders Day_" + day(0));
        save("Read", day(0), "1", D, "", 0);
        save("Swim", day(0), "2", D, "", 0);
        CalendarActivity a = launch();
        String last = tx(row(a, LIST, 2), R.id.habit_title); // rows: header, 2 habits
        click(row(a, LIST, 2));
        tap(dialog(), R.id.habit_action);
        tap(dialog(), R.id.positive);
        // The holiday header sits at position 0. Crowning row 2 must update that row itself, not
        // the row at 2 before the header is counted, so the same title stays at 2 and row 1
        // remains uncrowned.
        assertEquals(last, tx(row(a, LIST, 2), R.id.habit_title));
        assertEquals(View.GONE, vis(row(a, LIST, 1), R.id.habit_crown));

        open(a, R.id.nav_list); // the other one, crowned from the ranking page
        click(row(a, RANK, 0));
        tap(dialog(), R.id.habit_action);
        tap(dialog(), R.id.positive);
        tap(a, R.id.ranking_nav);
        settle(a);
        // The habit crowned from the ranking page must show its crown on the day list once the
        // calendar is back.
        assertEquals(View.VISIBLE, vis(row(a, LIST, 1), R.id.habit_crown));
    }

    @Test
    public void recycledRowsShowTheirRepeatLabelAgainAndTheCounterFollowsTheSelectedDay() throws Exception {
        fresh();
        Utils.savePrefs("autoSaveRepeat", day(0));
        for (int i = 0; i < 24; i++) { // H0..H11 have no rule, H12..H23 repeat daily and come later
            // H0 to H11 have rule "0", time "0" and point "9". H12 to H23 repeat daily at times
            // from 08:22 to 08:33, and each also gets a row yesterday.
            Habit h = save("H" + i, day(0), "" + (10 + i), i < 12 ? "0" : D, i < 12 ? "9" : "", 1);
            h.setTime(i < 12 ? "0" : "08:" + (10 + i));
            Utils.db.updateHabit(h);
            if (i >= 12) save("H" + i, day(-1), "" + (10 + i), D, "", 1);
        }
        CalendarActivity a = launch();
        labels(a, LIST, R.id.habit_title, R.id.habit_repeat);
        ViewPager pager = a.findViewById(R.id.viewPager);
        // All 24 of today's rows start done. After the swipe, checking H0 undoes it, and the
        // counter must still count today: 23/24.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false); // swipe, then check off H0
        AppHost.idle();
        ((RecyclerView) a.findViewById(LIST)).scrollToPosition(0);
        click(row(a, LIST, 0).findViewById(R.id.habit_flipView));
        assertEquals("23/24 completed", tx(a, R.id.calendar_list_completed));

        open(a, R.id.nav_list);
        ((TabLayout) a.findViewById(R.id.ranking_tabLayout)).getTabAt(2).select(); // rule-less first
        labels(a, RANK, R.id.ranking_title, R.id.ranking_repeat);
    }

    /** Scrolls the list so rows scrolled away are reused further down, then checks each shown label. */
    static void labels(CalendarActivity a, int listId, int titleId, int repeatId) {
        RecyclerView list = a.findViewById(listId);
        row(a, listId, 0);
        // Thirty scrolls of 150 px move 4500 px, so holders that scrolled off are rebound to rows
        // further down.
        for (int i = 0; i < 30; i++) list.scrollBy(0, 150);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The habit number comes from the title after its leading "H". Rows H0 to H11 must
            // have the repeat label hidden, and all others must show it.
            int n = Integer.parseInt(tx(list.getChildAt(i), titleId).substring(1));
            assertEquals("H" + n, n < 12 ? View.GONE : View.VISIBLE, vis(list.getChildAt(i), repeatId));
        }
    }
}
