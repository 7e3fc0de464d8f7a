package com.garvevik.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ViewAnimator;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewAnimator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

/** Jobs 3 to 9 of the main screen, each from the app's start (AppHost.launch) on habits of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenI4Test.WrappingViewAnimator.class)
public class MainScreenI4Test {

    /** Android's ViewAnimator wraps a child index past the last to 0 (FlipView unchecks so); Robolectric's shadow does not. */
    @Implements(ViewAnimator.class)
    public static class WrappingViewAnimator extends ShadowViewAnimator {
        @RealObject ViewAnimator real;

        @Implementation
        @Override
        protected void setDisplayedChild(int which) {
            int n = real.getChildCount();
            super.setDisplayedChild(which >= n ? 0 : which < 0 ? n - 1 : which);
        }
    }

    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /** A row as HabitAddActivity writes it (mode 0), saved through the app's own DB helper. */
    static Habit save(String title, String date, String repeat, String rule, String point, int status) {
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
        h.setFavorite(0);
        h.setStatus(status);
        h.setId((int) Utils.db.CreateHabit(h));
        return h;
    }

    /** Fresh app past the intro; habits saved by the caller before launch() are seen at start. */
    static void fresh() throws Exception {
        AppHost.app();
        // a new process: no click throttle left from an earlier test's clock, and sounds that play
        java.lang.reflect.Field last = Utils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Utils.savePrefs("isIntro", true);
    }

    static CalendarActivity launch() {
        Activity a = AppHost.launch();
        assertEquals(CalendarActivity.class, a.getClass());
        return (CalendarActivity) a;
    }

    static CalendarDayView cell(Activity a, String date) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            CalendarMonthView month = (CalendarMonthView) pager.getChildAt(i);
            if (!(month.getYear() + "-" + Utils.doubleString(month.getMonth() + 1)).equals(date.substring(0, 7)))
                continue;
            for (int w = 0; w < month.getChildCount(); w++) {
                ViewGroup week = (ViewGroup) month.getChildAt(w);
                for (int d = 0; d < week.getChildCount(); d++) {
                    CalendarDayView v = (CalendarDayView) week.getChildAt(d);
                    String s = v.get(Calendar.YEAR) + "-" + Utils.doubleString(v.get(Calendar.MONTH) + 1) + "-" + Utils.doubleString(v.get(Calendar.DAY_OF_MONTH));
                    if (v.isEnabled() && s.equals(date)) return v;
                }
            }
        }
        throw new AssertionError("no cell " + date);
    }

    /** The day cell's bar value in % (-1 when hidden). */
    static int barValue(Activity a, String date) throws Exception {
        ZzHorizontalProgressBar bar = cell(a, date).findViewById(R.id.calendar_progress);
        java.lang.reflect.Field f = ZzHorizontalProgressBar.class.getDeclaredField("progress");
        f.setAccessible(true);
        return bar.getVisibility() == View.VISIBLE ? f.getInt(bar) : -1;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View row(Activity a, int recyclerId, int position) {
        RecyclerView rv = a.findViewById(recyclerId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Activity a, int recyclerId, String title) {
        RecyclerView rv = a.findViewById(recyclerId);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(a, recyclerId, i);
            for (int id : new int[]{R.id.habit_title, R.id.ranking_title, R.id.crown_title})
                if (v.findViewById(id) != null && title.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + title);
    }

    static void click(View v) {
        v.performClick();
        AppHost.idle();
    }

    /** View animations advance only when the window is drawn. */
    static void settle(Activity a) throws Exception {
        for (int i = 0; i < 3; i++) {
            AppHost.idle();
            AppHost.screenshot(a, "i4-settle");
        }
        AppHost.idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A dialog's own window drawn like AppHost.screenshot draws an activity's. */
    static void shot(Dialog d, String name) throws Exception {
        View root = d.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2220, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1080, root.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    @Test
    public void job3MonthCalendarShowsDayBarsAndSwipes() throws Exception {
        fresh();
        Utils.savePrefs("FIRST_DAY_OF_WEEK", 2);
        save("Read", day(0), "20240101000001", "D;0;0", "", 1);
        save("Run", day(0), "20240101000002", "D;0;0", "", 0);
        CalendarActivity a = launch();
        AppHost.screenshot(a, "i4-job3-calendar");

        Calendar now = Calendar.getInstance();
        assertEquals(DateUtils.format(String.valueOf(now.get(Calendar.YEAR)), String.valueOf(now.get(Calendar.MONTH) + 1)), text(a, R.id.list_ym_date));
        assertEquals("Mon", text(a, R.id.calendar_week_0));
        assertEquals("Sun", text(a, R.id.calendar_week_6));
        assertEquals(50, barValue(a, day(0)));

        ViewPager pager = a.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        AppHost.idle();
        now.add(Calendar.MONTH, 1);
        assertEquals(DateUtils.format(String.valueOf(now.get(Calendar.YEAR)), String.valueOf(now.get(Calendar.MONTH) + 1)), text(a, R.id.list_ym_date));
    }

    @Test
    public void job4MonthPickerJumpsToTheChosenMonth() throws Exception {
        fresh();
        CalendarActivity a = launch();
        click(a.findViewById(R.id.list_ym_date));
        settle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.calendar_menuView).getVisibility());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        click(a.findViewById(R.id.picker_right));
        assertEquals(String.valueOf(year + 1), text(a, R.id.picker_ym));
        click(a.findViewById(R.id.month3));

        SystemClock.sleep(1000);
        View front = a.findViewById(R.id.calendar_frontView);
        front.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle(a);
        assertEquals(View.GONE, a.findViewById(R.id.calendar_menuView).getVisibility());
        assertEquals(DateUtils.format(String.valueOf(year + 1), "3"), text(a, R.id.list_ym_date));
    }

    @Test
    public void job5DayListShowsHolidayRowsPreviewsAndTheEmptyState() throws Exception {
        fresh();
        Utils.savePrefs("autoSaveRepeat", day(0)); // no auto entry today
        Utils.savePrefs("CountryList", "Holiday_xx");
        Utils.savePrefs("xx", ":Founders Day_" + day(-1));
        save("Read", day(-1), "20240101000001", "D;0;0", "", 1);
        CalendarActivity a = launch();

        // today has nothing: the empty view's button adds a habit
        assertEquals(View.VISIBLE, a.findViewById(R.id.calendar_list_empty).getVisibility());
        click(a.findViewById(R.id.errorview_retry));
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(HabitAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(0, add.getIntExtra("mode", -1));

        click(cell(a, day(-1)));
        AppHost.screenshot(a, "i4-job5-day-list");
        assertEquals(a.getString(R.string.time_10), text(a, R.id.calendar_list_diffDay));
        assertEquals("1/1 completed", text(a, R.id.calendar_list_completed));
        String shown = AppHost.texts(a.findViewById(R.id.drag_recycler));
        assertTrue(shown, shown.startsWith("Founders Day | ") && shown.contains("Read"));

        click(cell(a, day(1)));
        assertEquals(a.getString(R.string.habit_066), text(a, R.id.calendar_list_completed));
        View preview = row(a, R.id.drag_recycler, 0);
        assertEquals("Read", ((TextView) preview.findViewById(R.id.habit_title)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.habit_flipView).getVisibility());
    }

    @Test
    public void job6CheckAndUncheckSavesStatusAndRedrawsTheDay() throws Exception {
        fresh();
        Habit h = save("Read", day(0), "20240101000001", "D;0;0", "5", 0);
        CalendarActivity a = launch();
        assertEquals(0, barValue(a, day(0)));

        View item = row(a, R.id.drag_recycler, 0);
        click(item.findViewById(R.id.habit_flipView));
        assertEquals(1, Utils.db.getHabit(h.getId()).getStatus());
        assertEquals("check sound", ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(Utils.mediaPlayer).getState());
        TextView title = item.findViewById(R.id.habit_title);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("1/1 completed", text(a, R.id.calendar_list_completed));
        assertEquals(String.format(a.getString(R.string.habit_055), "5"), ((TextView) item.findViewById(R.id.habit_score)).getText().toString());
        assertEquals(100, barValue(a, day(0)));

        click(item.findViewById(R.id.habit_flipView));
        assertEquals(0, Utils.db.getHabit(h.getId()).getStatus());
        assertEquals(0, title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("0/1 completed", text(a, R.id.calendar_list_completed));
        assertEquals(0, barValue(a, day(0)));
    }

    @Test
    public void job7DetailsSheetShowsTheSeriesAndOpensTheEditor() throws Exception {
        fresh();
        save("Read", day(-2), "20240101000001", "D;0;0", "2.5", 1);
        save("Read", day(-1), "20240101000001", "D;0;0", "2.5", 0);
        Habit today = save("Read", day(0), "20240101000001", "D;0;0", "2.5", 1);
        CalendarActivity a = launch();

        click(row(a, R.id.drag_recycler, 0));
        Dialog sheet = dialog();
        assertTrue(sheet.isShowing());
        shot(sheet, "i4-job7-sheet");
        assertEquals("2/3", ((TextView) sheet.findViewById(R.id.status)).getText().toString());
        assertEquals("17.32%", ((TextView) sheet.findViewById(R.id.percent)).getText().toString()); // (21+19)/231
        assertEquals(String.format(a.getString(R.string.habit_012), 3), ((TextView) sheet.findViewById(R.id.diffDay)).getText().toString());
        assertEquals(a.getString(R.string.todo_107), ((TextView) sheet.findViewById(R.id.repeat)).getText().toString());
        assertEquals(String.format(a.getString(R.string.habit_019), "5"), ((TextView) sheet.findViewById(R.id.point)).getText().toString());

        click(sheet.findViewById(R.id.toolbar_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("mode", -1));
        assertEquals(today.getId(), edit.getIntExtra("habit_id", -1));
    }

    @Test
    public void job8CrownRestartOneAndRestartAll() throws Exception {
        fresh();
        save("Read", day(-1), "20240101000001", "D;0;0", "", 1);
        Habit swim = save("Swim", day(0), "20240101000002", "D;0;0", "", 0);
        CalendarActivity a = launch();

        // crown "Swim" from its details sheet
        click(row(a, R.id.drag_recycler, "Swim"));
        click(dialog().findViewById(R.id.habit_action));
        shot(dialog(), "i4-job8-crown-dialog");
        click(dialog().findViewById(R.id.positive));
        assertEquals(1, Utils.db.getHabit(swim.getId()).getCrown());
        assertEquals(View.VISIBLE, row(a, R.id.drag_recycler, "Swim").findViewById(R.id.habit_crown).getVisibility());
        // restart it from the sheet again
        click(row(a, R.id.drag_recycler, "Swim"));
        assertEquals(a.getString(R.string.habit_034), ((TextView) dialog().findViewById(R.id.habit_action)).getText().toString());
        click(dialog().findViewById(R.id.habit_action));
        click(dialog().findViewById(R.id.positive));
        assertEquals(0, Utils.db.getHabit(swim.getId()).getCrown());

        // crown both, then "restart all" from the crown page menu
        for (Habit h : Utils.db.getAllHabitList()) {
            h.setCrown(1);
            Utils.db.updateHabit(h);
        }
        click(a.findViewById(R.id.toolbar_nav));
        click(a.findViewById(R.id.nav_crown));
        a.syncUpdateViews();
        AppHost.idle();
        click(a.findViewById(R.id.crown_menu));
        assertEquals(String.format(a.getString(R.string.habit_072), 2), ((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString());
        click(dialog().findViewById(R.id.positive));
        for (Habit h : Utils.db.getAllHabitList()) assertEquals(0, h.getCrown());
        assertEquals("restart saves today's entry of Read", 2, Utils.db.getAllHabitListForDate(day(0)).size());
    }

    @Test
    public void job9LongPressCreatesTodaysEntry() throws Exception {
        fresh();
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        save("Gym", day(-1), "20240101000001", "W;0;" + y.get(Calendar.DAY_OF_WEEK), "", 1);
        CalendarActivity a = launch();
        assertTrue(Utils.db.getAllHabitListForDate(day(0)).isEmpty());

        click(cell(a, day(-1)));
        row(a, R.id.drag_recycler, 0).performLongClick();
        AppHost.idle();
        assertEquals(String.format(a.getString(R.string.habit_073), "Gym"), ((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString());
        click(dialog().findViewById(R.id.positive));
        assertEquals(a.getString(R.string.habit_076), toast());
        assertEquals("Gym", Utils.db.getAllHabitListForDate(day(0)).get(0).getTitle());
    }
}
