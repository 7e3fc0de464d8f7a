/*
 * Shows one habit's details in a bottom-sheet dialog. These include the title, category icon and
 * tints, days since the first habit of its repeat, the time, repeat-rule chips, reminder, note and
 * accumulated points. It also shows a weighted ring percentage and a ten-slot history strip.
 * initHabitData fills all of this from the Habit passed in and from repeat-wide queries on
 * Utils.db. updateHabitData reloads the habit by id and runs initHabitData again, or dismisses the
 * sheet if the row is gone. The action button opens a CustomDialog whose confirm listener depends
 * on getCrown(). Both the confirm and edit paths cast the context to CalendarActivity, so the
 * sheet must be created with that activity.
 */
package com.garvevik.habitx.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.dialog.CustomDialog;
import com.garvevik.dialog.RadioDialog;
import com.garvevik.habitx.R;
import com.garvevik.lib.ringprogress.Ring;
import com.garvevik.lib.ringprogress.RingProgress;
import com.garvevik.lib.shiftcolorpicker.LineColorPicker;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BottomSheetDialog 사용, style 적용
 */
public class BottomSheetViewHabit extends BottomSheetDialog implements View.OnClickListener {
    private ImageView icon, toolbarBg, edit;
    private TextView title, status, percent, diffDay, repeat, time, reminder, note, dummyNote, point, action;
    private RingProgress ringProgress;
    private LineColorPicker linePicker;
    private LinearLayout byDayLayout;
    private RelativeLayout noteLayout;
    private ImageView pointBg;
    /**
     * Confirmation dialog shared by showCustomDialog and the three listeners that dismiss it; a
     * new one is created each time it is shown.
     */
    private CustomDialog customDialog;

    /**
     * Holds at most one Ring, because setData clears the list before adding.
     */
    private List<Ring> mlistRing = new ArrayList<>();
    private Context c;
    private Habit habit;

