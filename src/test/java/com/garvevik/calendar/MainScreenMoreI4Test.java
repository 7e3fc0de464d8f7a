package com.garvevik.calendar;

import static com.garvevik.calendar.MainScreenI4Test.click;
import static com.garvevik.calendar.MainScreenI4Test.day;
import static com.garvevik.calendar.MainScreenI4Test.dialog;
import static com.garvevik.calendar.MainScreenI4Test.fresh;
import static com.garvevik.calendar.MainScreenI4Test.launch;
import static com.garvevik.calendar.MainScreenI4Test.row;
import static com.garvevik.calendar.MainScreenI4Test.save;
import static com.garvevik.calendar.MainScreenI4Test.settle;
import static com.garvevik.calendar.MainScreenI4Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.habitx.R;
import com.garvevik.lib.chart.charts.LineChart;
import com.garvevik.lib.chart.data.LineDataSet;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Jobs 10 to 16 of the main screen, each from the app's start on habits of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenI4Test.WrappingViewAnimator.class)
public class MainScreenMoreI4Test {

    static String titles(CalendarActivity a, int recyclerId) {
        RecyclerView rv = a.findViewById(recyclerId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(a, recyclerId, i);
            sb.append(((TextView) v.findViewById(R.id.ranking_number)).getText()).append(' ')
                    .append(((TextView) v.findViewById(R.id.ranking_title)).getText()).append(';');
        }
        return sb.toString();
    }

    /** Three series: Read 3 done of 3 (no points), Run 1 done today of 2 (10 pts each), Swim 2 done long ago of 2. */
    static void threeSeries() {
        for (int d = -2; d <= 0; d++) save("Read", day(d), "20240101000001", "D;0;0", "", 1);
        save("Run", day(-1), "20240101000002", "D;0;0", "10", 0);
        save("Run", day(0), "20240101000002", "D;0;0", "10", 1);
        save("Swim", day(-20), "20240101000003", "W;0;0", "1", 1);
        save("Swim", day(-13), "20240101000003", "W;0;0", "1", 1);
        Utils.savePrefs("autoSaveRepeat", day(0));
    }

