/*
 * A day cell for a calendar, inflated from calendar_item, that pairs a CalendarDayData with a
 * day-number label, an event container and a horizontal progress bar. refresh() puts the cell back
 * to its default background, hides the progress bar and writes the day of month from the held
 * date. Styling and progress setters called before refresh() are therefore undone by it.
 * setProgress stores the completed and total counts, and updateProgress later adds to them.
 */
package com.garvevik.calendar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvevik.habitx.R;

import java.util.Calendar;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

public class CalendarDayView extends RelativeLayout {
    private Context context;
    private CalendarDayData dayData;

    private RelativeLayout calendar_dayItem;
    private TextView calendar_day;
    private LinearLayout calendar_event;
    private ZzHorizontalProgressBar calendar_progress;

    private  int completedCount;
    private int totalCount;

    public CalendarDayView(Context context) {
        super(context);
        init(context);
    }
    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = inflate(context, R.layout.calendar_item, this);
        this.context = context;
        calendar_dayItem = view.findViewById(R.id.calendar_dayItem);
        calendar_day = view.findViewById(R.id.calendar_day);
        calendar_event = view.findViewById(R.id.calendar_event);
        calendar_progress = view.findViewById(R.id.calendar_progress);
        dayData = new CalendarDayData();
    }

    public void setDay(int year, int month, int day) {
        // Changes the held Calendar in place. If the data object came from
        // setDay(CalendarDayData), the caller's object changes too.
        dayData.cal.set(year, month, day);
    }

    public void setDay(Calendar calendar) {
        // The Calendar is cloned here and cloned again inside CalendarDayData, so the view never
        // keeps the caller's instance.
        dayData.setDay((Calendar) calendar.clone());
    }

    public void setDay(CalendarDayData calendarDayData) {
        // Keeps the passed object itself, not a copy.
        dayData = calendarDayData;
    }

    public CalendarDayData getDay() {
        return dayData;
    }

    public int get(int key) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return dayData.get(key);
    }

    public void setDayBackgroundColor(int color) {
        calendar_dayItem.setBackgroundColor(color);
    }
    public void setTodayBackground(int resource) {
        calendar_dayItem.setBackgroundResource(resource);
    }

    public void setTextDayColor(int color) {
        calendar_day.setTextColor(color);
    }

    public void setTextDayBackground(int resource) {
        calendar_day.setBackgroundResource(resource);
        // Applying a day background always forces the white_black text color, overriding an
        // earlier setTextDayColor.
        calendar_day.setTextColor(ContextCompat.getColor(context, R.color.white_black));
    }

    public void setProgress(int completedCount, int totalCount, String progressColor) {
        // Initialize count
        this.completedCount = completedCount;
        this.totalCount = totalCount;

        // if has count then add progress
        if (totalCount > 0) {
            // Only reached when totalCount > 0, so the division never hits zero. With zero or
            // less, the bar keeps its previous state. Integer division truncates, e.g. 2 of 3
            // gives 200 / 3 = 66.
            int progress = (completedCount * 100) / totalCount;
            // Color of progress bar
            if (!TextUtils.isEmpty(progressColor)) {
                // An empty or null string keeps the bar's current color, which updateProgress
                // relies on by passing "".
                calendar_progress.setProgressColor(Color.parseColor(progressColor));
            }
            calendar_progress.setProgress(progress);
            calendar_progress.setVisibility(View.VISIBLE);
        }
    }

    public void updateProgress(int countData) {
        // Adds a delta to the stored completed count and keeps the stored total, e.g. 2 of 4 plus
        // 1 becomes 3 of 4, 75 percent.
        this.setProgress(completedCount + countData, totalCount, "");
        invalidate();
    }
    public void initProgress() {
        // Only hides the bar; the stored counts stay for a later updateProgress.
        calendar_progress.setVisibility(GONE);
    }

    public void SetSelected(boolean selected) {
        // Calls the standard setSelected, then redraws.
        this.setSelected(selected);
        invalidate();
    }



    public void refresh() {
        calendar_day.setText(String.valueOf(dayData.get(Calendar.DAY_OF_MONTH)));
        calendar_dayItem.setBackgroundResource(R.drawable.rectangle_calendar_primary_s);
        // Resource 0 removes the label background that setTextDayBackground may have set.
        calendar_day.setBackgroundResource(0);
        // Drops event markers left from the day this cell showed before.
        calendar_event.removeAllViews();
        calendar_progress.setVisibility(GONE);
        setEnabled(true);
        setSelected(false);
    }

}
