/*
 * Builds and shows a bottom-sheet dialog of habit statistics: a twelve-month line chart of
 * completion percentages, a seven-column grid of completion rates by weekday, and four cards that
 * each show the leading habit for one metric. onCreate inflates the layout and finds the views,
 * then initUI fills the chart, the weekday grid and the cards in that order, all from Utils.db
 * counts. The chart's window is held in mYear and syear, which the previous and next buttons
 * change before calling setChartData again. The cards share one list of HabitInfo that is
 * re-sorted in place before each card reads its first element.
 */
package com.garvevik.habitx.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.habitx.R;
import com.garvevik.lib.chart.charts.LineChart;
import com.garvevik.lib.chart.components.XAxis;
import com.garvevik.lib.chart.components.YAxis;
import com.garvevik.lib.chart.data.Entry;
import com.garvevik.lib.chart.data.LineData;
import com.garvevik.lib.chart.data.LineDataSet;
import com.garvevik.lib.chart.formatter.DayAxisValueFormatter;
import com.garvevik.lib.chart.formatter.IAxisValueFormatter;
import com.garvevik.lib.chart.formatter.IFillFormatter;
import com.garvevik.lib.chart.interfaces.dataprovider.LineDataProvider;
import com.garvevik.lib.chart.interfaces.datasets.ILineDataSet;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog styled with R.style.BottomDialog; the habits to rank come in through the constructor and
 * are only read, never changed.
 */
public class BottomSheetRanking extends BottomSheetDialog implements View.OnClickListener {

    private RelativeLayout bottomSheet;
    private FrameLayout sheetButton;
    private RecyclerView recyclerView;
    private LineChart mChart;
    private TextView current_month;
    protected IAxisValueFormatter xAxisFormatter;

    private Context c;
    /**
     * True only while the chart shows January to December of the current year instead of the
     * twelve-month window that ends at the current month.
     */
    private boolean syear;
    private boolean updateChart = true;
    /**
     * Year of the chart window; setupChart sets it to the current year and the navigation buttons
     * move it by one.
     */
    private int mYear, btnNo = 0;
    protected Entry entry = null;

    /**
     * The rankingHabitArray initializer further down runs before this body, so the list passed in
     * replaces the empty default.
     */
    public BottomSheetRanking(Context c, ArrayList<Habit> rankingHabitArray) {
        super(c, R.style.BottomDialog);
        this.c = c;
        this.rankingHabitArray = rankingHabitArray;
    }

