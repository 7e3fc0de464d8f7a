package com.garvevik.calendar;

import static com.garvevik.calendar.MainScreenI4Test.barValue;
import static com.garvevik.calendar.MainScreenI4Test.cell;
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

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the main-screen jobs rest on, and the faults mended on their paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenI4Test.WrappingViewAnimator.class)
public class MainScreenRulesI4Test {

    static String shown(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void completionPercentagesWeighTheNewest14EntriesAndDayBarsCountSingleDays() throws Exception {
        fresh();
        for (int d = -15; d <= 0; d++) save("Read", day(d), "20240101000001", "D;0;0", "", d == 0 ? 0 : 1);
        for (int d = -1; d <= 0; d++) save("Run", day(d), "20240101000002", "D;0;0", "", 1);
        Habit span = save("Trip", day(0), "", "0", "", 1);
        span.setEndDate(day(2));
        Utils.db.updateHabit(span);
        save("Walk", day(0), "20240101000003", "D;0;0", "", 0);
        CalendarActivity a = launch();

        // newest first with weights 21..8 over 231, older entries ignored: Read misses today -> (20+...+8)/231
        View read = row(a, R.id.drag_recycler, "Read");
        assertTrue(shown(read, R.id.habit_percent), shown(read, R.id.habit_percent).startsWith("78"));
        click(read);
        assertEquals("78.79%", shown(dialog().getWindow().getDecorView(), R.id.percent));
        assertEquals("15/16", shown(dialog().getWindow().getDecorView(), R.id.status));
        dialog().dismiss();
        // day bar: the spanning "Trip" row is left out; Run done, Read and Walk not -> 1 of 3 = 33
        assertEquals(33, barValue(a, day(0)));
        assertEquals(100, barValue(a, day(-1)));
        // the drawer ring: all done / all rows
        assertEquals("90.00%", text(a, R.id.percent)); // 18 of 20
    }

    @Test
    public void crownPatchesTheTappedRowUnderAHolidayHeaderAndNotTheDayListFromTheRanking() throws Exception {
        fresh();
        Utils.savePrefs("CountryList", "Holiday_xx");
        Utils.savePrefs("xx", ":Founders Day_" + day(0));
        save("Read", day(0), "20240101000001", "D;0;0", "", 0);
        save("Swim", day(0), "20240101000002", "D;0;0", "", 0);
        CalendarActivity a = launch();
        RecyclerView list = a.findViewById(R.id.drag_recycler);
        assertEquals(3, list.getAdapter().getItemCount()); // header + 2 rows
        String last = shown(row(a, R.id.drag_recycler, 2), R.id.habit_title);

        click(row(a, R.id.drag_recycler, 2));
        click(dialog().findViewById(R.id.habit_action));
        click(dialog().findViewById(R.id.positive));
        assertEquals(last, shown(row(a, R.id.drag_recycler, 2), R.id.habit_title));
        assertEquals(View.VISIBLE, row(a, R.id.drag_recycler, 2).findViewById(R.id.habit_crown).getVisibility());
        assertEquals(View.GONE, row(a, R.id.drag_recycler, 1).findViewById(R.id.habit_crown).getVisibility());

        // from the ranking page (only the other series is ranked): its index is no day-list row
        click(a.findViewById(R.id.toolbar_nav));
        click(a.findViewById(R.id.nav_list));
        settle(a);
        click(row(a, R.id.ranking_recycler, 0));
        click(dialog().findViewById(R.id.habit_action));
        click(dialog().findViewById(R.id.positive));
        click(a.findViewById(R.id.ranking_nav));
        settle(a);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 1; i <= 2; i++)
            assertEquals(View.VISIBLE, row(a, R.id.drag_recycler, i).findViewById(R.id.habit_crown).getVisibility());
    }

    @Test
    public void deletingTheFilterHabitEndsTheFilter() throws Exception {
        fresh();
        Habit read = save("Read", day(0), "20240101000001", "D;0;0", "", 1);
        save("Run", day(0), "20240101000002", "D;0;0", "", 0);
        CalendarActivity a = launch();
        click(a.findViewById(R.id.toolbar_menu));
        RecyclerView cards = dialog().findViewById(R.id.habit_recyclerView);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1000);
        click(cards.findViewHolderForAdapterPosition(0).itemView);
        click(dialog().findViewById(R.id.positive));
        assertEquals(read.getId(), Utils.currentHabitId);

        Utils.db.deleteHabit(read); // as the editor's "delete" does, then its result reaches the calendar
        a.syncUpdateViews();
        AppHost.idle();
        assertEquals(-1, Utils.currentHabitId);
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_category).getVisibility());
        assertEquals(0, barValue(a, day(0)));
        assertEquals("0/1 completed", text(a, R.id.calendar_list_completed));

        // a recreated calendar (theme change) starts unfiltered, as its toolbar and list do
        Utils.currentHabitId = Utils.db.getAllHabitList().get(0).getId();
        CalendarActivity b = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        AppHost.idle();
        assertEquals(-1, Utils.currentHabitId);
    }

    @Test
    public void recycledRowsShowTheirRepeatLabelAgain() throws Exception {
        fresh();
        Utils.savePrefs("autoSaveRepeat", day(0));
        for (int i = 0; i < 24; i++) {
            Habit h = save("H" + i, day(0), "202401010000" + (10 + i), i < 12 ? "0" : "D;0;0", i < 12 ? "9" : "", 1);
            h.setTime(i < 12 ? "0" : "08:" + (10 + i)); // the rule-less rows come first
            Utils.db.updateHabit(h);
            if (i >= 12) save("H" + i, day(-1), "202401010000" + (10 + i), "D;0;0", "", 1); // counts 2
        }
        CalendarActivity a = launch();
        RecyclerView list = a.findViewById(R.id.drag_recycler);
        assertEquals(View.GONE, row(a, R.id.drag_recycler, 0).findViewById(R.id.habit_repeat).getVisibility());
        for (int i = 0; i < 30; i++) list.scrollBy(0, 150); // rows scrolled away are reused further down
        labels(list, R.id.habit_title, R.id.habit_repeat);

        // the ranking list the same way
        click(a.findViewById(R.id.toolbar_nav));
        click(a.findViewById(R.id.nav_list));
        settle(a);
        TabLayout tabs = a.findViewById(R.id.ranking_tabLayout);
        tabs.getTabAt(2).select(); // points: the rule-less rows first
        settle(a);
        RecyclerView ranking = a.findViewById(R.id.ranking_recycler);
        row(a, R.id.ranking_recycler, 0);
        for (int i = 0; i < 30; i++) ranking.scrollBy(0, 150);
        labels(ranking, R.id.ranking_title, R.id.ranking_repeat);
    }

    /** Rows H0..H11 have no rule (label hidden), H12..H23 repeat daily (label shown). */
    static void labels(RecyclerView list, int titleId, int repeatId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            int n = Integer.parseInt(shown(v, titleId).substring(1));
            assertEquals("H" + n, n < 12 ? View.GONE : View.VISIBLE, v.findViewById(repeatId).getVisibility());
        }
    }

    @Test
    public void afterSwipingTheCounterStillCountsTheSelectedDay() throws Exception {
        fresh();
        save("Read", day(0), "20240101000001", "D;0;0", "", 0);
        CalendarActivity a = launch();
        ViewPager pager = a.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        AppHost.idle();
        click(row(a, R.id.drag_recycler, 0).findViewById(R.id.habit_flipView));
        assertEquals("1/1 completed", text(a, R.id.calendar_list_completed));
    }
}