    public BottomSheetViewHabit(@NonNull Context context, Habit habit) {
        super(context, R.style.BottomDialog);
        this.c = context;
        this.habit = habit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_bottom_sheet);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);
        findViews();
        initUI();
    }

    private void findViews() {
        icon = findViewById(R.id.toolbar_icon);
        toolbarBg = findViewById(R.id.toolbar_bg);
        title = findViewById(R.id.toolbar_title);
        edit = findViewById(R.id.toolbar_edit);
        ringProgress = findViewById(R.id.ringProgress);
        status = findViewById(R.id.status);
        percent = findViewById(R.id.percent);
        linePicker = findViewById(R.id.linePicker);
        diffDay = findViewById(R.id.diffDay);
        repeat = findViewById(R.id.repeat);
        time = findViewById(R.id.time);
        reminder = findViewById(R.id.reminder);
        point = findViewById(R.id.point);
        pointBg = findViewById(R.id.point_bg);
        byDayLayout = findViewById(R.id.byDayLayout);
        noteLayout = findViewById(R.id.noteLayout);
        note = findViewById(R.id.note);
        dummyNote = findViewById(R.id.dummyNote);
        action = findViewById(R.id.habit_action);

        action.setOnClickListener(this);
        // Only uncrowned habits get an edit listener; for crowned ones initHabitData shows a crown
        // in that spot, and tapping it does nothing.
        if (habit.getCrown() == 0) {
            edit.setOnClickListener(this);
        }

        // 발생하지 않은 날짜 항목인 경우 표시 없음
        if (Utils.isDayAfter) {
            action.setVisibility(View.INVISIBLE);
        }
    }

    private void initUI() {
        initHabitData();
    }

    private void setBehavior() {
        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {}

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });
    }

    /**
     * Can run more than once through updateHabitData, so it clears the day chips, the repeat text
     * and the point text before filling them again.
     */
    private void initHabitData() {
        title.setText(habit.getTitle());
        title.setMarqueeRepeatLimit(-1);
        title.setHorizontalFadingEdgeEnabled(true);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setSelected(true);

        // The first field is a drawable name resolved at runtime, and the second is the category
        // colour string.
        String[] categories = habit.getCategory().split("\u2015");
        int res = c.getResources().getIdentifier(categories[0], "drawable", c.getPackageName());

        icon.setImageResource(res);

        // Both strings put an alpha byte after '#' in a #RRGGBB colour: 26 for the toolbar
        // background tint and E6 for the point badge tint.
        String bg_color = categories[1].replace("#", "#26");
        String point_color = categories[1].replace("#", "#E6");

        int color = Color.parseColor(categories[1]);
        int bColor = Color.parseColor(bg_color);
        int pointColor = Color.parseColor(point_color);

        toolbarBg.setColorFilter(bColor, PorterDuff.Mode.SRC_IN);
        title.setTextColor(color);

        // Crowned habits show a crown image with no background in place of the tinted edit icon.
        if (habit.getCrown() == 0) {
            edit.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            edit.setImageResource(R.drawable.ic_action_crown);
            edit.setBackgroundResource(0);
        }

        pointBg.setColorFilter(pointColor, PorterDuff.Mode.SRC_IN);

        // The strip uses the same repeat status list that setRingProgressData scores, but takes up
        // to ten entries.
        initLineColorPicker(habit.getRepeat(), color, bColor);

        // firstDay comes from the first habit of this repeat. A negative value is shown as its
        // absolute value with time_09 in the accent colour. Otherwise firstDay + 1 is shown, so 0
        // reads as 1.
        int firstDay = DateUtils.dateBetweenDays(Utils.db.getFirstRepeatHabit(habit.getRepeat()).getDate());
        String days = "";
        if (firstDay < 0) {
            days = String.format(c.getString(R.string.time_09), firstDay * -1);
        } else {
            days = String.format(c.getString(R.string.habit_012), firstDay + 1);
        }
        diffDay.setText(days);
        int fontColor = firstDay < 0 ?  ContextCompat.getColor(c, R.color.colorAccent) :  ContextCompat.getColor(c, R.color.deco_title);
        diffDay.setTextColor(fontColor);

        time.setText(DateUtils.timeFormat(c, habit.getTime()));

        byDayLayout.removeAllViews();

        String rule = habit.getRule();
        repeat.setText("");

        if (TextUtils.isEmpty(rule)) {
            repeat.setText(c.getString(R.string.todo_107));
        } else {
            // A rule is ';'-separated: the first field is D, W or M, and the third holds a comma
            // list of days or dates; with fewer than three fields the list is "0". For example,
            // "W;;1,7" adds two chips, calendar_21 on red and calendar_27 on blue. Any other first
            // field leaves the repeat text empty and adds no chips.
            String[] todoRules = rule.split(";");
            String code = "0";
            if (todoRules.length > 2)
                code = todoRules[2];

            switch (todoRules[0]) {
                case "D":
                    repeat.setText(c.getString(R.string.todo_107));
                    break;
                case "W":
                    String[] todoByDays = code.split(",");
                    for (String todoByDay : todoByDays) {
                        // "0", or any value outside 1 to 7, matches no case in makeByDayLayout and
                        // adds an empty grey circle.
                        makeByDayLayout(byDayLayout, todoByDay);
                    }

                    break;
                case "M":
                    String[] byDates = code.split(",");
                    for (String byDate : byDates) {
                        makeByDateLayout(byDayLayout, byDate);
                    }

                    break;
            }
        }

        String reminderStr = habit.getReminder();
        // "0" hides the reminder line; a code that getReminderStr does not list shows an empty but
        // visible line.
        if (!reminderStr.equals("0")) {
            reminder.setVisibility(View.VISIBLE);
            reminder.setText(getReminderStr(reminderStr));
        } else {
            reminder.setVisibility(View.GONE);
        }

        String noteStr = habit.getNote();
        if (!TextUtils.isEmpty(noteStr)) {
            note.setText(noteStr.trim());
            noteLayout.setVisibility(View.VISIBLE);
        } else {
            noteLayout.setVisibility(View.GONE);
        }

        point.setText("");
        if (!TextUtils.isEmpty(habit.getPoint())) {
            // count is the number of status entries for the whole repeat, the same figure that
            // setRingProgressData shows before the slash.
            int count = Utils.db.getRepeatHabitStatusCount(habit.getRepeat());

            try {
                // The shown total is the point value times the number of status entries for this
                // repeat. For example, "2.5" × 4 shows "10", and 1234.567 shows "1,234.57" with
                // the default locale's grouping. A value that is not a number leaves the point
                // text empty.
                double total = Double.parseDouble(habit.getPoint());
                total = total * count;

                DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
                point.setText(String.format(c.getString(R.string.habit_019), decimalFormat.format(total)));
            } catch (NumberFormatException e) {}
        }

        setRingProgressData(color, pointColor);
        setTextViewDrawable();

        // The button text follows crown state, matching the confirm listener that showCustomDialog
        // attaches.
        action.setText(c.getString(habit.getCrown()==1 ? R.string.habit_034 : R.string.habit_008));
    }

    /**
     * Scores the first 14 entries of the repeat's status list with falling weights: entry i adds
     * 21 - i when its status is 1, and the sum is divided by 231 (1 + 2 + ... + 21). For example,
     * statuses 1, 0, 1 give 21 + 19 = 40, and 40 / 231 × 100 shows "17.32%". Fourteen successes
     * give 203, about 87.88%.
     */
    private void setRingProgressData(int color, int pointColor) {
        String repeat = habit.getRepeat();
        int total = Utils.db.getRepeatHabitCount(repeat);
        int count = Utils.db.getRepeatHabitStatusCount(repeat);
        ArrayList<Habit> habitList = Utils.db.getRepeatHabitStatusList(repeat);
        float per = 0;

        int maxProgress = 14;
        int lineMax = 21;
        int maxCount = 231;     // 1+2+3+...+21
        int size = 0;
        float unit = 0;
        float x = 0;

        size = Math.min(habitList.size(), maxProgress);

        for (int i=0; i<size; i++) {
            if (habitList.get(i).getStatus() == 1) {
                unit = lineMax-i;
                x += unit;
            }
        }

        per = (float)((x/(double)maxCount) * 100);
        // When the repeat has no habits, 0.00% is shown whatever x is; otherwise per is capped
        // below 100.
        if (total > 0) {
            if (per >= 100) {
                per = 99.99f;
            }

            // Locale.US keeps the decimal separator a '.' whatever the device locale.
            percent.setText(String.format(Locale.US, "%.2f", per) + "%");
        } else {
            per = 0;
            percent.setText(String.format(Locale.US, "%.2f", per) + "%");
        }
        status.setText(count + "/" + total);

        setData(per, "", "", color, color);
    }

    private void setData(float per, String tag1, String tag2, int color1, int color2) {
        mlistRing.clear();

        Ring ring = new Ring(per, tag1, tag2, color1, color2);
        mlistRing.add(ring);

        ringProgress.setDelayMillis(250);
        ringProgress.setPercentView(percent);
        // The cast applies to per before the multiplication, so a per of 17.32 passes 17 × 18 =
        // 306.
        ringProgress.setData(mlistRing, (int)per * 18);
    }

    /**
     * Fills a ten-slot strip from the first ten status entries and places entry i at slot 9 - i,
     * so entry 0 is rightmost. Entries with status 1 get the category colour and the rest get the
     * tint. For example, three entries land in slots 9, 8 and 7, and the loop below tints slots 0
     * to 6.
     */
    private void initLineColorPicker(String repeat, int color, int bgColor) {
        ArrayList<Habit> habitList = Utils.db.getRepeatHabitStatusList(repeat);
        int lTotal = 10;
        int size = 0;
        int[] color_array = new int[lTotal];
        size = Math.min(habitList.size(), lTotal);

        for (int i=0; i<size; i++) {
            color_array[5+(4-i)] = habitList.get(i).getStatus() == 1 ? color : bgColor;
        }

        if (size < lTotal) {
            for (int i=0; i<lTotal-size; i++) {
                color_array[i] = bgColor;
            }
        }

        linePicker.setColors(color_array);
    }

    private void setTextViewDrawable() {
        Utils.setTextViewDrawableColor(c, diffDay, R.color.colorPrimary);
        Utils.setTextViewDrawableColor(c, repeat, R.color.colorPrimary);
        Utils.setTextViewDrawableColor(c, time, R.color.colorPrimary);
        Utils.setTextViewDrawableColor(c, reminder, R.color.colorPrimary);
        Utils.setTextViewDrawableColor(c, dummyNote, R.color.colorPrimary);
    }

    /**
     * Maps a stored reminder code to its label; any code outside the eight listed returns an empty
     * string.
     */
    private String getReminderStr(String time) {
        String reminderStr = "";
        switch (time) {
            case "00":
                reminderStr = c.getString(R.string.todo_047);
                break;
            case "05":
                reminderStr = c.getString(R.string.todo_054);
                break;
            case "10":
                reminderStr = c.getString(R.string.todo_048);
                break;
            case "20":
                reminderStr = c.getString(R.string.todo_049);
                break;
            case "30":
                reminderStr = c.getString(R.string.todo_050);
                break;
            case "1h":
                reminderStr = c.getString(R.string.todo_051);
                break;
            case "2h":
                reminderStr = c.getString(R.string.todo_052);
                break;
            case "3h":
                reminderStr = c.getString(R.string.todo_053);
                break;
        }
        return reminderStr;
    }

    /**
     * Adds one 22 dp circular chip with 2 dp side margins: "1" is drawn red, "7" blue, and 2 to 6
     * grey.
     */
    private void makeByDayLayout(LinearLayout layout, String todoByDay) {
        String day = "";
        int bg_color = R.drawable.oval_habit_grey;

        switch (todoByDay) {
            case "1":
                day = c.getString(R.string.calendar_21);
                bg_color = R.drawable.oval_habit_red;
                break;
            case "2":
                day = c.getString(R.string.calendar_22);
                break;
            case "3":
                day = c.getString(R.string.calendar_23);
                break;
            case "4":
                day = c.getString(R.string.calendar_24);
                break;
            case "5":
                day = c.getString(R.string.calendar_25);
                break;
            case "6":
                day = c.getString(R.string.calendar_26);
                break;
            case "7":
                day = c.getString(R.string.calendar_27);
                bg_color = R.drawable.oval_habit_blue;
                break;
        }

        TextView tv = new TextView(c);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dp2px(22), Utils.dp2px(22));
        layoutParams.setMargins(Utils.dp2px(2), 0, Utils.dp2px(2), 0);
        tv.setLayoutParams(layoutParams);
        tv.setBackgroundResource(bg_color);
        tv.setText(day);
        tv.setTextColor(ContextCompat.getColor(c, R.color.white_black));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER);

        layout.addView(tv);
    }

    /**
     * Date chips are always grey and show the date as stored, except "32", which shows the
     * habit_054 label.
     */
    private void makeByDateLayout(LinearLayout layout, String byDate) {
        String date = byDate;
        if(byDate.equals("32"))
            date = c.getString(R.string.habit_054);

        TextView tv = new TextView(c);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dp2px(22), Utils.dp2px(22));
        layoutParams.setMargins(Utils.dp2px(2), 0, Utils.dp2px(2), 0);
        tv.setLayoutParams(layoutParams);
        tv.setBackgroundResource(R.drawable.oval_habit_grey);
        tv.setText(date);
        tv.setTextColor(ContextCompat.getColor(c, R.color.white_black));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER);

        layout.addView(tv);
    }

    @Override
    public void onClick(View v) {
        Utils.playAnimateButton(v);
        int id = v.getId();
        switch (id) {
            case R.id.habit_action:
                showCustomDialog();
                break;
            // Only reached for uncrowned habits, since findViews attaches this listener to edit
            // only in that case; c must be a CalendarActivity or the cast fails.
            case R.id.toolbar_edit:
                ((CalendarActivity) c).startEditHabit(habit.getId());
                break;
            default: break;
        }
    }

    /**
     * Crown state picks both the message and the confirm action: uncrowned habits get
     * crownClickListener, and crowned ones get restartClickListener with the habit title in the
     * message.
     */
    private void showCustomDialog() {
        if (habit.getCrown() == 0) {
            customDialog = new CustomDialog(c, "", c.getString(R.string.habit_033),
                    c.getString(R.string.dialog_01), c.getString(R.string.dialog_03), cancelClickListener, crownClickListener);
        } else {
            customDialog = new CustomDialog(c, "", String.format(c.getString(R.string.habit_037), habit.getTitle()),
                    c.getString(R.string.dialog_01), c.getString(R.string.dialog_03), cancelClickListener, restartClickListener);
        }
        customDialog.show();
    }

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
        }
    };

    /**
     * Closes the confirmation and this sheet first, then passes the habit with 1 to
     * CalendarActivity.updateCrownCalendarList; restartClickListener does the same with 0.
     */
    public View.OnClickListener crownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
            dismiss();

            ((CalendarActivity) c).updateCrownCalendarList(habit, 1);
        }
    };

    public View.OnClickListener restartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
            dismiss();

            ((CalendarActivity) c).updateCrownCalendarList(habit, 0);
        }
    };

    // 라디오 다이얼로그
    private void showRadioDialog() {
        final RadioDialog radio = new RadioDialog(c, 0, 11);
        radio.setOnDismissListener(di -> {
            if (radio.isDone()) {
                radio.getValue();
            }
        });
        radio.show();
    }

    /**
     * Rereads the habit by its id so the sheet reflects the stored row; a null result means the
     * row no longer exists, and the sheet closes instead of redrawing.
     */
    public void updateHabitData() {
        int id = habit.getId();
        habit = Utils.db.getHabit(id);

        if (habit != null) {
            initHabitData();
        } else {
            dismiss();
        }
    }
}
