/*
 * Plays the launcher for the app's home-screen widget and checks what the widget shows and does.
 * Each test starts the calendar through AppHost and adds a widget from the provider's widget-info
 * XML. It then runs the configure activity that XML names. Finally it reads the widget's view from
 * the AppWidgetManager shadow, or builds its list from the app's RemoteViewsService factory. The
 * `addWidget` call stores the configure class name that `configure` then uses, so the two must run
 * in that order. Two shadows from `@Config` send provider-wide updates to every widget and count
 * list reloads, and they make wallpaper reads throw. Each tap is followed by `AppHost.idle`, so
 * the broadcast reaches the provider before the next assertion.
 */
package com.garvevik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.calendar.MainScreenTest;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The home-screen widget. The test plays the launcher: it adds the widget named
 * by the manifest's widget-info XML, runs its configure activity, shows the list rows from the
 * app's RemoteViewsService and taps the widget's views, whose broadcasts reach the provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HomeWidgetTest.Launcher.class, HomeWidgetTest.Wallpaper.class})
public class HomeWidgetTest {

    /** The launcher's side: updates sent by provider reach its widgets; list reloads are counted. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Static, so it keeps counting across widgets and tests; callers compare a value read
         * before an action with one read after.
         */
        static int listReloads;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // A provider-wide update is applied to every widget id of that provider, as a launcher
            // does, so getViewFor returns the new views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Only counted: rows are rebuilt by showList when a test needs them, not by this
            // notification.
            listReloads++;
        }
    }

    /** The device's wallpaper: from API 34 an app may not read it (Robolectric's own shadow does not load on SDK 35). */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        @Implementation
        protected Drawable getDrawable() {
            // Any code that reads the wallpaper gets the SecurityException that newer devices
            // raise.
            throw new SecurityException("wallpaper");
        }
    }

    // Both set by startCalendar, which every test calls before using any helper below.
    private Application app;
    private AppWidgetManager awm;

    private Activity startCalendar() {
        // The app's statics are reset for this test before any pref is written.
        app = AppHost.app();
        Utils.savePrefs("isIntro", true);
        awm = AppWidgetManager.getInstance(app);
        Activity calendar = AppHost.launch();
        assertTrue(calendar instanceof CalendarActivity);
        return calendar;
    }

    // Null until addWidget reads it, so configure must follow an addWidget call.
    private String configureActivity; // from the provider's widget-info XML

    /** Adds the widget as a launcher does, from the provider's widget-info XML in the manifest. */
    private int addWidget() throws Exception {
        ComponentName provider = new ComponentName(app, HabitAppWidgetProvider.class);
        // The receiver's meta-data under META_DATA_APPWIDGET_PROVIDER holds the resource id of the
        // widget-info XML.
        int xml = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser info = app.getResources().getXml(xml);
        while (info.next() != XmlResourceParser.START_TAG) ;
        String ns = "http://schemas.android.com/apk/res/android";
        configureActivity = info.getAttributeValue(ns, "configure");
        // binding sends ENABLED (first widget) and UPDATE with the id, as the platform does
        return shadowOf(awm).createWidget(HabitAppWidgetProvider.class, info.getAttributeResourceValue(ns, "initialLayout", 0));
    }

    /** The launcher's configure step: the activity named by the widget-info, with the widget id. */
    @SuppressWarnings("unchecked")
    private Activity configure(int id) throws Exception {
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configureActivity)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup runs the activity through create, start and resume with the intent that carries
        // the widget id.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(configureActivity), i).setup().get();
    }

    // largeBlack picks the large layout and black style before saving; either way the save must
    // report RESULT_OK.
    private int addConfiguredWidget(boolean largeBlack) throws Exception {
        int id = addWidget();
        Activity conf = configure(id);
        if (largeBlack) {
            conf.findViewById(R.id.layout_large).performClick();
            conf.findViewById(R.id.layout_black).performClick();
        }
        conf.findViewById(R.id.toolbar_save).performClick();
        AppHost.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        return id;
    }

    private View widget(int id) {
        // Returns the view the host last built for this id; each update replaces it, so callers
        // fetch it again after every tap.
        return shadowOf(awm).getViewFor(id);
    }

    private String text(int id, int viewId) {
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    private void tap(View v) {
        // performClick returns false for a view with no click listener, so this fails on a tap
        // that reaches no pending intent.
        assertTrue(v.performClick());
        AppHost.idle();
    }

    private RemoteViewsService.RemoteViewsFactory factory() {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .setupService(HabitWidgetRemoteViewsService.class)
                .onGetViewFactory(new Intent(app, HabitWidgetRemoteViewsService.class));
        // onCreate then onDataSetChanged, in a host's order, so the factory has loaded the day's
        // rows before getCount or getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static RemoteViews row(RemoteViewsService.RemoteViewsFactory factory, int i) {
        RemoteViews row = factory.getViewAt(i);
        // as the host's RemoteViewsAdapter marks each row as a collection item
        ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
        return row;
    }

    /** The host's list: rows from the app's RemoteViewsService, shown in the widget's ListView. */
    private ListView showList(int id) {
        RemoteViewsService.RemoteViewsFactory factory = factory();
        ListView list = widget(id).findViewById(R.id.widget_habit_list);
        // getView builds a fresh row from the factory each time and ignores convertView, so no two
        // rows share a view.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return factory.getItemId(i); }
            public View getView(int i, View convert, ViewGroup parent) {
                return row(factory, i).apply(app, parent);
            }
        });
        // Measuring and laying out the root at 1000×800 makes the ListView create its child rows,
        // which rows() and getChildAt read.
        View root = widget(id);
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 800);
        return list;
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Only laid-out children are read, each row's texts followed by " / "; rows outside the
        // 800-pixel height would be missing.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(AppHost.texts(list.getChildAt(i))).append(" / ");
        return sb.toString();
    }

    private static void screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF4A6C8C); // wallpaper
        root.draw(canvas);
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }

    // A date offset in days from today in the default time zone, as yyyy-MM-dd; day(-1) is
    // yesterday and day(1) tomorrow.
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Configure size, black/white and transparency, save; one widget only. */
    @Test
    public void configureTheWidget() throws Exception {
        startCalendar();
        int id = addWidget();
        Activity conf = configure(id);
        AppHost.screenshot(conf, "widget-configure");
        conf.findViewById(R.id.layout_large).performClick();
        conf.findViewById(R.id.layout_black).performClick();
        ((SeekBar) conf.findViewById(R.id.alphaSeekBar)).setProgress(40); // 40 % transparent
        conf.findViewById(R.id.toolbar_save).performClick();
        AppHost.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(conf.isFinishing());
        View w = widget(id);
        assertEquals(R.layout.widget_habit_large, w.getSourceLayoutResId());
        // 40 % transparency leaves 60 % opacity: 255 × 60 / 100 = 153.
        assertEquals(153, ((ImageView) w.findViewById(R.id.widget_habit_bg)).getImageAlpha());
        // With the black style the date text is opaque white.
        assertEquals(0xFFFFFFFF, ((TextView) w.findViewById(R.id.widget_habit_date)).getCurrentTextColor());
        // A newly configured widget shows today, whose diff text is time_11.
        assertEquals(app.getString(R.string.time_11), text(id, R.id.widget_habit_diffDay));

        // a second widget is refused
        Activity second = configure(addWidget());
        // texts() puts " | " after each text, hence the suffix on the expected toast.
        assertEquals(app.getString(R.string.todo_101) + " |", AppHost.texts(ShadowToast.getLatestToast().getView()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertTrue(second.isFinishing());
    }

    @Test
    public void configureAsksForNoStoragePermissionOnNewDevices() throws Exception {
        startCalendar();
        // Configuring asks for no permission at all, so the last requested one stays null.
        assertNull(shadowOf(configure(addWidget())).getLastRequestedPermission());
    }

    /** Header days, the day's list, toggle, edit, add, and the daily 00:10 roll-over. */
    @Test
    public void useTheWidget() throws Exception {
        Activity calendar = startCalendar();
        int id = addConfiguredWidget(false);
        // Today's date text is kept so the date tap can be checked to bring the header back to it.
        String today = text(id, R.id.widget_habit_date);
        assertEquals(app.getString(R.string.time_11), text(id, R.id.widget_habit_diffDay));

        tap(widget(id).findViewById(R.id.widget_habit_next));
        assertEquals(app.getString(R.string.time_12), text(id, R.id.widget_habit_diffDay));
        // Tapping the date returns to today from any shown day; here from tomorrow, whose diff
        // text was time_12.
        tap(widget(id).findViewById(R.id.widget_habit_date));
        assertEquals(today, text(id, R.id.widget_habit_date));
        tap(widget(id).findViewById(R.id.widget_habit_prev));
        assertEquals(app.getString(R.string.time_10), text(id, R.id.widget_habit_diffDay));

        // add a habit on the shown day (yesterday) through the widget's +
        tap(widget(id).findViewById(R.id.widget_habit_add));
        // The + tap starts the add screen through the application, so its intent is taken from the
        // app's shadow and started here.
        Activity add = AppHost.start(shadowOf(app).getNextStartedActivity());
        assertTrue(add instanceof HabitWidgetAddActivity);
        ((EditText) add.findViewById(R.id.habit_title)).setText("Walk");
        // listReloads is static, so it is read before the save and only an increase is asserted.
        int reloads = Launcher.listReloads;
        tap(add.findViewById(R.id.habit_save));
        assertTrue(add.isFinishing());
        assertTrue(Launcher.listReloads > reloads);
        // The header showed yesterday when + was tapped, so the new habit is dated day(-1).
        ArrayList<Habit> walk = Utils.db.getAllHabitListForDate(day(-1));
        assertEquals(1, walk.size());
        assertTrue(rows(showList(id)).contains("Walk"));

        // open it for edit from the list
        ListView list = showList(id);
        // A click on the list item starts the editor with mode 1 and the habit's id, read back
        // from the app's started intents.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("mode", 0));
        assertEquals(walk.get(0).getId(), edit.getIntExtra("habit_id", 0));
        Activity editor = AppHost.start(edit);
        assertEquals("Walk", ((EditText) editor.findViewById(R.id.habit_title)).getText().toString());

        // 00:10 alarm of the next day: today's repeat row is made and the widget moves to today
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // The daily alarm is the one with an INTERVAL_DAY repeat; if several matched, the last one
        // found would be kept.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.getIntervalMs() == AlarmManager.INTERVAL_DAY) daily = a;
        assertNotNull(daily);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        // It fires at 00:10 on the next day in the default zone: if run on the 5th, the trigger
        // reads the 6th at 00:10.
        assertEquals(day(1) + " 00:10", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(at.getTime()));
        Utils.savePrefs("autoSaveRepeat", day(-1)); // last run: yesterday
        // Sending the operation runs the roll-over now instead of waiting for the trigger time.
        daily.operation.send();
        AppHost.idle();
        // After the roll-over the widget is back on today and the list holds Walk's repeat row
        // made for today.
        assertEquals(app.getString(R.string.time_11), text(id, R.id.widget_habit_diffDay));
        list = showList(id);
        screenshot(widget(id), "widget-today");
        assertTrue(rows(list).contains("Walk"));

        // toggle it done from the list; the calendar picks it up on resume
        tap(list.getChildAt(0).findViewById(R.id.habit_category));
        Habit done = Utils.db.getAllHabitListForDate(day(0)).get(0);
        assertEquals(1, done.getStatus());
        assertTrue(Utils.isUpdateHabitFlip);
        // Resuming the calendar makes it read and clear the flag; its completed count then starts
        // with 1/1.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
        AppHost.idle();
        assertFalse(Utils.isUpdateHabitFlip);
        assertTrue(((TextView) calendar.findViewById(R.id.calendar_list_completed)).getText().toString().startsWith("1/1"));
        list = showList(id);
        // In the rebuilt list the done row shows its habit_flipView.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.habit_flipView).getVisibility());
        screenshot(widget(id), "widget-today-done");
    }

    @Test
    public void habitEditedFromTheWidgetReachesTheOpenCalendar() throws Exception {
        Activity calendar = startCalendar();
        habit("Walk", day(0), "D;0;0");
        ListView list = showList(addConfiguredWidget(false));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle();
        Activity editor = AppHost.start(shadowOf(app).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.habit_title)).setText("Walk far");
        tap(editor.findViewById(R.id.habit_save));
        // The edit reaches the open calendar only once it resumes, so resume is called before
        // reading drag_recycler.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
        AppHost.idle();
        assertTrue(AppHost.texts(calendar.findViewById(R.id.drag_recycler)).contains("Walk far"));
    }

    /** The host reapplies a row onto a view of another row; the repeat label follows the habit. */
    @Test
    public void reusedRowsShowTheirRepeatLabelAgain() throws Exception {
        startCalendar();
        habit("Once", day(0), "0");
        habit("Daily", day(0), "D;0;0");
        addConfiguredWidget(false);
        RemoteViewsService.RemoteViewsFactory f = factory();
        // Each row is first applied to its own view; then each is reapplied onto the other's view,
        // as a host recycling views does.
        View[] views = {row(f, 0).apply(app, new FrameLayout(app)), row(f, 1).apply(app, new FrameLayout(app))};
        row(f, 1).reapply(app, views[0]);
        row(f, 0).reapply(app, views[1]);
        for (View v : views) {
            String title = ((TextView) v.findViewById(R.id.habit_title)).getText().toString();
            // A reapplied row inherits what the previous habit left, so the label must be set both
            // ways: GONE for Once, VISIBLE for Daily.
            assertEquals(title, title.equals("Daily") ? View.VISIBLE : View.GONE, v.findViewById(R.id.habit_repeat).getVisibility());
        }
    }

    /** A span that began yesterday counts down to its end when summer time began in between. */
    @Test
    public void endDateCountSpansASummerTimeStart() throws Exception {
        // The default time zone is changed for this test and restored in finally, so later tests
        // keep the original.
        TimeZone old = MainScreenTest.summerSinceYesterday();
        try {
            startCalendar();
            Habit trip = habit("Trip", day(-1), "0");
            trip.setEndDate(day(1));
            Utils.db.updateHabit(trip);
            String shown = rows(showList(addConfiguredWidget(false)));
            // From yesterday to tomorrow, with summer time starting in between, the end must still
            // count as one day away, shown as D - 1; the joined rows are the failure message.
            assertTrue(shown, shown.contains("D - 1"));
        } finally {
            TimeZone.setDefault(old);
        }
    }

    private Habit habit(String title, String date, String rule) {
        return MainScreenTest.save(title, date, title, rule, "0", 0);
    }

    private void tapTimes(int id, int viewId, int times) {
        // Each tap fetches the widget's view again, because each update replaces it.
        for (int i = 0; i < times; i++) tap(widget(id).findViewById(viewId));
    }

    /** Header: the day text and the diff text follow prev / next / date taps. */
    @Test
    public void headerDayText() throws Exception {
        startCalendar();
        int id = addConfiguredWidget(false);
        tapTimes(id, R.id.widget_habit_prev, 3);
        // Three prev taps give time_08 formatted with 3; three next taps from today give time_09
        // with 3.
        assertEquals(String.format(app.getString(R.string.time_08), 3), text(id, R.id.widget_habit_diffDay));
        tap(widget(id).findViewById(R.id.widget_habit_date));
        assertEquals(app.getString(R.string.time_11), text(id, R.id.widget_habit_diffDay));
        tapTimes(id, R.id.widget_habit_next, 3);
        assertEquals(String.format(app.getString(R.string.time_09), 3), text(id, R.id.widget_habit_diffDay));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 3);
        // The date text for three days ahead uses DateUtils.format with '.', for the same date
        // computed here from Calendar.
        assertEquals(DateUtils.format(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), ".", true, false),
                text(id, R.id.widget_habit_date));
        // a future day's date is coloured as the accent
        assertEquals(app.getColor(R.color.colorAccent),
                ((TextView) widget(id).findViewById(R.id.widget_habit_diffDay)).getCurrentTextColor());
    }

    /** Future days list unsaved previews of the running repeats that match the day; no toggle. */
    @Test
    public void previewRowsForFutureDays() throws Exception {
        startCalendar();
        Calendar in2 = Calendar.getInstance();
        in2.add(Calendar.DATE, 2);
        Habit daily = habit("Daily", day(0), "D;0;0");
        // Weekly's weekday is the one two days ahead, so it matches the day after tomorrow but not
        // tomorrow.
        habit("Weekly", day(0), "W;0;" + in2.get(Calendar.DAY_OF_WEEK));
        habit("Ended", day(0), "D;" + day(1) + ";0");
        int id = addConfiguredWidget(true);

        tap(widget(id).findViewById(R.id.widget_habit_next));
        String tomorrow = rows(showList(id));
        // Ended, whose rule carries tomorrow's date, shows tomorrow and no longer on the day
        // after.
        assertTrue(tomorrow, tomorrow.contains("Daily") && tomorrow.contains("Ended") && !tomorrow.contains("Weekly"));
        tap(widget(id).findViewById(R.id.widget_habit_next));
        ListView list = showList(id);
        screenshot(widget(id), "widget-preview-large-black");
        String later = rows(list);
        assertTrue(later, later.contains("Daily") && later.contains("Weekly") && !later.contains("Ended"));
        // Exactly two rows: the previews of Daily and Weekly, with no saved row for that day.
        assertEquals(2, list.getCount());
        assertTrue(Utils.db.getAllHabitListForDate(day(2)).isEmpty()); // nothing saved

        // the icon of a preview row toggles nothing; the row opens the series' latest row
        View row = list.getChildAt(later.indexOf("Daily") < later.indexOf("Weekly") ? 0 : 1);
        // A preview's icon has no click, so performClick returns false and Daily's saved status
        // stays 0.
        assertFalse(row.findViewById(R.id.habit_category).performClick());
        assertEquals(0, Utils.db.getHabit(daily.getId()).getStatus());
        list.performItemClick(row, 0, 0);
        AppHost.idle();
        // Opening a preview starts the editor with the id of the saved Daily row.
        assertEquals(daily.getId(), shadowOf(app).getNextStartedActivity().getIntExtra("habit_id", 0));
    }

    /** A weekly habit added from the widget starts on its first weekday from the widget's day. */
    @Test
    public void habitAddedFromTheWidgetStartsFromTheShownDay() throws Exception {
        startCalendar();
        int id = addConfiguredWidget(false);
        tap(widget(id).findViewById(R.id.widget_habit_next)); // tomorrow
        tap(widget(id).findViewById(R.id.widget_habit_add));
        Activity add = AppHost.start(shadowOf(app).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.habit_title)).setText("Swim");
        // The widget shows tomorrow and the chosen weekday is today's, so the first match from the
        // shown day is seven days from today: from a Monday, the widget's Tuesday leads to the
        // next Monday.
        String tag = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)); // today's weekday
        // The weekday buttons are found by their tag, the Calendar.DAY_OF_WEEK number as text.
        add.findViewById(R.id.weekly_layout).findViewWithTag(tag).performClick();
        tap(add.findViewById(R.id.habit_save));
        // Swim is the only running repeat here, so the first entry's latest row is Swim's.
        Habit swim = Utils.db.getLastRepeatHabit(Utils.db.getRunningRepeatList().get(0));
        assertEquals("Swim", swim.getTitle());
        assertEquals("W;0;" + tag, swim.getRule());
        assertEquals(day(7), swim.getDate());
    }

    /** A refused second widget is deleted by the host; the first one keeps its app-side refreshes. */
    @Test
    public void refusedSecondWidgetLeavesTheFirstActive() throws Exception {
        startCalendar();
        int first = addConfiguredWidget(false);
        int second = addWidget();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure(second)).getResultCode());
        // The host's delete broadcast for the refused id is sent by hand; the first widget must
        // stay marked active.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, HabitAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
        AppHost.idle();
        assertTrue(Utils.pref.getBoolean("widget_habit_active", false));

        tap(widget(first).findViewById(R.id.widget_habit_next));
        HabitAppWidgetProvider.sendDateTimeBroadcast(app); // as a date-format change does
        AppHost.idle();
        // The date-time broadcast redraws the first widget on today: the diff text is time_11
        // again even though next was tapped.
        assertEquals(app.getString(R.string.time_11), text(first, R.id.widget_habit_diffDay));
    }
}
