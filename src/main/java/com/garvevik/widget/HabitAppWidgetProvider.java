/*
 * Drives a home-screen habit widget that shows one selected day, a relative-day label and a list
 * of habits. The prev, next and date taps, the midnight alarm and a date/time broadcast all come
 * back to onReceive, which rebuilds a whole RemoteViews and pushes it to every instance of the
 * widget. The selected day is kept in sYear, sMonth and sDay and also written to the Widget_Year,
 * Widget_Month and Widget_Day preferences. HabitWidgetAddActivity reads those preferences too. The
 * list rows are supplied by HabitWidgetRemoteViewsService, and taps on rows arrive as
 * ACTION_ITEM_CLICK.
 */
package com.garvevik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.habitx.RepeatUtils;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HabitAppWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast actions that getPendingIntent addresses back to this provider; onReceive switches
     * on them.
     */
    public static final String ACTION_TODAY_CLICK = "todayClick";
    public static final String ACTION_PREV_CLICK = "prevClick";
    public static final String ACTION_NEXT_CLICK = "nextClick";
    public static final String ACTION_ITEM_CLICK = "itemClick";

    /**
     * Must equal the literal action that HabitWidgetAlarm sets on its repeating alarm.
     */
    public static final String ACTION_TODAY_ALARM = "todayAlarm";

    /**
     * Selected day, with a zero-based month as in Calendar.MONTH. The system builds a new receiver
     * object for each broadcast, so the preferences written by savePrefsWidgetDate are what carry
     * the date from one broadcast to the next.
     */
    public int sYear;
    public int sMonth;
    public int sDay;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager awm, int[] appWidgetIds) {
        // Each id gets its own RemoteViews built from the stored date.
        for (int id : appWidgetIds) {
            Utils.initDbInstance(ctx);
            Utils.initPreferences(ctx);
            // The same preference decides the layout in every branch of onReceive, so every
            // rebuild uses one layout.
            boolean big = Utils.pref.getBoolean("widget_habit_large", false);
            final RemoteViews views = new RemoteViews(ctx.getPackageName(),
                    big ? R.layout.widget_habit_large : R.layout.widget_habit_small);

            // An offset of 0 loads the stored date into the fields. It has to run before
            // onUpdateWidget, which reads those fields to pick the diffDay color.
            updateRemoteViewsCalendar(ctx, views, 0);
            onUpdateWidget(ctx, views);
            awm.updateAppWidget(id, views);
        }
    }

    private void onUpdateWidget(Context context, RemoteViews views) {
        // toolbar
        PendingIntent po = PendingIntent.getActivity(context, 0, new Intent(context, CalendarActivity.class),
                PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.widget_habit_toolbar, po);

        // Mode 0 makes HabitWidgetAddActivity start a new habit on the widget's stored day. It
        // shares request code 0 with the toolbar intent, but the target classes differ, so the two
        // PendingIntents stay separate.
        Intent iAdd = new Intent(context, HabitWidgetAddActivity.class);
        iAdd.putExtra("mode", 0);
        po = PendingIntent.getActivity(context, 0, iAdd, PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.widget_habit_add, po);
        // Tapping the date jumps back to today, and the arrows move the day by one.
        views.setOnClickPendingIntent(R.id.widget_habit_date, getPendingIntent(context, ACTION_TODAY_CLICK));
        views.setOnClickPendingIntent(R.id.widget_habit_next, getPendingIntent(context, ACTION_NEXT_CLICK));
        views.setOnClickPendingIntent(R.id.widget_habit_prev, getPendingIntent(context, ACTION_PREV_CLICK));

        // habit list
        views.setRemoteAdapter(R.id.widget_habit_list, new Intent(context, HabitWidgetRemoteViewsService.class));
        views.setEmptyView(R.id.widget_habit_list, R.id.widget_habit_empty);
        // The template is mutable so that each row's fill-in intent can add its mode and habit_id
        // extras. Those extras are read in the ACTION_ITEM_CLICK branch.
        views.setPendingIntentTemplate(R.id.widget_habit_list, getPendingIntent(context, ACTION_ITEM_CLICK));

        // background and colors
        boolean black = Utils.pref.getBoolean("widget_habit_black", false);
        float alpha = Utils.pref.getFloat("widget_habit_alpha", 1);
        views.setImageViewResource(R.id.widget_habit_bg, black ? R.drawable.widget_bg_black : R.drawable.widget_bg_white);
        // Scales the stored 0..1 fraction to 0..255, for example 0.5 gives Math.round(127.5) =
        // 128.
        views.setInt(R.id.widget_habit_bg, "setAlpha", Math.round(alpha * 255));

        if (black) {
            views.setInt(R.id.widget_habit_prev, "setColorFilter", Color.WHITE);
            views.setInt(R.id.widget_habit_next, "setColorFilter", Color.WHITE);
            views.setInt(R.id.widget_habit_add, "setColorFilter", Color.WHITE);
            views.setTextColor(R.id.widget_habit_date, Color.WHITE);
            // Accent color whenever Utils.isDayAfter holds for the selected fields, otherwise the
            // same color as the other text.
            views.setTextColor(R.id.widget_habit_diffDay, Utils.isDayAfter(sYear, sMonth, sDay)
                            ? ContextCompat.getColor(context, R.color.colorAccent) : Color.WHITE);

            views.setTextColor(R.id.widget_habit_empty, Color.WHITE);
        } else {
            views.setInt(R.id.widget_habit_prev, "setColorFilter", ContextCompat.getColor(context, R.color.w_black_01));
            views.setInt(R.id.widget_habit_next, "setColorFilter", ContextCompat.getColor(context, R.color.w_black_01));
            views.setInt(R.id.widget_habit_add, "setColorFilter", ContextCompat.getColor(context, R.color.w_black_01));
            views.setTextColor(R.id.widget_habit_date, ContextCompat.getColor(context, R.color.w_black_01));

            views.setTextColor(R.id.widget_habit_diffDay, Utils.isDayAfter(sYear, sMonth, sDay)
                    ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.w_black_01));

            views.setTextColor(R.id.widget_habit_empty, ContextCompat.getColor(context, R.color.w_grey_07));
        }
    }

    /**
     * No EXTRA_APPWIDGET_IDS is attached, so super.onReceive does not call onUpdate. Only the
     * ACTION_APPWIDGET_UPDATE branch runs, and it reloads the list without changing the date.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, HabitAppWidgetProvider.class));
        context.sendBroadcast(intent);
    }

    /**
     * Reuses the configure action as a signal to reset to today. It is sent only while
     * widget_habit_active is true, which onDisabled clears.
     */
    public static void sendDateTimeBroadcast(Context context) {
        if (Utils.pref.getBoolean("widget_habit_active", false)) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(new ComponentName(context, HabitAppWidgetProvider.class));
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set up here because a broadcast can reach a fresh process before anything else has done
        // this.
        Utils.initDbInstance(context);
        Utils.initPreferences(context);
        boolean big = Utils.pref.getBoolean("widget_habit_large", false);

        switch (intent.getAction()) {
            case ACTION_TODAY_CLICK: {
                final RemoteViews views = new RemoteViews(context.getPackageName(),
                        big ? R.layout.widget_habit_large : R.layout.widget_habit_small);
                updateRemoteViewsToday(context, views);
                onUpdateWidget(context, views);
                updateWidget(context, views);
                break;
            }
            case AppWidgetManager.ACTION_APPWIDGET_CONFIGURE: {
                final RemoteViews views = new RemoteViews(context.getPackageName(),
                        big ? R.layout.widget_habit_large : R.layout.widget_habit_small);
                updateRemoteViewsAlarm(context, views);
                onUpdateWidget(context, views);
                updateWidget(context, views);
                break;
            }
            // This branch only reloads the list data, leaving the date and the header views as
            // they are.
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                updateWidgetListView(context);
                break;
            case ACTION_PREV_CLICK: {
                final RemoteViews views = new RemoteViews(context.getPackageName(),
                        big ? R.layout.widget_habit_large : R.layout.widget_habit_small);
                updateRemoteViewsCalendar(context, views, -1);
                onUpdateWidget(context, views);
                updateWidget(context, views);
                break;
            }
            case ACTION_NEXT_CLICK: {
                final RemoteViews views = new RemoteViews(context.getPackageName(),
                        big ? R.layout.widget_habit_large : R.layout.widget_habit_small);
                updateRemoteViewsCalendar(context, views, 1);
                onUpdateWidget(context, views);
                updateWidget(context, views);
                break;
            }
            case ACTION_TODAY_ALARM: {
                RepeatUtils ru = new RepeatUtils(context);
                ru.autoSaveRepeat();

                final RemoteViews views = new RemoteViews(context.getPackageName(),
                        big ? R.layout.widget_habit_large : R.layout.widget_habit_small);
                updateRemoteViewsAlarm(context, views);
                onUpdateWidget(context, views);
                updateWidget(context, views);
                break;
            }
            case ACTION_ITEM_CLICK: {
                // A missing mode counts as 1, which opens the editor. Any mode other than 100 or 1
                // does nothing.
                switch (intent.getIntExtra("mode", 1)) {
                    case 100: {
                        // toggle the habit's completion status
                        int id = intent.getIntExtra("habit_id", 0);
                        Habit h = Utils.db.getHabit(id);
                        // Status 0 becomes 1, and any other value becomes 0.
                        if (h.getStatus() == 0) h.setStatus(1);
                        else h.setStatus(0);
                        Utils.db.updateHabit(h);
                        updateWidgetListView(context);
                        Utils.isUpdateHabitFlip = true;
                        break;
                    }
                    case 1: {
                        Intent iHabit = new Intent(context, HabitWidgetAddActivity.class);
                        iHabit.putExtra("mode", 1);
                        iHabit.putExtra("habit_id", intent.getIntExtra("habit_id", 0));
                        // Needed because the activity is started from a receiver context instead
                        // of an activity.
                        iHabit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(iHabit);
                        break;
                    }
                }
                break;
            }
        }
        // Runs last, so the base class can still route standard actions to onUpdate, onEnabled and
        // onDisabled after the custom handling.
        super.onReceive(context, intent);
    }

    private PendingIntent getPendingIntent(Context ctx, String action) {
        Intent i = new Intent(ctx, HabitAppWidgetProvider.class);
        i.setAction(action);
        // Every action uses request code 0, and the actions themselves keep the PendingIntents
        // apart. FLAG_UPDATE_CURRENT refreshes an existing one instead of making a duplicate.
        return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Always sets today and saves it, and labels it with time_11, the same string getDiffInDays
     * returns for a difference of 0.
     */
    private void updateRemoteViewsAlarm(Context ctx, RemoteViews view) {
        Calendar calendar = new GregorianCalendar();
        sYear = calendar.get(Calendar.YEAR);
        sMonth = calendar.get(Calendar.MONTH);
        sDay = calendar.get(Calendar.DATE);
        savePrefsWidgetDate(ctx);

        view.setTextViewText(R.id.widget_habit_date, DateUtils.format(sYear, sMonth, sDay, ".", true, false));
        view.setTextViewText(R.id.widget_habit_diffDay, ctx.getString(R.string.time_11));
    }

    /**
     * Changes the fields, preferences and texts only when the fields differ from today's date.
     */
    private void updateRemoteViewsToday(Context ctx, RemoteViews view) {
        Calendar calendar = new GregorianCalendar();
        if (sYear != calendar.get(Calendar.YEAR) || sMonth != calendar.get(Calendar.MONTH)
                || sDay != calendar.get(Calendar.DATE)) {
            sYear = calendar.get(Calendar.YEAR);
            sMonth = calendar.get(Calendar.MONTH);
            sDay = calendar.get(Calendar.DATE);
            savePrefsWidgetDate(ctx);

            view.setTextViewText(R.id.widget_habit_date, DateUtils.format(sYear, sMonth, sDay, ".", true, false));
            view.setTextViewText(R.id.widget_habit_diffDay, ctx.getString(R.string.time_11));
        }
    }

    /**
     * The date text is built first because that call sets the fields getDiffInDays reads.
     */
    private void updateRemoteViewsCalendar(Context ctx, RemoteViews view, int dayOffset) {
        view.setTextViewText(R.id.widget_habit_date, getWidgetDateFormat(ctx, dayOffset));
        view.setTextViewText(R.id.widget_habit_diffDay, getDiffInDays(ctx));
    }

    /**
     * updateAppWidget with a ComponentName replaces the views of all instances. The list data is
     * then reloaded for the same ids.
     */
    private void updateWidget(Context context, RemoteViews views) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, getClass());
        awm.updateAppWidget(thisWidget, views);
        int[] appWidgetIds = awm.getAppWidgetIds(thisWidget);
        awm.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_habit_list);
    }

    private void updateWidgetListView(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, getClass());
        int[] appWidgetIds = awm.getAppWidgetIds(thisWidget);
        awm.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_habit_list);
    }

    /**
     * Calendar.add rolls over months and years, for example a stored January 31 with offset 1
     * becomes February 1. It saves the result before formatting, so the next broadcast starts from
     * the new day.
     */
    public String getWidgetDateFormat(Context ctx, int dayOffset) {
        Calendar calendar = getWidgetCalendar(ctx);
        if (dayOffset != 0) {
            calendar.add(Calendar.DATE, dayOffset);
        }

        sYear = calendar.get(Calendar.YEAR);
        sMonth = calendar.get(Calendar.MONTH);
        sDay = calendar.get(Calendar.DATE);

        savePrefsWidgetDate(ctx);
        return DateUtils.format(sYear, sMonth, sDay, ".", true, false);
    }

    /**
     * Each key falls back to today's value on its own, so a missing key gets only that part of the
     * date from today.
     */
    private Calendar getWidgetCalendar(Context ctx) {
        Calendar c = new GregorianCalendar();
        Utils.initPreferences(ctx);
        c.set(Utils.pref.getInt("Widget_Year", c.get(Calendar.YEAR)),
                Utils.pref.getInt("Widget_Month", c.get(Calendar.MONTH)),
                Utils.pref.getInt("Widget_Day", c.get(Calendar.DATE)));
        return c;
    }

    private String getDiffInDays(Context ctx) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        // Calendar months are zero-based, hence the +1, for example March is stored as 2 and
        // written as 03.
        String sd = sYear + "_" + Utils.doubleString(sMonth + 1) + "_" + Utils.doubleString(sDay);

        Calendar today = Calendar.getInstance();
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = dateFormat.parse(sd);
            // Formatting today and parsing it again cuts the time of day down to local midnight,
            // so both dates sit at 00:00.
            date2 = dateFormat.parse(dateFormat.format(today.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The value is positive when the selected day is in the past, for example three days back
        // gives 3 × 86,400,000 ms, which is 3 days.
        long diff = date2.getTime() - date1.getTime();
        // Rounded: a day of a daylight-saving change lasts 23 or 25 hours.
        int days = (int) Math.round(diff / (1000 * 60 * 60 * 24.0));

        // A difference of 1 or -1 and of 0 each get a fixed string. Larger gaps are formatted with
        // the absolute count, for example -4 formats time_09 with 4.
        return days > 1 ? String.format(Locale.US, ctx.getString(R.string.time_08), days) :
                days == 1 ? ctx.getString(R.string.time_10) :
                        days == 0 ? ctx.getString(R.string.time_11) :
                                days == -1 ? ctx.getString(R.string.time_12) :
                                        String.format(Locale.US, ctx.getString(R.string.time_09), -days);
    }

    private int getDiffDayColor(Context ctx, String dayText) {
        int colorRes = dayText.equals(ctx.getString(R.string.time_11)) ? R.color.accent_red :
                (dayText.equals(ctx.getString(R.string.time_12)) || dayText.contains(ctx.getString(R.string.time_20)))
                        ? R.color.accent_green : R.color.accent_blue;
        return ContextCompat.getColor(ctx, colorRes);
    }

    /**
     * commit() writes synchronously, so the new date is stored before the method returns.
     */
    private void savePrefsWidgetDate(Context ctx) {
        Utils.initPreferences(ctx);
        Utils.edit.putInt("Widget_Year", sYear);
        Utils.edit.putInt("Widget_Month", sMonth);
        Utils.edit.putInt("Widget_Day", sDay);
        Utils.edit.commit();
    }

    /**
     * Called when the first instance is placed, and it starts the daily alarm.
     */
    @Override
    public void onEnabled(Context context) {
        HabitWidgetAlarm alarm = new HabitWidgetAlarm(context);
        alarm.setRepeatAlarm();
    }

    @Override
    public void onDisabled(Context context) {
        Utils.initPreferences(context);
        Utils.savePrefs("widget_habit_active", false);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
        // The alarm is cancelled only when no instance of this provider is left.
        if (ids.length == 0) {
            HabitWidgetAlarm alarm = new HabitWidgetAlarm(context);
            alarm.cancelAlarm();
        }
    }
}