    /**
     * setContentView must run before findViews, and findViews before initUI, because the lookups
     * and all later setup need the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking_bottom_sheet);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);

        findViews();
        initUI();
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        mChart = findViewById(R.id.lineChart);
        current_month = findViewById(R.id.current_month);
    }

    private void setupRatio() {
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        params.height = c.getResources().getDisplayMetrics().heightPixels;
        final int expandedHeight = params.height, peekedHeight = Utils.dp2px(560), sheetPeekButtonHeight = Utils.dp2px(60), marginSpace = Utils.dp2px(8);
        final int collapsedMargin = (peekedHeight - sheetPeekButtonHeight) + marginSpace;
        final RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
        buttonLayoutParams.topMargin = collapsedMargin;
        sheetButton.setLayoutParams(buttonLayoutParams);
        final BottomSheetBehavior<FrameLayout> bottomSheetBehavior = getBehavior();
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View sheet, float slideOffset) {
                if (slideOffset > 0) {
                    buttonLayoutParams.topMargin = (int) ((slideOffset * (expandedHeight - sheetPeekButtonHeight - collapsedMargin)) + collapsedMargin);
                } else {
                    buttonLayoutParams.topMargin = collapsedMargin;
                }
                sheetButton.setLayoutParams(buttonLayoutParams);
            }

            @Override
            public void onStateChanged(View sheet, int newState) {
            }
        });
    }

    private void initUI() {
        setupChart();
        setRecycler();
        setDashboard();
    }

    /**
     * Sets up a static chart with only a rotated bottom axis; mYear must be set before
     * setChartData runs, because setChartData reads it to choose the window.
     */
    private void setupChart() {
        mYear = Calendar.getInstance().get(Calendar.YEAR);
        mChart.setBackgroundColor(Color.TRANSPARENT);
        mChart.getDescription().setEnabled(false);
        mChart.setDrawGridBackground(false);
        // Touch, drag and zoom are all off, so the chart can only be moved through the previous
        // and next buttons.
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setLabelCount(11);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(-45);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_01));

        YAxis leftAxis = mChart.getAxisLeft();
        // Zero is also the baseline that the fill formatter returns, so the filled area reaches
        // down to 0%.
        leftAxis.setAxisMinimum(0);
        leftAxis.setEnabled(false);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.getLegend().setEnabled(false);
        mChart.animateX(500);

        setChartData();
        clickListener();
    }

    /**
     * Computes one completion percentage for each of twelve consecutive months and shows the label
     * of the window's year; each navigation click calls it again.
     */
    private void setChartData() {
        ArrayList<Entry> values = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        StringBuilder monthString = new StringBuilder();

        // In the default current-year view, other than in December, the window ends at the current
        // month. For example, in March 2024 the calendar steps back to April 2023, the points run
        // from April 2023 to March 2024, and the label is "~2024". In any other state the window
        // is January to December of mYear.
        if (mYear == cal.get(Calendar.YEAR) && cal.get(Calendar.MONTH) != Calendar.DECEMBER && !syear) {
            cal.add(Calendar.MONTH, -11);
            monthString.append("~");
        } else {
            cal.set(mYear, Calendar.JANUARY, 15);
        }
        monthString.append(String.valueOf(mYear));
        current_month.setText(monthString.toString());
        // The starting month picks the rotation of the axis labels, so that label 0 names the
        // first month plotted.
        xAxisFormatter = new DayAxisValueFormatter(getAxisValueFormatter(cal.get(Calendar.MONTH)));
        mChart.getXAxis().setValueFormatter(xAxisFormatter);

        // The calendar moves forward one month on each pass after the first, so entry i lies i
        // months after the start.
        for (int i = 0; i < 12; i++) {
            if (i != 0) cal.add(Calendar.MONTH, +1);

            // Calendar months count from 0, so 1 is added before the month is formatted into the
            // year-month key for the database queries.
            String month = cal.get(Calendar.YEAR) + "-" + Utils.doubleString(cal.get(Calendar.MONTH) + 1);
            float allHabitCount = Utils.db.getAllHabitCount(month);
            int allHabitStatusCount = Utils.db.getAllHabitStatusCount(month);
            // allHabitCount is a float, so the division is not integer division; 6 completed of 8
            // gives 75.0. A month with no habits gives 0 instead of 0/0.
            float value = allHabitCount == 0 ? 0 : (allHabitStatusCount / allHabitCount) * 100;
            values.add(new Entry(i, value));
        }

        LineDataSet set1;

        // The first call builds and styles the data set. Later calls only swap in the new values
        // and tell the set, the data and the chart that they changed, then replay the animation.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
            mChart.animateX(500);
        } else {
            set1 = new LineDataSet(values, "DataSet 1");
            set1.setDrawIcons(false);
            set1.setColor(ContextCompat.getColor(c, R.color.colorPrimary));
            set1.setLineWidth(1f);
            set1.setDrawCircles(false);
            set1.setDrawCircleHole(false);
            set1.setDrawValues(false);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setDrawFilled(true);
            // Fills from the left axis minimum, which setupChart sets to 0.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return mChart.getAxisLeft().getAxisMinimum();
                }
            });
            set1.setFillDrawable(ContextCompat.getDrawable(c, R.drawable.chart_fade));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            mChart.setData(data);
        }
    }

    /**
     * Returns the twelve month labels rotated to begin at the given 0-based month. The labels
     * follow Utils.language, and the DATE_FORMAT preference decides between numbers and short
     * names.
     */
    private String[] getAxisValueFormatter(int position) {
        String[] months;

        switch (Utils.language) {
            case "ko":
                months = new String[]{"1월", "2월", "3월", "4월", "5월", "6월", "7월", "8월", "9월", "10월", "11월", "12월"};
                break;
            case "ja":
                months = new String[]{"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"};
                break;
            default:
                int dateForm = Utils.pref.getInt("DATE_FORMAT", 4);
                // Date formats 0, 1 and 2 get two-digit month numbers. Every other value,
                // including the default 4, gets three-letter names.
                if (dateForm == 0 || dateForm == 1 || dateForm == 2)
                    months = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
                else
                    months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        }

        ArrayList<String> list = new ArrayList<>();
        // For position 3 the result is Apr through Dec, then Jan through Mar.
        list.addAll(Arrays.asList(months).subList(position, months.length));
        list.addAll(Arrays.asList(months).subList(0, position));
        return list.toArray(new String[list.size()]);
    }

    /**
     * The two buttons move through this order: earlier calendar years, then the rolling window
     * ending now (mYear is the current year and syear is false), then the full current year (syear
     * is true), then later calendar years. In December the rolling window is the same as the
     * calendar year, so the syear step is skipped.
     */
    private void clickListener() {
        findViewById(R.id.prev_month).setOnClickListener(v -> {
            // Going back from the full current year leaves mYear as it is and returns to the
            // rolling window.
            if (syear) {
                syear = false;
            } else {
                Calendar cal = Calendar.getInstance();
                // Going back from next year lands on the full current year (syear is true), except
                // in December. Any other step back shows the previous calendar year, and from the
                // rolling window this is last year.
                if (mYear == cal.get(Calendar.YEAR) + 1 && cal.get(Calendar.MONTH) != Calendar.DECEMBER) {
                    mYear -= 1;
                    syear = true;
                } else {
                    mYear -= 1;
                    syear = false;
                }
            }
            setChartData();
        });
        findViewById(R.id.next_month).setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            // From the rolling window, going forward first shows the full current year without
            // changing mYear. Any other step forward moves to the next calendar year.
            if (mYear == cal.get(Calendar.YEAR) && cal.get(Calendar.MONTH) != Calendar.DECEMBER && !syear) {
                syear = true;
            } else {
                mYear += 1;
                syear = false;
            }
            setChartData();
        });
    }

    /**
     * Fills a seven-column grid with one completion percentage per weekday, paired by position
     * with the weekday labels from string resources.
     */
    private void setRecycler() {
        recyclerView.setHasFixedSize(true);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(c, 7);
        recyclerView.setLayoutManager(mGridLayoutManager);

        int firstDay = Utils.pref.getInt("FIRST_DAY_OF_WEEK", Calendar.SUNDAY);
        ArrayList<Integer> progressList = new ArrayList<>();
        ArrayList<String> weekArray = new ArrayList<>();

        for (int i = 0; i < 7; i++) {
            // Weekdays are queried by the indices "0" to "6"; the labels appended below are
            // matched to these values by position.
            int weekdayHabitCount = Utils.db.getWeekdayHabitCount(String.valueOf(i));
            int weekdayStatusHabitCount = Utils.db.getWeekdayStatusHabitCount(String.valueOf(i));
            // The float cast avoids integer division, and the int cast truncates; 2 completed of 3
            // gives 66.67, which becomes 66. A weekday with no habits gives 0.
            progressList.add((int) ((weekdayHabitCount == 0 ? 0 : (float) weekdayStatusHabitCount / weekdayHabitCount) * 100));
        }

        weekArray.add(c.getString(R.string.calendar_01));
        weekArray.add(c.getString(R.string.calendar_02));
        weekArray.add(c.getString(R.string.calendar_03));
        weekArray.add(c.getString(R.string.calendar_04));
        weekArray.add(c.getString(R.string.calendar_05));
        weekArray.add(c.getString(R.string.calendar_06));
        weekArray.add(c.getString(R.string.calendar_07));

        // progressList and weekArray are rotated together so each label stays paired with its
        // value. Calendar.MONDAY moves the first day to the end; Calendar.SATURDAY moves the last
        // day to the front. Any other value keeps the stored order.
        if (firstDay == Calendar.MONDAY) {
            int x = progressList.get(0);
            progressList.remove(0);
            progressList.add(x);
            String y = weekArray.get(0);
            weekArray.remove(0);
            weekArray.add(y);
        } else if (firstDay == Calendar.SATURDAY) {
            int x = progressList.get(6);
            progressList.remove(6);
            progressList.add(0, x);
            String y = weekArray.get(6);
            weekArray.remove(6);
            weekArray.add(0, y);
        }

        WeekdayAdapter adapter = new WeekdayAdapter(c, progressList, weekArray);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Works out four metrics for each habit, then fills four cards, each with the category icon,
     * tint and value of the habit that ranks highest for one metric. rankingHabitArray must hold
     * at least one habit, because every card reads element 0.
     */
    private void setDashboard() {
        final ArrayList<HabitInfo> habitInfoArray = new ArrayList<>();

        for (Habit h : rankingHabitArray) {
            String repeat = h.getRepeat();
            float progress = getStatusProgress(repeat);
            int count = Utils.db.getRepeatHabitStatusCount(repeat);
            // An empty point string scores 0. Otherwise the score is completed count times the
            // point value, e.g. 12 completions at "2.5" gives 30.0. A non-numeric string scores 0.
            double point = 0;
            try {
                point = TextUtils.isEmpty(h.getPoint()) ? 0 : count * Double.parseDouble(h.getPoint());
            } catch (NumberFormatException e) {
            }
            // Whole days from the habit's stored yyyy-MM-dd date to today; the largest value marks
            // the oldest habit.
            int diffDays = getDiffInDays(h.getDate());

            habitInfoArray.add(new HabitInfo(h, progress, count, point, diffDays));
        }

        // category is "<drawable name>―<#rrggbb colour>"; the card gets the colour with 0x26 alpha
        CardView cardView0 = findViewById(R.id.cardView0);
        ImageView category0 = findViewById(R.id.category0);
        TextView value0 = findViewById(R.id.value0);
        // Each card sorts the shared list again and reads element 0 right away, so each block's
        // sort has to stay just before its own read. Cards 0 to 3 show the highest progress,
        // completed count, points and day count.
        sort(habitInfoArray, 0);
        // str[0] is looked up as a drawable name in this package, and str[1] is the colour.
        String str[] = habitInfoArray.get(0).habit.getCategory().split("\u2015");
        category0.setImageResource(c.getResources().getIdentifier(str[0], "drawable", c.getPackageName()));
        cardView0.setCardBackgroundColor(Color.parseColor(str[1].replace("#", "#26")));
        value0.setText(progressSpan(habitInfoArray.get(0).progress));

        CardView cardView1 = findViewById(R.id.cardView1);
        ImageView category1 = findViewById(R.id.category1);
        TextView value1 = findViewById(R.id.value1);
        sort(habitInfoArray, 1);
        str = habitInfoArray.get(0).habit.getCategory().split("\u2015");
        category1.setImageResource(c.getResources().getIdentifier(str[0], "drawable", c.getPackageName()));
        cardView1.setCardBackgroundColor(Color.parseColor(str[1].replace("#", "#26")));
        value1.setText(String.valueOf(habitInfoArray.get(0).count));

        CardView cardView2 = findViewById(R.id.cardView2);
        ImageView category2 = findViewById(R.id.category2);
        TextView value2 = findViewById(R.id.value2);
        sort(habitInfoArray, 2);
        str = habitInfoArray.get(0).habit.getCategory().split("\u2015");
        category2.setImageResource(c.getResources().getIdentifier(str[0], "drawable", c.getPackageName()));
        cardView2.setCardBackgroundColor(Color.parseColor(str[1].replace("#", "#26")));
        value2.setText(pointSpan(habitInfoArray.get(0).point));

        CardView cardView3 = findViewById(R.id.cardView3);
        ImageView category3 = findViewById(R.id.category3);
        TextView value3 = findViewById(R.id.value3);
        sort(habitInfoArray, 3);
        str = habitInfoArray.get(0).habit.getCategory().split("\u2015");
        category3.setImageResource(c.getResources().getIdentifier(str[0], "drawable", c.getPackageName()));
        cardView3.setCardBackgroundColor(Color.parseColor(str[1].replace("#", "#26")));
        value3.setText(diffDaysSpan(habitInfoArray.get(0).diffDays));
    }

    /**
     * Percentage of a repeat group's entries that are completed; 3 of 4 gives 75.0, and an empty
     * group gives 0.
     */
    private float getStatusProgress(String repeat) {
        int repeatHabitCount = Utils.db.getRepeatHabitCount(repeat);
        int repeatHabitStatusCount = Utils.db.getRepeatHabitStatusCount(repeat);
        return repeatHabitCount == 0 ? 0 : (float) repeatHabitStatusCount / repeatHabitCount * 100;
    }

    /**
     * Number of days between the given date and today. Both ends are parsed from yyyy-MM-dd text,
     * so both fall at local midnight.
     */
    private int getDiffInDays(String date) {
        Date oldDate = null, currentDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();

        try {
            oldDate = simpleDateFormat.parse(date);
            // Formatting and then parsing today drops the time of day, so the difference comes out
            // in whole days before rounding.
            currentDate = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long diff = currentDate.getTime() - oldDate.getTime();
        // Rounded, so a day that a clock change made 23 or 25 hours long still counts as one.
        return (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Formats with two decimals in the US locale and shrinks the trailing "%" to 70%; 66.666
     * becomes "66.67%".
     */
    private SpannableString progressSpan(float progress) {
        String progressStr = String.format(Locale.US, "%.2f", progress) + "%";
        SpannableString spannableString = new SpannableString(progressStr);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), spannableString.length() - 1, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Groups thousands and keeps at most two decimals, then shrinks " pts" to 70%; 1234.5 becomes
     * "1,234.5 pts". With no locale given, the separators follow the default locale.
     */
    private SpannableString pointSpan(double point) {
        String pointStr = new DecimalFormat("#,###.##").format(point) + " pts";
        SpannableString spannableString = new SpannableString(pointStr);
        int index = pointStr.indexOf(" pts");
        spannableString.setSpan(new RelativeSizeSpan(0.7f), index, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Puts the day count before the habit_071 string and shrinks that suffix to 70%.
     */
    private SpannableString diffDaysSpan(int diffDays) {
        String str = c.getString(R.string.habit_071);
        String diffDaysStr = diffDays + str;
        SpannableString spannableString = new SpannableString(diffDaysStr);
        int index = diffDaysStr.indexOf(str);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), index, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * All four comparators sort ascending; sort reverses the result afterwards to put the largest
     * value first.
     */
    private final Comparator<HabitInfo> sortByCount = (h0, h1) -> Integer.compare(h0.count, h1.count);
    private final Comparator<HabitInfo> sortByProgress = (h0, h1) -> Float.compare(h0.progress, h1.progress);
    private final Comparator<HabitInfo> sortByPoint = (h0, h1) -> Double.compare(h0.point, h1.point);
    private final Comparator<HabitInfo> sortByDiffDays = (h0, h1) -> Integer.compare(h0.diffDays, h1.diffDays);

    /**
     * sortBy 1, 2 and 3 pick count, point and day count. Any other value, including 0, sorts by
     * progress.
     */
    public void sort(ArrayList<HabitInfo> arrayList, int sortBy) {
        switch (sortBy) {
            case 1:
                Collections.sort(arrayList, sortByCount);
                break;
            case 2:
                Collections.sort(arrayList, sortByPoint);
                break;
            case 3:
                Collections.sort(arrayList, sortByDiffDays);
                break;
            default:
                Collections.sort(arrayList, sortByProgress);
        }
        // Collections.sort is stable, so after the reverse, habits with equal values come out in
        // the reverse of the order they had before this sort.
        Collections.reverse(arrayList);
    }

    @Override
    public void onClick(View v) {
        // The clicked view plays its button animation before the dialog is dismissed.
        Utils.playAnimateButton(v);
        dismiss();
    }

    public int getBtnNo() {
        return btnNo;
    }

    /**
     * Replaced by the constructor argument; setDashboard reads it only once, during onCreate.
     */
    ArrayList<Habit> rankingHabitArray = new ArrayList<>();

    /**
     * Holds one habit's precomputed metrics, so sorting does not query the database again.
     */
    public class HabitInfo {
        public Habit habit;
        public float progress;
        public int count;
        public double point;
        public int diffDays;

        public HabitInfo(Habit habit, float progress, int count, double point, int diffDays) {
            this.habit = habit;
            this.progress = progress;
            this.count = count;
            this.point = point;
            this.diffDays = diffDays;
        }
    }

    /**
     * Binds each weekday label to its percentage by list position. items and weedays must be the
     * same length, because getItemCount uses only items.
     */
    public class WeekdayAdapter extends RecyclerView.Adapter<WeekdayAdapter.ItemViewHolder> {

        private ArrayList<Integer> items;
        private ArrayList<String> weedays;
        private Context c;

        public WeekdayAdapter(Context c, ArrayList<Integer> items, ArrayList<String> weedays) {
            this.c = c;
            this.items = items;
            this.weedays = weedays;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_bottom_weekday, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The percentage is passed straight to the progress bar, so the bar's maximum sets the
            // scale.
            int value = items.get(position);
            holder.weekday.setText(weedays.get(position));
            holder.progressBar.setProgress(value);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the progress bar and label found once when the item layout is inflated, so binding
         * does not look them up again.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            ProgressBar progressBar;
            TextView weekday;

            private ItemViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar);
                weekday = itemView.findViewById(R.id.weekday);
            }
        }
    }

}