    @Test
    public void job10FilterTheCalendarByOneHabit() throws Exception {
        fresh();
        Habit read = save("Read", day(0), "20240101000001", "D;0;0", "", 1);
        save("Run", day(0), "20240101000002", "D;0;0", "", 0);
        CalendarActivity a = launch();
        assertEquals(50, MainScreenI4Test.barValue(a, day(0)));

        click(a.findViewById(R.id.toolbar_menu));
        Dialog sheet = dialog();
        click(sheet.findViewById(R.id.positive)); // nothing picked yet
        assertEquals(a.getString(R.string.habit_021), MainScreenI4Test.toast());
        RecyclerView cards = sheet.findViewById(R.id.habit_recyclerView);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1000);
        click(cards.findViewHolderForAdapterPosition(0).itemView);
        MainScreenI4Test.shot(sheet, "i4-job10-filter-sheet");
        click(sheet.findViewById(R.id.positive));
        assertEquals(read.getId(), Utils.currentHabitId);
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_category).getVisibility());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.drag_recycler)).getAdapter().getItemCount());
        assertEquals(100, MainScreenI4Test.barValue(a, day(0)));

        click(a.findViewById(R.id.toolbar_menu));
        click(dialog().findViewById(R.id.negative));
        assertEquals(-1, Utils.currentHabitId);
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_category).getVisibility());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.drag_recycler)).getAdapter().getItemCount());
        assertEquals(50, MainScreenI4Test.barValue(a, day(0)));
    }

    @Test
    public void job11DrawerShowsTheRingAndOpensItsPages() throws Exception {
        fresh();
        threeSeries();
        CalendarActivity a = launch();
        click(a.findViewById(R.id.toolbar_nav));
        settle(a);
        assertTrue(a.isOpenDrawer());
        assertEquals("85.71%", text(a, R.id.percent)); // 6 of 7 entries done
        AppHost.screenshot(a, "i4-job11-drawer");

        click(a.findViewById(R.id.nav_list));
        settle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rankingView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.calendarView).getVisibility());
        click(a.findViewById(R.id.ranking_nav));
        settle(a);
        assertEquals("opening the drawer from a page returns to the calendar", View.VISIBLE, a.findViewById(R.id.calendarView).getVisibility());
        click(a.findViewById(R.id.nav_crown));
        settle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.crownView).getVisibility());
        click(a.findViewById(R.id.crown_nav));
        settle(a);
        click(a.findViewById(R.id.nav_settings));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void job12RankingTabsSortAndAreSaved() throws Exception {
        fresh();
        threeSeries();
        CalendarActivity a = launch();
        click(a.findViewById(R.id.toolbar_nav));
        click(a.findViewById(R.id.nav_list));
        settle(a);
        AppHost.screenshot(a, "i4-job12-ranking");
        // default tab 1: weighted % (Read 21+20+19, Swim 21+20, Run 21)
        assertEquals("01 Read;02 Swim;03 Run;", titles(a, R.id.ranking_recycler));
        TabLayout tabs = a.findViewById(R.id.ranking_tabLayout);
        tabs.getTabAt(2).select();
        AppHost.idle();
        assertEquals("01 Run;02 Swim;03 Read;", titles(a, R.id.ranking_recycler));
        assertEquals(2, Utils.pref.getInt("rankingSortBy", -1));
        tabs.getTabAt(0).select();
        AppHost.idle();
        assertEquals("01 Read;02 Swim;03 Run;", titles(a, R.id.ranking_recycler));
        assertEquals("3" + a.getString(R.string.habit_030), ((TextView) row(a, R.id.ranking_recycler, 0).findViewById(R.id.ranking_percent)).getText().toString());
    }

    @Test
    public void job13RankingSheetDrawsTheYearAndTheBestCards() throws Exception {
        fresh();
        threeSeries();
        CalendarActivity a = launch();
        click(a.findViewById(R.id.toolbar_nav));
        click(a.findViewById(R.id.nav_list));
        settle(a);
        click(a.findViewById(R.id.ranking_menu));
        Dialog sheet = dialog();
        assertTrue(sheet.isShowing());
        MainScreenI4Test.shot(sheet, "i4-job13-ranking-sheet");
        LineChart chart = sheet.findViewById(R.id.lineChart);
        LineDataSet line = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(12, line.getEntryCount());
        String ym = day(0).substring(0, 7); // the last point is this month's completion rate
        assertEquals(100f * Utils.db.getAllHabitStatusCount(ym) / Utils.db.getAllHabitCount(ym), line.getEntryForIndex(11).getY(), 0.01f);
        assertEquals("100.00%", ((TextView) sheet.findViewById(R.id.value0)).getText().toString()); // best rate
        assertEquals("3", ((TextView) sheet.findViewById(R.id.value1)).getText().toString()); // most done
        assertEquals("10 pts", ((TextView) sheet.findViewById(R.id.value2)).getText().toString()); // most points
        assertEquals("20" + a.getString(R.string.habit_071), ((TextView) sheet.findViewById(R.id.value3)).getText().toString()); // longest running
    }

    @Test
    public void job14CrownPageShowsOneCardPerCrownedSeries() throws Exception {
        fresh();
        Habit a1 = save("Read", day(-1), "20240101000001", "D;0;0", "2", 1);
        Habit a2 = save("Read", day(0), "20240101000001", "D;0;0", "2", 1);
        for (Habit h : new Habit[]{a1, a2}) {
            h.setCrown(1);
            Utils.db.updateHabit(h);
        }
        save("Run", day(0), "20240101000002", "D;0;0", "", 0);
        CalendarActivity a = launch();
        click(a.findViewById(R.id.toolbar_nav));
        click(a.findViewById(R.id.nav_crown));
        settle(a);
        AppHost.screenshot(a, "i4-job14-crown");
        RecyclerView crowns = a.findViewById(R.id.crown_recycler);
        assertEquals(1, crowns.getAdapter().getItemCount());
        String card = AppHost.texts(row(a, R.id.crown_recycler, 0));
        assertTrue(card, card.startsWith("Read"));
        assertTrue(card, card.contains(String.format(a.getString(R.string.habit_019), "4")));
        assertTrue(card, card.contains(String.format(a.getString(R.string.habit_012), 2)));
    }

    @Test
    public void job15ExitBacksUpAndShowsThePromo() throws Exception {
        fresh();
        save("Read", day(0), "20240101000001", "D;0;0", "", 0);
        CalendarActivity a = launch();
        click(row(a, R.id.drag_recycler, 0).findViewById(R.id.habit_flipView)); // a change to back up

        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        Dialog ad = dialog();
        MainScreenI4Test.shot(ad, "i4-job15-promo");
        assertEquals(a.getString(R.string.comment_10), ((TextView) ad.findViewById(R.id.ad_text)).getText().toString());
        click(ad.findViewById(R.id.ad_imageView));
        assertEquals("market://details?id=com.enex7.vivibook", shadowOf(a).getNextStartedActivity().getDataString());

        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        click(dialog().findViewById(R.id.positive));
        assertTrue(a.isFinishing());
        String[] backups = new File(PathUtils.DIRECTORY_BACKUP).list();
        assertTrue(backups != null && backups.length == 1);

        // with the notebook app installed the promo and its link turn to the diary app
        PackageInfo notebook = new PackageInfo();
        notebook.packageName = "com.enex7.vivibook";
        shadowOf(a.getPackageManager()).installPackage(notebook);
        CalendarActivity b = launch();
        b.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertEquals(b.getString(R.string.comment_11), ((TextView) dialog().findViewById(R.id.ad_text)).getText().toString());
        click(dialog().findViewById(R.id.ad_text_layout));
        assertEquals("market://details?id=com.enex5.decodiary", shadowOf(b).getNextStartedActivity().getDataString());
    }

    @Test
    public void job16DailyAutoRepeatFillsTheDaysSinceTheLastEntry() throws Exception {
        fresh();
        save("Read", day(-3), "20240101000001", "D;0;0", "", 1);
        Habit crowned = save("Old", day(-3), "20240101000002", "D;0;0", "", 1);
        crowned.setCrown(1);
        Utils.db.updateHabit(crowned);
        CalendarActivity a = launch();
        assertEquals(4, Utils.db.getRepeatHabitList("20240101000001").size());
        assertEquals("crowned series stop repeating", 1, Utils.db.getRepeatHabitList("20240101000002").size());
        assertEquals("0/1 completed", text(a, R.id.calendar_list_completed));
        assertEquals("Read", ((TextView) row(a, R.id.drag_recycler, 0).findViewById(R.id.habit_title)).getText().toString());
    }
}
