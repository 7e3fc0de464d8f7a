/*
 * Supplies the rows of a home-screen collection widget that lists habits for one chosen day.
 * onDataSetChanged reads the chosen year, month and day from preferences, falling back to today.
 * It then loads either a preview list from RepeatUtils, when Utils.isDayAfter holds for that day,
 * or the stored habits for that date, and reads the black-theme flag. getCount and getViewAt build
 * rows only from that shared state, so each reload must finish before rows are requested. Each row
 * shows the title, a D-day or time badge, category icon and color, done state, repeat, reminder,
 * note, a weighted progress percent and click extras.
 */
package com.garvevik.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvevik.habitx.R;
import com.garvevik.habitx.RepeatUtils;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HabitWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Starts empty so getCount returns 0 before the first onDataSetChanged.
     */
    private ArrayList<Habit> habitArray = new ArrayList<>();
    private boolean isConfigureBlack, isLarge;

    private RemoteViews loadingView;
    /**
     * sMonth is zero-based like Calendar.MONTH, which is why one is added when selectedDate is
     * built.
     */
    private int sYear, sMonth, sDay;
    /**
     * yyyy-MM-dd text used both as the database lookup key and as the reference day in
     * dateBetweenDays.
     */
    private String selectedDate;

    public HabitWidgetRemoteViewsFactory(Context context, Intent intent) {

        this.context = context;
        Utils.initDbInstance(context);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {

        // Reinitialized here because the rest of this method reads Utils.db and Utils.pref.
        Utils.initDbInstance(context);
        Utils.initPreferences(context);

        Calendar c = new GregorianCalendar();

        // Each field defaults to today's value when no widget date has been saved.
        sYear = Utils.pref.getInt("Widget_Year", c.get(Calendar.YEAR));
        sMonth = Utils.pref.getInt("Widget_Month", c.get(Calendar.MONTH));
        sDay = Utils.pref.getInt("Widget_Day", c.get(Calendar.DAY_OF_MONTH));
        selectedDate = sYear + "-" + Utils.doubleString(sMonth + 1) + "-" + Utils.doubleString(sDay);

        if (Utils.isDayAfter(sYear, sMonth, sDay)) {
            // Preview
            habitArray = new RepeatUtils(context).previewRepeat(sYear, sMonth, sDay);

        } else {
            habitArray = Utils.db.getAllHabitListForDate(selectedDate);
        }

        isLarge = Utils.pref.getBoolean("widget_habit_large", false);
        isConfigureBlack = Utils.pref.getBoolean("widget_habit_black", false);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return habitArray.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item_small);

        Habit habit = habitArray.get(position);

        views.setTextViewText(R.id.habit_title, habit.getTitle());
        if (isConfigureBlack) {
            views.setTextColor(R.id.habit_title, Color.WHITE);
        } else {
            views.setTextColor(R.id.habit_title, ContextCompat.getColor(context, R.color.w_black_01));
        }

        String timeText;
        int time_id;

        String habitTime = habit.getTime();
        String habitEndDate = habit.getEndDate();
        // Positive when the selected day falls after the habit's start date, because the result is
        // selected day minus start day.
        int dateBetweenDays = dateBetweenDays(habit.getDate(), selectedDate);
        int endDateBetweenDays = dateBetweenDays(habitEndDate, selectedDate);

        // Started habit with an end date: show the D-day count relative to the end date.
        if (!habitEndDate.equals("0") && dateBetweenDays > 0) {
            time_id = R.drawable.rounded_baby_teal;

            // endDateBetweenDays is selected day minus end day, so an end date three days ahead
            // gives -3 and "D - 3", and one two days past gives "D + 2".
            if (endDateBetweenDays == 0) {
                timeText = context.getString(R.string.todo_137);

            } else if (endDateBetweenDays < 0) {
                timeText = "D - " + Math.abs(endDateBetweenDays);

            } else {
                timeText = "D + " + Math.abs(endDateBetweenDays);
            }

        } else {
            // Habits without an end date, or not yet started on the selected day, show their time
            // instead.
            time_id = R.drawable.rounded_primary_n;
            timeText = DateUtils.timeFormat(context, habitTime);
        }

        views.setTextViewText(R.id.habit_time, timeText);
        views.setInt(R.id.habit_time, "setBackgroundResource", time_id);


        // The category text holds a drawable name and a color code split by "―". With fewer than
        // two parts the index below throws, and Color.parseColor throws IllegalArgumentException
        // on an unknown color.
        String[] categoryArray = habit.getCategory().split("―");

        Resources res = context.getResources();
        // getIdentifier returns 0 when no drawable has that name.
        views.setImageViewResource(R.id.habit_category, res.getIdentifier(categoryArray[0], "drawable", context.getPackageName()));

        String colorCode = categoryArray[1];
        views.setInt(R.id.habit_bg, "setColorFilter", Color.parseColor(colorCode));
        // Math.round(0.15 * 255) is 38, so the tinted background shows at about 15% opacity.
        views.setInt(R.id.habit_bg, "setAlpha", Math.round(0.15f * 255));
        views.setInt(R.id.habit_flip_bg, "setColorFilter", Color.parseColor(colorCode));
        views.setViewVisibility(R.id.habit_flipView, habit.getStatus() == 1 ? View.VISIBLE : View.GONE);

        // Rows are recycled, so both branches must set visibility and paint flags. Setting the
        // flags replaces all others, so anti-aliasing is set with them, and without the
        // strike-through it clears.
        if (habit.getStatus() == 1) {
            views.setViewVisibility(R.id.habit_flipView, View.VISIBLE);
            views.setViewVisibility(R.id.habit_category, View.GONE);

            views.setInt(R.id.habit_title, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        } else {
            views.setViewVisibility(R.id.habit_flipView, View.GONE);
            views.setViewVisibility(R.id.habit_category, View.VISIBLE);
            views.setInt(R.id.habit_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        }

        String repeat = habit.getRule();
        if (TextUtils.isEmpty(repeat) || repeat.equals("0")) {
            views.setViewVisibility(R.id.habit_repeat, View.GONE);
        } else {
            // Only the text before the first ";" of the rule is shown.
            views.setTextViewText(R.id.habit_repeat, repeat.split(";")[0]);
            views.setViewVisibility(R.id.habit_repeat, View.VISIBLE);
        }

        // A reminder value of "0" means no reminder is set.
        if (!habit.getReminder().equals("0")) {
            views.setViewVisibility(R.id.habit_reminder, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.habit_reminder, View.GONE);
        }


        String note = habit.getNote();
        if (!TextUtils.isEmpty(note)) {
            views.setTextViewText(R.id.habit_note, note.trim());
            views.setViewVisibility(R.id.habit_note, View.VISIBLE);

        } else {
            views.setViewVisibility(R.id.habit_note, View.GONE);
        }

        int progress = setProgressHabit(habit.getRepeat());

        views.setTextColor(R.id.habit_percent, Color.parseColor(colorCode));
        views.setTextViewText(R.id.habit_percent, percentSpan(progress));


        // 크라운
        views.setViewVisibility(R.id.habit_crown, habit.getCrown() == 1 ? View.VISIBLE : View.GONE);

        // 습관 진행 상태 클릭
        Intent fillInIntent = new Intent();
        // Fill-in extras are merged into the collection's pending-intent template when the row is
        // tapped; mode 1 targets the whole row.
        fillInIntent.putExtra("mode", 1);
        fillInIntent.putExtra("habit_id", habit.getId());
        views.setOnClickFillInIntent(R.id.habit_container, fillInIntent);

        // Mode 100 on the icon and the done overlay is added only when the day is not a preview
        // day, so preview rows keep only the row click.
        if (!Utils.isDayAfter(sYear, sMonth, sDay)) {

            Intent fillInIntent2 = new Intent();
            fillInIntent2.putExtra("mode", 100);
            fillInIntent2.putExtra("habit_id", habit.getId());
            views.setOnClickFillInIntent(R.id.habit_category, fillInIntent2);
            views.setOnClickFillInIntent(R.id.habit_flipView, fillInIntent2);
        }

        // 로딩 뷰 설정
        if (getCount() == 1) {
            loadingView = views;
        }

        return views;
    }

    @Override
    public RemoteViews getLoadingView() {

        // Otherwise the generic loading layout is shown.
        if (loadingView == null)
            return new RemoteViews(context.getPackageName(), R.layout.widget_loading);

        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; with hasStableIds true, the host treats the same position as
        // the same item across reloads.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    /**
     * Returns setDate minus differDate in whole days. "0" means no date and gives 0. A
     * differDate two days before setDate gives 2.
     */
    private int dateBetweenDays(String differDate, String setDate) {
        // "0" marks a missing date and yields 0 days.
        if (differDate.equals("0"))
            return 0;

        // Locale.US keeps digit parsing independent of the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date differDay = null;
        Date setDay = null;

        try {
            differDay = formatter.parse(differDate);
            setDay = formatter.parse(setDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parse failure is only printed and leaves a Date null, so this subtraction then throws
        // NullPointerException.
        long differTime = setDay.getTime() - differDay.getTime();
        // Rounded: a day of a daylight-saving change lasts 23 or 25 hours.
        return (int) Math.round(differTime / (24 * 60 * 60 * 1000.0));
    }

    /**
     * Applies the same percent text and color that getViewAt sets, but to a plain TextView.
     */
    private void setCompleteStatus(TextView textView, String repeat, String colorCode, String status) {

        int progress = setProgressHabit(repeat);
        textView.setTextColor(Color.parseColor(colorCode));
        textView.setText(percentSpan(progress));
    }

    private int setProgressHabit(String repeat) {

        // Entries are scored in the order the database returns them, with index 0 weighted most.
        ArrayList<Habit> repeatLists = Utils.db.getRepeatHabitStatusList(repeat);

        // Only the first 14 entries are scored
        int habitRepeatSize = Math.min(repeatLists.size(), 14);

        float score = 0;
        // Entry i weighs 21 - i, so the 14 entries weigh 21 down to 8, and 231 is 1 + 2 + ... +
        // 21. With the first three done the score is 60, giving 60 / 231 * 100 = 25.97, cast to
        // 25; all 14 done gives 203, so 87.
        int firstWeight = 21;
        int max = 231;

        for (int i = 0; i < habitRepeatSize; i++) {
            if (repeatLists.get(i).getStatus() == 1)
                score += (firstWeight - i);
        }

        int returnNumber = (int) ((score / max) * 100);

        // Any result of 100 or more is shown as 99.
        return returnNumber < 100 ? returnNumber : 99;
    }

    private SpannableString percentSpan(int number) {
        String label = context.getString(R.string.habit_011);

        String text = number + "% " + label;

        SpannableString totalString = new SpannableString(text);
        // The label follows "N% ", so the span shrinks the label to 80% and leaves the number full
        // size.
        int start = text.indexOf(label);

        totalString.setSpan(new RelativeSizeSpan(0.8f), start, totalString.length(), 0);
        return totalString;
    }


    /**
     * Builds a broadcast intent aimed at this class with the action and habit id. Request code 0
     * is shared by every call, so intents that differ only in extras resolve to the same
     * PendingIntent.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action, Habit habit) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra("habit_id", habit.getId());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }
}
