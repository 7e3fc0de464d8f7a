/*
 * Shows one month as a grid of day cells, colours each cell for weekend, holiday, today and
 * selection, and draws habit-completion progress on it. The constructor builds a fixed pool of 42
 * day views in six rows of seven. make fills the first cells of that pool for a year and
 * zero-based month, and attaches only the rows it needs. update later redraws just the progress of
 * the same cells. Habit and holiday data come from Utils, and selection is shared with the host
 * through CalendarActivity's getters and its class-level sDayView, so the context must be a
 * CalendarActivity or the casts throw ClassCastException.
 */
package com.garvevik.calendar;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarMonthView extends LinearLayout implements View.OnClickListener {
    private int mYear;
    private int mMonth;
    /**
     * Calendar day-of-week constant shown in the grid's first column, read from the
     * FIRST_DAY_OF_WEEK preference; only SUNDAY, MONDAY and SATURDAY get their own branches, and
     * any other value falls into the SUNDAY branches.
     */
    private int startWeek;

    /**
     * One entry per visible cell in grid order, rebuilt by make and read again by update, so entry
     * i always pairs with dayViews.get(i).
     */
    ArrayList<CalendarDayData> dayDatas;

    private Context c;
    private int mMargin;
    private int mCircle;

    private ArrayList<LinearLayout> weeks = null;
    /**
     * Cells are stored row by row, so cell i sits in row i/7, column i%7, which is what the
     * weekend colouring relies on.
     */
    private ArrayList<CalendarDayView> dayViews = null;
    private ArrayList<Habit> habitEvents = null;

    /**
     * Set by make to the in-month cell whose date equals the device's today.
     */
    private CalendarDayView todayView;

    public CalendarMonthView(Context context) {
        this(context, null);
    }
    public CalendarMonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarMonthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dayDatas = new ArrayList<>();

        c = context;

        startWeek = PreferenceManager.getDefaultSharedPreferences(c).getInt("FIRST_DAY_OF_WEEK", Calendar.SUNDAY);
        mMargin = getResources().getDimensionPixelSize(R.dimen.dimen_1);
        mCircle = getResources().getDimensionPixelSize(R.dimen.dimen_7);
        setOrientation(LinearLayout.VERTICAL);

        if(weeks == null) {
            weeks = new ArrayList<>(6);
            dayViews = new ArrayList<>(42);
            LinearLayout week = null;
            int size = 42;
            // Every seventh cell opens a new horizontal row; rows get height 0 with weight 1 so
            // they share the height equally, and each cell gets weight 1 of a sum of 7.
            for(int i=0;i<size;i++) {
                if(i%7 == 0) {
                    week = new LinearLayout(c);
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    week.setOrientation(LinearLayout.HORIZONTAL);
                    week.setLayoutParams(llParams);
                    week.setWeightSum(7);
                    weeks.add(week);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                CalendarDayView dayView = new CalendarDayView(c);
                dayView.setLayoutParams(params);
                // Each cell's click reaches onClick, which forwards it to the activity.
                dayView.setOnClickListener(this);
                week.addView(dayView);
                dayViews.add(dayView);
            }
        }
    }

    /**
     * Rebuilds the grid for a year and zero-based month, in Calendar.MONTH numbering. A repeat
     * call with the same pair returns at once, so progress changes must go through update instead.
     */
    public void make(int newYear, int newMonth) {
        if (mYear == newYear && mMonth == newMonth) {
            return;
        }

        mYear = newYear;
        mMonth = newMonth;

        Calendar today = Calendar.getInstance();
        /**
         * 1. 해당 월 구하기
         * 시작하는 주 일/월
         * 끝나는 주 일/월
         * 해당 월 총 몇일
         */
        Calendar cal = Calendar.getInstance();
        cal.set(newYear, newMonth, 1);
        cal.setFirstDayOfWeek(startWeek);
        // DAY_OF_WEEK keeps Calendar's fixed numbering, Sunday=1 to Saturday=7, whatever
        // setFirstDayOfWeek says, so the offsets below work on those raw values.
        int firstDay = cal.get(Calendar.DAY_OF_WEEK);
        int monthEndDay = cal.getActualMaximum(Calendar.DATE);    //해당 월 말일

        dayDatas = new ArrayList<>();

        ArrayList<String> DayList = new ArrayList<>();

        // Month key such as year-MM; Utils.doubleString formats the one-based month.
        String y_m= mYear + "-" + Utils.doubleString(mMonth + 1);
        ArrayList<Habit> habitList;
        // A currentHabitId of -1 loads every habit of the month; otherwise only habits sharing the
        // current habit's repeat value are loaded.
        if(Utils.currentHabitId == -1){
            habitList = Utils.db.getAllHabitListForYearMonth(y_m);
        }else {
            String repeat = Utils.db.getHabit(Utils.currentHabitId).getRepeat();
            habitList = Utils.db.getAllHabitListForYearMonthRepeat(y_m, repeat);
        }

        switch (startWeek){
            case Calendar.SUNDAY:
            default:
                // Sunday start backs up firstDay-1 days, e.g. a month starting on Wednesday (4)
                // backs up 3 days to Sunday.
                cal.add(Calendar.DATE, 0 - (firstDay - Calendar.SUNDAY));
                break;
            case Calendar.MONDAY:
                // Monday start: a month beginning on Sunday backs up 6 days; otherwise it backs up
                // firstDay-2, e.g. Wednesday backs up 2 and Monday backs up 0.
                if(firstDay == Calendar.SUNDAY){
                    cal.add(Calendar.DATE, 0 - (Calendar.SATURDAY - Calendar.SUNDAY));
                }else{
                    cal.add(Calendar.DATE, 0 - (firstDay - Calendar.SUNDAY - 1));
                }
                break;
            case Calendar.SATURDAY:
                // Saturday start backs up firstDay days, e.g. Wednesday (4) minus 4 lands on the
                // previous Saturday; a month already starting on Saturday stays put.
                if(firstDay == Calendar.SATURDAY){
                    cal.add(Calendar.DATE, 0);
                }else {
                    cal.add(Calendar.DATE, 0 - firstDay);
                }
                break;
        }

        // Leading cells from the previous month, tagged "p", until the 1st of the month is
        // reached.
        while(firstDay != cal.get(Calendar.DAY_OF_WEEK)){
            CalendarDayData calendarDayData = new CalendarDayData();
            calendarDayData.setDay(cal);
            dayDatas.add(calendarDayData);
            DayList.add("p");
            cal.add(Calendar.DATE, 1);
        }

        for (int i = 0; i < monthEndDay; i++) {
            CalendarDayData dayData = new CalendarDayData();
            dayData.setDay(cal);
            dayDatas.add(dayData);
            DayList.add("");
            cal.add(Calendar.DATE, 1);
        }

        // Trailing cells tagged "n" pad to the end of the week, so the count is always a multiple
        // of 7. With a Sunday start, a 31-day month from Wednesday gives 3+31=34 cells plus one
        // Saturday, 35 cells in five rows.
        while(cal.get(Calendar.DAY_OF_WEEK) != startWeek){
            CalendarDayData dayData = new CalendarDayData();
            dayData.setDay(cal);
            dayDatas.add(dayData);
            DayList.add("n");
            cal.add(Calendar.DATE, 1);
        }

        if (dayDatas.size() == 0) {
            return;
        }

        // Detaches the previous month's rows; the loop re-attaches only as many pooled rows as the
        // new count needs, between four and six.
        removeAllViews();

        int width = getResources().getDisplayMetrics().widthPixels / 7;
        int index = 0;
        int day_today =today.get(Calendar.DATE);
        int month_today =today.get(Calendar.MONTH);
        int year_today =today.get(Calendar.YEAR);

        // The selected date comes from the activity and is compared with each in-month cell below.
        int day_select =((CalendarActivity) c).getSDay();
        int month_select =((CalendarActivity) c).getSMonth();
        int year_select =((CalendarActivity) c).getSYear();
        int textColor =ContextCompat.getColor(c, R.color.black_t20);
        int textRedColor =ContextCompat.getColor(c, R.color.red_t50);
        int textBlueColor =ContextCompat.getColor(c, R.color.blue_t50);
        int textDayInMonthColor =ContextCompat.getColor(c, R.color.black_01);
        int textRedInMonthColor =ContextCompat.getColor(c, R.color.red_c);
        int textBlueInMonthColor =ContextCompat.getColor(c, R.color.blue_c);

        for(CalendarDayData dd : dayDatas){
            if(index % 7 == 0){
                LinearLayout week = weeks.get(index/7);
                addView(week);
            }
            CalendarDayView child = dayViews.get(index);
            child.setDay(dd);
            child.refresh();
            int year = dd.get(Calendar.YEAR);
            int month = dd.get(Calendar.MONTH);
            int day = dd.get(Calendar.DAY_OF_MONTH);
            String holidaysCheck = year+"-"+Utils.doubleString(month+1)+"-"+Utils.doubleString(day);

            // Tags "p" and "n" mark days outside the shown month; "" marks days inside it.
            boolean isNotThisMonth = DayList.get(index).equals("p") || DayList.get(index).equals("n");

            // Weekend colour is chosen by column: Sunday and Saturday sit at columns (0,6) for a
            // Sunday start, (6,5) for Monday and (1,0) for Saturday. Out-of-month cells take the
            // first colour set and are disabled.
            if(isNotThisMonth) {
                //해당 월이 아닌 월의 날짜 처리
                switch (startWeek){
                    case Calendar.SUNDAY:
                    default:
                        setDayViewTextColor(child, index, 0, 6, textRedColor, textBlueColor, textColor);
                        break;
                    case Calendar.MONDAY:
                        setDayViewTextColor(child, index, 6, 5, textRedColor, textBlueColor, textColor);
                        break;
                    case Calendar.SATURDAY:
                        setDayViewTextColor(child, index, 1, 0, textRedColor, textBlueColor, textColor);
                        break;
                }
                child.setEnabled(false);
            }else {
                //해당월 텍스트와 날짜 처리
                switch (startWeek){
                    case Calendar.SUNDAY:
                    default:
                        setDayViewTextColor(child, index, 0, 6, textRedInMonthColor, textBlueInMonthColor, textDayInMonthColor);
                        break;
                    case Calendar.MONDAY:
                        setDayViewTextColor(child, index, 6, 5, textRedInMonthColor, textBlueInMonthColor, textDayInMonthColor);
                        break;
                    case Calendar.SATURDAY:
                        setDayViewTextColor(child, index, 1, 0, textRedInMonthColor, textBlueInMonthColor, textDayInMonthColor);
                        break;
                }
            }
            //설정에 저장된 휴일 처리
            if(!Utils.koholidaysDate.isEmpty() && Utils.koholidaysDate.indexOf(holidaysCheck) > -1){
                // A date found in koholidaysDate replaces the weekday colour with the red that
                // matches the cell's month status.
                if(isNotThisMonth){
                    child.setTextDayColor(textRedColor);
                }else{
                    child.setTextDayColor(textRedInMonthColor);
                }
            }
            //휴일 처리
            if (!Utils.holidaysDate.isEmpty() && Utils.holidaysDate.contains(holidaysCheck)) {
                // holidaysDate gets the same red override; each matching entry repeats the same
                // call, so duplicates change nothing.
                for(int i = 0; i< Utils.holidaysDate.size(); i++) {
                    if (holidaysCheck.equals(Utils.holidaysDate.get(i))) {
                        if (isNotThisMonth) {
                            child.setTextDayColor(textRedColor);
                        } else {
                            child.setTextDayColor(textRedInMonthColor);
                        }
                    }
                }
            }
            //일 날짜 테두리와 선택 처리
            if(!isNotThisMonth) {
                // Only in-month cells can carry the today ring or the selection.
                if(day==day_today && month==month_today && year==year_today) {
                    child.setTextDayBackground(R.drawable.circle_pink_01);
                    todayView= child;
                }
                // When the activity already has a selected view, the cell matching its selected
                // date takes the selection. Otherwise today is selected. Either way the chosen
                // cell is written back to sDayView.
                if(CalendarActivity.sDayView !=null){
                    if(day==day_select && month==month_select && year==year_select) {
                        child.SetSelected(true);
                        CalendarActivity.sDayView = child;
                    }else{
                        child.SetSelected(false);
                    }
                }else{
                    if(day==day_today && month==month_today && year==year_today) {
                        child.SetSelected(true);
                        CalendarActivity.sDayView = child;
                    }else{
                        child.SetSelected(false);
                    }
                }
            }

            // total counts the habits dated on this cell whose end date is "0"; counter counts
            // those among them with status 1.
            int total = 0, counter = 0;
            for(int i=0; i<habitList.size(); i++){
                Habit h = habitList.get(i);
                if(holidaysCheck.equals(h.getDate()) && h.getEndDate().equals("0")) {
                    total++;
                    if (h.getStatus() == 1) counter++;
                }
            }

            String hexCategory;
            if(Utils.currentHabitId==-1){
                // Primary colour as ARGB hex, e.g. 0xFF3F51B5 becomes "#ff3f51b5".
                hexCategory = "#"+Integer.toHexString(ContextCompat.getColor(c, R.color.colorPrimary));
            }else {
                // Uses the text after the "―" separator in the current habit's category, so the
                // category must contain it or index [1] throws.
                hexCategory = Utils.db.getHabit(Utils.currentHabitId).getCategory().split("―")[1];
            }
            child.setProgress(counter, total, hexCategory);

            index++;
        }
        // The weight sum equals the attached row count, so four, five or six rows each fill an
        // equal share of the height.
        setWeightSum(getChildCount());
    }

    /**
     * Colours a cell by its column index%7: column sun gets sunColor, column sat gets satColor,
     * and every other column gets dayColor.
     */
    private void setDayViewTextColor(CalendarDayView child, int index, int sun, int sat, int sunColor, int satColor, int dayColor){
        if(index % 7 == sun) {
            child.setTextDayColor(sunColor);
        }else if(index % 7 == sat) {
            child.setTextDayColor(satColor);
        }else {
            child.setTextDayColor(dayColor);
        }
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    /**
     * Hands the clicked cell to the host activity, which reads its date.
     */
    @Override
    public void onClick(View v) {
        ((CalendarActivity) c).CalendarItemClick(v);
    }

    /**
     * The grid does not scroll, so cells show their pressed state at once instead of after the
     * delay used by scrolling containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Recounts progress for the month last built by make without touching colours or selection. It
     * returns early while no month has been built yet, when mYear is still 0.
     */
    public void update() {
        if (dayDatas == null || mYear == 0) {
            return;
        }

        int index = 0;
        String y_m = mYear + "-" + Utils.doubleString(mMonth + 1);
        ArrayList<Habit> habitList;
        if(Utils.currentHabitId == -1){
            habitList = Utils.db.getAllHabitListForYearMonth(y_m);
        }else {
            String repeat = Utils.db.getHabit(Utils.currentHabitId).getRepeat();
            habitList = Utils.db.getAllHabitListForYearMonthRepeat(y_m, repeat);
        }

        for(CalendarDayData dd : dayDatas){
            CalendarDayView child = dayViews.get(index);
            // Clears the old progress before setProgress draws the new counts.
            child.initProgress();
            int year = dd.get(Calendar.YEAR);
            int month = dd.get(Calendar.MONTH);
            int day = dd.get(Calendar.DAY_OF_MONTH);
            String holidaysCheck = year+"-"+Utils.doubleString(month+1)+"-"+Utils.doubleString(day);
            int total=0, counter=0;
            for(int i=0; i<habitList.size(); i++){
                Habit h = habitList.get(i);
                if(holidaysCheck.equals(h.getDate()) && h.getEndDate().equals("0")) {
                    total++;
                    if (h.getStatus() == 1) counter++;
                }
            }

            String hexCategory;
            if(Utils.currentHabitId==-1){
                hexCategory = "#"+Integer.toHexString(ContextCompat.getColor(c, R.color.colorPrimary));
            }else {
                hexCategory = Utils.db.getHabit(Utils.currentHabitId).getCategory().split("―")[1];
            }
            child.setProgress(counter, total, hexCategory);
            index++;
        }
    }
}
