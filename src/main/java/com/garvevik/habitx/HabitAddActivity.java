/*
 * Lets the user create or edit one habit: a title with a category icon and color, a repeat rule
 * (daily, chosen weekdays or chosen days of the month), an optional time, a reminder offset, a
 * point value and a note. initData seeds the shared string fields (sDate, sTime, sFreq, sByDay,
 * sReminder) from the launching intent, and every init method then builds its widgets from them,
 * so initData must run first. On save or back, saveRuleStr, saveDateStr and saveTimeStr rebuild
 * those fields from the widgets. If an edit changed nothing the screen just closes; otherwise
 * saveHabitAction writes through Utils.db and sets or cancels alarms via AlarmReceiver. The inner
 * MonthlyAdapter holds the day-of-month grid selection that saveRuleStr reads back.
 */
package com.garvevik.habitx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.alarm.AlarmReceiver;
import com.garvevik.dialog.CustomDialog;
import com.garvevik.dialog.RepeatDialog;
import com.garvevik.habitx.bottomsheet.BottomSheetIconColor;
import com.garvevik.lib.SoftKeyboardDetector;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.GridSpacingItemDecoration;
import com.garvevik.utils.PermissionUtils;
import com.garvevik.utils.Utils;
import com.wajahatkarim3.easymoneywidgets.EasyMoneyEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HabitAddActivity extends BaseActivity {

    private ImageView category, title_bg, delete;
    private EditText title, note, time_hour, time_min;
    /**
     * repeat_00, repeat_01 and repeat_02 are the exclusive frequency buttons for rule codes D, W
     * and M. In 12-hour mode time_am and time_pm are AM/PM selectors; in 24-hour mode they become
     * + and − step buttons.
     */
    private TextView repeat_00, repeat_01, repeat_02, time_am, time_pm;
    private TextView toggleSun, toggleMon, toggleTue, toggleWed, toggleThu, toggleFri, toggleSat, all_day;
    /**
     * Each reminder button maps to an sReminder code ("00", "05", "10", "20", "30", "1h").
     * setCalendar subtracts that many minutes, or one hour, from the habit time.
     */
    private TextView reminder_00, reminder_05, reminder_10, reminder_20, reminder_30, reminder_1h;
    private EasyMoneyEditText point;

    private BottomSheetIconColor bottomSheet;
    private CustomDialog customDialog;
    private RepeatDialog repeatDialog;

    public MonthlyAdapter monthlyAdapter;
    private RecyclerView monthly_recycler;

    private LinearLayout weekly_layout;

    /**
     * Read from the "TIME_FORMAT" preference in initTime. It decides how the hour field is
     * checked, shown and converted.
     */
    private boolean is24hour;
    private boolean isTodayHabit;
    private boolean btnClick;

    /**
     * Loaded only in edit mode and never changed here. It keeps the pre-edit values that
     * isEqualsHabitData and UpdateReminder compare against.
     */
    public Habit mHabit;
    public int mode, habitID;
    /**
     * String conventions used throughout: "0" means unset. sDate is yyyy-MM-dd. sTime is "HH:mm"
     * in 24-hour form, or "0" for all day. sRule is "freq;until;byDay". sByDay is a comma list of
     * day tokens or "0". sReminder "0" means no reminder.
     */
    public String sDate, eDate, sTime, sRule, sFreq, sUntil, sByDay, sReminder;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.habit_add_activity);

        // The view lookups here must come first, because initTitle and initToolbar use category,
        // title and delete.
        findViews();

        // Must precede the init calls below, which read sFreq, sByDay, sTime, sReminder and, in
        // edit mode, mHabit.
        initData();
        initToolbar();

        initTitle();
        initCategoryIcon();
        initRepeat();
        initTime();
        initReminder();
        initPoint();
        initNote();
        // Clears focus when the keyboard hides, which fires the time fields' focus-loss handler
        // and normalizes the typed time.
        setupSoftKeyboardDetector();

        backPressedCallback();
    }

    public void findViews() {
        category = findViewById(R.id.category);
        title_bg = findViewById(R.id.title_bg);
        title = findViewById(R.id.habit_title);
        note = findViewById(R.id.habit_note);
        delete = findViewById(R.id.habit_delete);

    }

    /**
     * Mode defaults to 0 (add) when the extra is absent. In add mode the placeholders stay "0"
     * until save time, except sFreq, which starts as daily.
     */
    public void initData() {
        Intent i = getIntent();
        mode = i.getIntExtra("mode", 0);

        // mode : 0 = add, 1 = modify
        if (mode == 0) {
            sDate = "0";
            eDate = "0";
            sTime = "0";
            sReminder = "0";
            sFreq = "D";
            sUntil = "0";
            sByDay = "0";
        } else if (mode == 1) {
            habitID = i.getIntExtra("habit_id", 0);
            mHabit = Utils.db.getHabit(habitID);

            sDate = mHabit.getDate();
            eDate = mHabit.getEndDate();
            sTime = mHabit.getTime();
            sReminder = mHabit.getReminder();

            // A stored rule such as "W;0;2,4" splits into sFreq "W", sUntil "0" and sByDay "2,4".
            // A rule holding only "D" leaves the missing parts at "0".
            String[] parseRule = mHabit.getRule().split(";");
            sFreq = parseRule[0];
            sUntil = parseRule.length > 1 ? parseRule[1] : "0";
            sByDay = parseRule.length > 2 ? parseRule[2] : "0";
        }
    }

    private void initToolbar() {
        // With an empty title, edit mode simply closes and add mode shows a toast and stays open.
        findViewById(R.id.habit_save).setOnClickListener(v -> {
            if (!Utils.clickInterval()) return;
            if (TextUtils.isEmpty(title.getText().toString().trim())) {
                if (mode == 1) nFinish();
                else Utils.showToast(this, getString(R.string.category_07));
            } else {
                // The rule must be rebuilt first: saveDateStr calls byDateCalendar, which reads
                // the sFreq and sByDay that saveRuleStr has just set.
                sRule = saveRuleStr();
                sDate = saveDateStr();
                sTime = saveTimeStr();
                // An edit whose rebuilt values all match the stored habit closes without touching
                // the database or alarms.
                if (mode == 1 && isEqualsHabitData()) nFinish();
                else saveHabitAction();
            }
        });

        // Delete appears only in edit mode, where mHabit exists for repeatDialogAction to remove.
        if (mode == 1) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(v -> showDeleteDialog(2));
        }
    }

    private void initTitle() {
        // The category ImageView's tag is the single record of the chosen category string.
        // SetHabit, UpdateHabit and isEqualsHabitData all read it back. Add mode starts from the
        // tag set in the layout.
        if (mode == 0) {
            setPreviewTitle(category.getTag().toString());
        } else {
            String category = mHabit.getCategory();
            this.category.setTag(category);
            setPreviewTitle(category);

            title.setText(mHabit.getTitle());
        }
        title.requestFocus();
    }

    public void setPreviewTitle(String category) {
        String[] parse = category.split("\u2015");

        // set icon
        int resID = getResources().getIdentifier(parse[0], "drawable", getPackageName());
        this.category.setImageResource(resID);

        // set bg
        String new_color = parse[1].replace("#", "#26");
        title_bg.setColorFilter(Color.parseColor(new_color), PorterDuff.Mode.SRC_IN);

        // set text color
        title.setTextColor(Color.parseColor(parse[1]));

        // set hint text color
        title.setHintTextColor(Color.parseColor(parse[1].replace("#", "#80")));
    }

    /**
     * Walks each TableRow of the icon table and wires every ImageView in it, skipping other
     * children. Each icon's own tag holds a full category string, which is copied into the preview
     * tag.
     */
    private void initCategoryIcon() {
        TableLayout tableLayout = findViewById(R.id.category_icon_table);
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View view = tableLayout.getChildAt(i);
            if (!(view instanceof TableRow)) continue;
            TableRow tableRow = (TableRow) view;
            for (int j = 0; j < tableRow.getChildCount(); j++) {
                View view1 = tableRow.getChildAt(j);
                if (!(view1 instanceof ImageView)) continue;

                view1.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    String category = v.getTag().toString();
                    Log.e("click", category);
                    this.category.setTag(category);
                    setPreviewTitle(category);
                });
            }
        }

        findViewById(R.id.category_add).setOnClickListener(v -> {
            if (!Utils.clickInterval()) return;
            Utils.playAnimateButton(v);
            // Opens the color sheet 150 ms after the press animation starts, passing the current
            // category tag.
            new Handler().postDelayed(() -> OpenBottomSheetBgColor(category.getTag().toString()), 150);
        });
    }

    public void OpenBottomSheetBgColor(String category) {
        bottomSheet = new BottomSheetIconColor(this, category);
        // The sheet's choice is applied only when isOK() reports confirmation on dismiss; any
        // other dismissal keeps the previous category.
        bottomSheet.setOnDismissListener(dialog -> {
            if (bottomSheet.isOK()) {
                String category1 = bottomSheet.getSelectedIconColor();
                this.category.setTag(category1);
                setPreviewTitle(category1);
            }
        });
        bottomSheet.show();
    }

    private void initRepeat() {
        weekly_layout = findViewById(R.id.weekly_layout);
        monthly_recycler = findViewById(R.id.monthly_recycler);

        repeat_00 = findViewById(R.id.repeat_00);
        repeat_01 = findViewById(R.id.repeat_01);
        repeat_02 = findViewById(R.id.repeat_02);

        repeat_00.setOnClickListener(RepeatListener);
        repeat_01.setOnClickListener(RepeatListener);
        repeat_02.setOnClickListener(RepeatListener);

        toggleSun = findViewById(R.id.toggle_sun);
        toggleMon = findViewById(R.id.toggle_mon);
        toggleTue = findViewById(R.id.toggle_tue);
        toggleWed = findViewById(R.id.toggle_wed);
        toggleThu = findViewById(R.id.toggle_thu);
        toggleFri = findViewById(R.id.toggle_fri);
        toggleSat = findViewById(R.id.toggle_sat);

        toggleSun.setOnClickListener(toggleListener);
        toggleMon.setOnClickListener(toggleListener);
        toggleTue.setOnClickListener(toggleListener);
        toggleWed.setOnClickListener(toggleListener);
        toggleThu.setOnClickListener(toggleListener);
        toggleFri.setOnClickListener(toggleListener);
        toggleSat.setOnClickListener(toggleListener);

        // An sFreq other than D, W or M leaves no frequency button selected. saveRuleStr then
        // treats that as daily.
        switch (sFreq) {
            case "D":
                repeat_00.setSelected(true);
                break;
            case "W":
                repeat_01.setSelected(true);
                break;
            case "M":
                repeat_02.setSelected(true);
                break;
        }

        // Weekday tokens 1 to 7 run Sunday to Saturday, the same numbering as
        // Calendar.DAY_OF_WEEK. Tokens outside that range are ignored.
        if (sFreq.equals("W") && !sByDay.equals("0")) {
            String[] splits = sByDay.split(",");
            for (String s : splits) {
                switch (s) {
                    case "1":
                        setByDaySelected(toggleSun, true);
                        break;
                    case "2":
                        setByDaySelected(toggleMon, true);
                        break;
                    case "3":
                        setByDaySelected(toggleTue, true);
                        break;
                    case "4":
                        setByDaySelected(toggleWed, true);
                        break;
                    case "5":
                        setByDaySelected(toggleThu, true);
                        break;
                    case "6":
                        setByDaySelected(toggleFri, true);
                        break;
                    case "7":
                        setByDaySelected(toggleSat, true);
                        break;
                }
            }
        }

        // Stays "0" unless the rule is monthly, so the grid starts empty for daily and weekly
        // habits. The grid is shown instead of the weekday row only when monthly days exist.
        String monthlyByDays = "0";
        if (sFreq.equals("M") && !sByDay.equals("0")) {
            monthlyByDays = sByDay;
            weekly_layout.setVisibility(View.GONE);
            monthly_recycler.setVisibility(View.VISIBLE);
        }

        // 월별 일수 선택
        monthlyAdapter = new MonthlyAdapter(this, monthlyByDays);
        monthly_recycler.setHasFixedSize(true);
        monthly_recycler.setNestedScrollingEnabled(false);
        // Seven columns hold the 32 cells (days 1 to 31 plus the last-day cell) in five rows.
        monthly_recycler.setLayoutManager(new GridLayoutManager(this, 7));
        monthly_recycler.addItemDecoration(new GridSpacingItemDecoration(7, 0, false));
        monthly_recycler.setAdapter(monthlyAdapter);
    }

    private View.OnClickListener RepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.playAnimateButton(v);
            // Tapping the already selected frequency does nothing, so the current weekday or
            // day-of-month choices are not reset.
            if (v.isSelected()) return;
            switch (v.getId()) {
                case R.id.repeat_00:
                    setRepeatSelected(repeat_00);
                    break;
                case R.id.repeat_01:
                    setRepeatSelected(repeat_01);
                    break;
                case R.id.repeat_02:
                    setRepeatSelected(repeat_02);
                    break;
            }
        }
    };

    /**
     * Selects exactly one frequency and resets the other modes' choices. Daily clears both
     * weekdays and month days. Weekly shows the weekday row, marks today's weekday and clears
     * month days. Monthly shows the grid, marks today and clears weekdays.
     */
    private void setRepeatSelected(View view) {
        View[] views = {repeat_00, repeat_01, repeat_02};
        for (View v : views) v.setSelected(view == v);
        if (repeat_00.isSelected()) {
            initWeeklyLayout();
            monthlyAdapter.initSelection();
        } else if (repeat_01.isSelected()) {
            if (weekly_layout.getVisibility() != View.VISIBLE) {
                weekly_layout.setVisibility(View.VISIBLE);
                monthly_recycler.setVisibility(View.GONE);
            }
            Calendar calendar = Calendar.getInstance();
            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
            TextView[] dayOfWeek = {toggleSun, toggleMon, toggleTue, toggleWed, toggleThu, toggleFri, toggleSat};
            // DAY_OF_WEEK runs 1 to 7 from Sunday, so subtracting 1 gives the array index;
            // Wednesday (4) picks toggleWed.
            setByDaySelected(dayOfWeek[day_of_week - 1], true);
            monthlyAdapter.initSelection();

        } else {
            if (monthly_recycler.getVisibility() != View.VISIBLE) {
                weekly_layout.setVisibility(View.GONE);
                monthly_recycler.setVisibility(View.VISIBLE);
            }
            // Marks today's date, or the last-day cell when today is the month's final day.
            monthlyAdapter.todaySelection();
            initWeeklyLayout();
        }
    }

    /**
     * Deselects all seven weekday chips and restores their unselected colors through
     * setByDaySelected.
     */
    private void initWeeklyLayout() {
        TextView[] dayOfWeek = {toggleSun, toggleMon, toggleTue, toggleWed, toggleThu, toggleFri, toggleSat};
        for (TextView tv : dayOfWeek) setByDaySelected(tv, false);
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A weekday tap switches the frequency buttons to weekly. It does not change which
            // layout is visible.
            if (!repeat_01.isSelected()) {
                repeat_00.setSelected(false);
                repeat_01.setSelected(true);
                repeat_02.setSelected(false);
            }
            Utils.playAnimateButton(v);
            // Flips the tapped chip and restyles it with the same colors setByDaySelected uses.
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                ((TextView) v).setTextColor(ContextCompat.getColor(HabitAddActivity.this, R.color.white_black));
                v.setBackgroundResource(R.drawable.oval_primary_n);
            } else {
                switch (v.getId()) {
                    case R.id.toggle_sun:
                        ((TextView) v).setTextColor(ContextCompat.getColor(HabitAddActivity.this, R.color.red_c));
                        break;
                    case R.id.toggle_sat:
                        ((TextView) v).setTextColor(ContextCompat.getColor(HabitAddActivity.this, R.color.blue_c));
                        break;
                    default:
                        ((TextView) v).setTextColor(ContextCompat.getColor(HabitAddActivity.this, R.color.black_01));
                        break;
                }
                v.setBackgroundResource(R.drawable.ring_icon_grey);
            }

            // Week By Day 도 전체가 선택되거나 선택이 없을경우 Day Repeat로
            int count = 0;
            TextView[] dayOfWeek = {toggleSun, toggleMon, toggleTue, toggleWed, toggleThu, toggleFri, toggleSat};
            for (TextView tv : dayOfWeek) if (tv.isSelected()) count++;
            // No days or all seven days (count 7) falls back to daily. performClick reaches
            // RepeatListener with repeat_00 unselected, so setRepeatSelected(repeat_00) also
            // clears every weekday chip. Tapping the seventh day therefore ends up as a daily
            // habit.
            if (count == 0 || count > 6) {
                repeat_00.performClick();
                return;
            }
        }
    };

    private void initTime() {
        time_hour = findViewById(R.id.time_hour);
        time_min = findViewById(R.id.time_min);
        all_day = findViewById(R.id.all_day);
        time_am = findViewById(R.id.time_am);
        time_pm = findViewById(R.id.time_pm);

        // The format must be known before SetTimeText runs, since it decides whether the hour is
        // converted to 12-hour form.
        is24hour = Utils.pref.getBoolean("TIME_FORMAT", false);

        // An empty or "0" stored time means all day, and the time fields start deselected.
        if (!TextUtils.isEmpty(sTime) && !sTime.equals("0")) {
            toggleAllDay(false);
            SetTimeText(sTime);
        } else {
            toggleAllDay(true);
        }

        // set 24h time
        if (is24hour) {
            // In 24-hour mode AM/PM has no meaning, so these two views become increment and
            // decrement buttons for the focused field.
            time_am.setText("+");
            time_pm.setText("-");
            time_am.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            time_pm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        }

        all_day.setOnClickListener(timeListener);
        time_am.setOnClickListener(timeListener);
        time_pm.setOnClickListener(timeListener);

        setTimeListener();
    }

    private void SetTimeText(String sTime) {
        String[] time = sTime.split(":");
        int hour = Integer.parseInt(time[0]);

        if (!is24hour) {
            // sTime is stored as 24-hour "HH:mm". For example, "19:05" is shown as "07" with PM
            // selected, and noon "12:05" as "12" with PM.
            if (hour >= 12) {
                if (hour > 12) hour -= 12;
                time_am.setSelected(false);
                time_pm.setSelected(true);
            } else {
                time_am.setSelected(true);
                time_pm.setSelected(false);
            }
        }

        // Pads single-digit hours, so 7 becomes "07". Minutes are shown as stored.
        String bHour = hour < 10 ? "0" + hour : String.valueOf(hour);
        time_hour.setText(bHour);
        time_min.setText(time[1]);
    }

    public void setTimeListener() {
        // 완료버튼
        time_hour.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.showHideKeyboard(this, time_hour, false);
                return true;
            }
            return false;
        });

        time_min.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.showHideKeyboard(this, time_hour, false);
                return true;
            }
            return false;
        });

        // Focusing a time field leaves all-day mode. Leaving it normalizes the typed value.
        time_hour.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                toggleAllDay(false);
            } else {
                setTimeText();
            }
        });

        time_min.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                toggleAllDay(false);
            } else {
                setTimeText();
            }
        });
    }

    /**
     * Normalizes the typed time in place and does nothing in all-day mode. Empty fields become
     * "00" and single digits gain a zero, so "7" becomes "07".
     */
    private void setTimeText() {
        if (all_day.isSelected()) return;

        String hour = time_hour.getText().toString();
        String min = time_min.getText().toString();
        hour = TextUtils.isEmpty(hour) ? "00" : hour;
        min = TextUtils.isEmpty(min) ? "00" : min;
        hour = hour.length() == 1 ? "0" + hour : hour;
        min = min.length() == 1 ? "0" + min : min;

        try {
            int max = is24hour ? 24 : 12;
            // The limits are inclusive: an hour up to 12 (12-hour) or 24 (24-hour) and a minute up
            // to 59 pass. Out-of-range input shows a toast but still writes the padded values
            // back.
            if (Integer.parseInt(hour) > max || Integer.parseInt(min) > 59) {
                Utils.showToast(this, getString(R.string.comment_13));
                time_hour.setText(hour);
            } else if (is24hour) {
                // 시간이 24시가 아닐경우
                if (!hour.equals("24")) time_hour.setText(hour);
                else time_hour.setText("00");
            } else {
                // 시간이 0일경우
                if (hour.equals("12") && time_am.isSelected()) hour = "00";
                // 시간이 0이고 오후일경우
                if (Integer.parseInt(hour) == 0 && time_pm.isSelected()) hour = "12";
                // In 12-hour mode, "12" with AM becomes "00" and "0" with PM becomes "12", the
                // same mapping saveTimeStr applies before converting.
                time_hour.setText(hour);
            }

            time_min.setText(min);
        } catch (NumberFormatException e) {
            Utils.showToast(this, getString(R.string.comment_13));
        }
    }

    private View.OnClickListener timeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.playAnimateButton(v);
            switch (v.getId()) {
                case R.id.all_day:
                    // Choosing all day clears the AM/PM choice and any reminder, because reminder
                    // buttons are ignored while all day is selected.
                    if (all_day.isSelected()) return;
                    toggleAllDay(true);

                    if (!is24hour) {
                        time_am.setSelected(false);
                        time_pm.setSelected(false);
                    }
                    if (!sReminder.equals("0")) {
                        clearReminder();
                        sReminder = "0";
                    }
                    Utils.showHideKeyboard(HabitAddActivity.this, time_hour, false);
                    break;

                case R.id.time_am:
                    if (is24hour) {
                        if (all_day.isSelected()) toggleAllDay(false);
                        // Steps the hour field if it has focus, otherwise the minute field. An
                        // empty field counts as "00".
                        EditText focused = time_hour.hasFocus() ? time_hour : time_min;
                        String text = focused.length() > 0 ? focused.getText().toString() : "00";
                        int value = Integer.parseInt(text) + 1;
                        // Wraps upward, so hour 23 + 1 = 24 becomes 0, and minute 59 + 1 = 60
                        // becomes 0. The cursor position is restored after the text is replaced.
                        value = value == (focused == time_hour ? 24 : 60) ? 0 : value;
                        btnClick = true;
                        int cursor = focused.getSelectionStart();
                        focused.setText(Utils.doubleString(value));
                        focused.setSelection(cursor);
                        btnClick = false;
                    } else {
                        // In 12-hour mode a tap on the already chosen half of the day is ignored.
                        // Otherwise it selects AM and leaves all-day mode.
                        if (time_am.isSelected()) return;
                        if (all_day.isSelected()) toggleAllDay(false);
                        time_am.setSelected(true);
                        time_pm.setSelected(false);
                    }
                    break;

                case R.id.time_pm:
                    if (is24hour) {
                        if (all_day.isSelected()) toggleAllDay(false);
                        EditText focused = time_hour.hasFocus() ? time_hour : time_min;
                        String text = focused.length() > 0 ? focused.getText().toString() : "00";
                        int value = Integer.parseInt(text) - 1;
                        // Wraps downward, so stepping below 0 gives 23 for the hour field or 59
                        // for the minute field.
                        if (value == -1) {
                            value = focused == time_hour ? 23 : 59;
                        }
                        btnClick = true;
                        int cursor = focused.getSelectionStart();
                        focused.setText(Utils.doubleString(value));
                        focused.setSelection(cursor);
                        btnClick = false;
                    } else {
                        if (time_pm.isSelected()) return;
                        if (all_day.isSelected()) toggleAllDay(false);
                        time_am.setSelected(false);
                        time_pm.setSelected(true);
                    }
                    break;
            }
        }
    };

    /**
     * The time fields' selected state is always the inverse of all_day. On leaving all-day mode in
     * 12-hour form with no half chosen, the current hour decides it; at 15:00 PM is chosen.
     */
    private void toggleAllDay(boolean selected) {
        all_day.setSelected(selected);
        time_hour.setSelected(!selected);
        time_min.setSelected(!selected);

        if (!selected && !is24hour && !time_am.isSelected() && !time_pm.isSelected()) {
            Calendar c = Calendar.getInstance();
            time_pm.setSelected(c.get(Calendar.HOUR_OF_DAY) >= 12);
            time_am.setSelected(!time_pm.isSelected());
        }
    }

    private void initReminder() {
        reminder_00 = findViewById(R.id.reminder_00);
        reminder_05 = findViewById(R.id.reminder_05);
        reminder_10 = findViewById(R.id.reminder_10);
        reminder_20 = findViewById(R.id.reminder_20);
        reminder_30 = findViewById(R.id.reminder_30);
        reminder_1h = findViewById(R.id.reminder_1h);

        reminder_00.setOnClickListener(ReminderListener);
        reminder_05.setOnClickListener(ReminderListener);
        reminder_10.setOnClickListener(ReminderListener);
        reminder_20.setOnClickListener(ReminderListener);
        reminder_30.setOnClickListener(ReminderListener);
        reminder_1h.setOnClickListener(ReminderListener);

        // Preselects the button whose code equals sReminder. "0" or any other value selects none.
        switch (sReminder) {
            case "00":
                reminder_00.setSelected(true);
                break;
            case "05":
                reminder_05.setSelected(true);
                break;
            case "10":
                reminder_10.setSelected(true);
                break;
            case "20":
                reminder_20.setSelected(true);
                break;
            case "30":
                reminder_30.setSelected(true);
                break;
            case "1h":
                reminder_1h.setSelected(true);
                break;
        }
    }

    private View.OnClickListener ReminderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reminders need a time, so taps are ignored in all-day mode.
            if (all_day.isSelected()) return;
            Utils.playAnimateButton(v);
            // setReminderSelected flips the tapped button. Tapping "10" once selects it and sets
            // "10"; tapping it again deselects it, and the check below resets sReminder to "0".
            switch (v.getId()) {
                case R.id.reminder_00:
                    setReminderSelected(reminder_00);
                    sReminder = "00";
                    break;
                case R.id.reminder_05:
                    setReminderSelected(reminder_05);
                    sReminder = "05";
                    break;
                case R.id.reminder_10:
                    setReminderSelected(reminder_10);
                    sReminder = "10";
                    break;
                case R.id.reminder_20:
                    setReminderSelected(reminder_20);
                    sReminder = "20";
                    break;
                case R.id.reminder_30:
                    setReminderSelected(reminder_30);
                    sReminder = "30";
                    break;
                case R.id.reminder_1h:
                    setReminderSelected(reminder_1h);
                    sReminder = "1h";
                    break;
            }
            // 선택이 해제되면 알림 없음
            if (!v.isSelected()) sReminder = "0";
        }
    };

    /**
     * Works as a radio group that also allows none: the target is flipped and every other button
     * is cleared.
     */
    private void setReminderSelected(View view) {
        View[] views = {reminder_00, reminder_05, reminder_10, reminder_20, reminder_30, reminder_1h};
        for (View v : views) {
            if (view == v) v.setSelected(!v.isSelected());
            else v.setSelected(false);
        }
    }

    /**
     * Only deselects the buttons. The caller resets sReminder itself.
     */
    private void clearReminder() {
        View[] views = {reminder_00, reminder_05, reminder_10, reminder_20, reminder_30, reminder_1h};
        for (View v : views) {
            if (v.isSelected()) v.setSelected(false);
        }
    }

    /**
     * Selected chips get the highlighted style. Unselected chips go back to the default colors,
     * with Sunday and Saturday keeping their own text colors.
     */
    private void setByDaySelected(TextView textView, boolean selected) {
        textView.setSelected(selected);
        if (selected) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.white_black));
            textView.setBackgroundResource(R.drawable.oval_primary_n);
        } else {
            switch (textView.getId()) {
                case R.id.toggle_sun:
                    textView.setTextColor(ContextCompat.getColor(this, R.color.red_c));
                    break;
                case R.id.toggle_sat:
                    textView.setTextColor(ContextCompat.getColor(this, R.color.blue_c));
                    break;
                default:
                    textView.setTextColor(ContextCompat.getColor(this, R.color.black_01));
                    break;
            }
            textView.setBackgroundResource(R.drawable.ring_icon_grey);
        }
    }

    private void initPoint() {
        point = findViewById(R.id.point);
        // The point field is filled from the stored string only when one exists. It is read back
        // through getValueString, and isEqualsHabitData compares that result.
        if (mode == 1 && !TextUtils.isEmpty(mHabit.getPoint()))
            point.setText(mHabit.getPoint());
    }

    private void initNote() {
        if (mode == 1) note.setText(mHabit.getNote());
    }

    public void setupSoftKeyboardDetector() {
        // The detector is added on top as a full-size content view. Only its keyboard-hidden
        // callback does work.
        SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector(this);
        addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // detector set on Shown keyboard
        softKeyboardDetector.setOnShownKeyboard(() -> {
        });
        // detector set on Hidden keyboard
        softKeyboardDetector.setOnHiddenKeyboard(() -> {
            View v = getCurrentFocus();
            // Clearing focus from a focused EditText triggers the time fields' focus-loss
            // normalization.
            if (v instanceof EditText) v.clearFocus();
        });
    }

    /**
     * Reformats "HH:mm" into a 12-hour string chosen by Utils.language. Japanese and Korean put
     * the AM/PM marker first, and the default gives "19:05" as "07:05 PM". Unparseable input is
     * returned as given.
     */
    public String ConvertTo12hour(String time) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat sdf2;
        switch (Utils.language) {
            case "ja":
                sdf2 = new SimpleDateFormat("aahh:mm", Locale.JAPAN);
                break;
            case "ko":
                sdf2 = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
                break;
            default:
                sdf2 = new SimpleDateFormat("hh:mm aa", Locale.US);
                break;
        }
        try {
            Date date1 = sdf1.parse(time);
            return sdf2.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm". If parsing fails, for example when sTime is the all-day "0", the
     * returned calendar keeps the current moment.
     */
    public Calendar calendarFromFormat(String dateString) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            Date date1 = sdf2.parse(dateString);
            calendar.setTime(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public void showDeleteDialog(int type) {
        repeatDialog = new RepeatDialog(this, type);
        // The dialog's choice is handled on dismiss, by repeatDialogAction.
        repeatDialog.setOnDismissListener(dialog -> repeatDialogAction(type));
        repeatDialog.show();
    }

    /**
     * Does nothing unless the dialog was confirmed. Page 0 cancels and deletes only this habit.
     * Page 1 does the same for each habit getRepeatHabitList returns for its repeat value. A
     * confirmed dialog on any page then refreshes the widget, reports edit = 1 and closes.
     */
    public void repeatDialogAction(int type) {
        if (repeatDialog.isOK()) {
            switch (repeatDialog.getPage()) {
                case 0:
                    deleteReminder(mHabit);
                    Utils.db.deleteHabit(mHabit);
                    break;
                case 1:
                    ArrayList<Habit> hArr = Utils.db.getRepeatHabitList(mHabit.getRepeat());
                    for (int i = hArr.size() - 1; i >= 0; i--) {
                        Habit h = hArr.get(i);
                        deleteReminder(h);
                        Utils.db.deleteHabit(h);
                    }
                    break;
            }

            Utils.updateHabitWidget();

            setIntent(1);
            nFinish();
        }
    }

    private void showCustomDialog() {
        // The first listener closes without saving and the second saves.
        customDialog = new CustomDialog(this, "", getString(R.string.todo_067), getString(R.string.dialog_06), getString(R.string.dialog_07), doNotSaveClickListener, saveClickListener);
        customDialog.show();
    }

    public View.OnClickListener doNotSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
            nFinish();
        }
    };

    public View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
            saveHabitAction();
        }
    };

    /**
     * When validation fails a toast is shown and the screen stays open. Order matters in add mode:
     * CreateHabit stores the new row id in habitID, which SaveReminder uses as the alarm id.
     * Either path then refreshes the widget and reports edit = 0.
     */
    public void saveHabitAction() {
        if (isValidSaveData()) {
            if (mode == 0) {
                CreateHabit();
                SaveReminder();
            } else {
                UpdateAllHabit();
                UpdateReminder();
            }
            Utils.updateHabitWidget();
            setIntent(0);
            nFinish();
        }
    }

    /**
     * Applies the same padding and inclusive limits as setTimeText. It fails on an empty title or
     * an out-of-range or non-numeric time, and skips the time checks in all-day mode.
     */
    private boolean isValidSaveData() {
        if (TextUtils.isEmpty(title.getText().toString().trim())) {
            Utils.showToast(this, getString(R.string.category_07));
            return false;
        }
        if (!all_day.isSelected()) {
            String hour = time_hour.getText().toString();
            String min = time_min.getText().toString();
            hour = TextUtils.isEmpty(hour) ? "00" : hour;
            min = TextUtils.isEmpty(min) ? "00" : min;
            hour = hour.length() == 1 ? "0" + hour : hour;
            min = min.length() == 1 ? "0" + min : min;

            try {
                int max = is24hour ? 24 : 12;
                if (Integer.parseInt(hour) > max) {
                    Utils.showToast(this, getString(R.string.comment_13));
                    return false;
                }
                if (Integer.parseInt(min) > 59) {
                    Utils.showToast(this, getString(R.string.comment_13));
                    return false;
                }
            } catch (NumberFormatException e) {
                Utils.showToast(this, getString(R.string.comment_13));
                return false;
            }
        }
        return true;
    }

    /**
     * Needs sTime and sRule already rebuilt from the widgets, which both callers do first. Dates
     * are not compared, and the title is compared after trimming.
     */
    public boolean isEqualsHabitData() {
        String mTitle = mHabit.getTitle();
        String mTime = mHabit.getTime();
        String mRule = mHabit.getRule();
        String mAlarm = mHabit.getReminder();
        String mCategory = mHabit.getCategory();
        String mPoint = mHabit.getPoint();
        String mNote = mHabit.getNote();

        String sTitle = title.getText().toString().trim();
        String sCategory = category.getTag().toString();
        String sPoint = point.getValueString();
        String sNote = note.getText().toString();

        return mTitle.equals(sTitle) && mTime.equals(sTime) && mRule.equals(sRule) && mAlarm.equals(sReminder) && mCategory.equals(sCategory) && mPoint.equals(sPoint) && mNote.equals(sNote);
    }

    // if mode is add create habit
    public void CreateHabit() {
        Habit addHabit = new Habit();
        SetHabit(addHabit);
        // habitID takes the id returned by the insert, narrowed to int.
        habitID = (int) Utils.db.CreateHabit(addHabit);
    }

    // if mode is modify update habit
    public void UpdateAllHabit() {
        ArrayList<Habit> hArr = Utils.db.getRepeatHabitList(mHabit.getRepeat());
        for (int i = hArr.size() - 1; i >= 0; i--) {
            Habit h = hArr.get(i);
            UpdateHabit(h);
            Utils.db.updateHabit(h);
        }
        updateLastHabit();
    }

    // Rule이 변경되면 LastRepeatHabit 날짜 업데이트
    private void updateLastHabit() {
        // Runs only for a habit with a repeat value whose rule actually changed.
        if (!TextUtils.isEmpty(mHabit.getRepeat())) {
            if (!mHabit.getRule().equals(sRule)) {
                Habit h = Utils.db.getLastRepeatHabit(mHabit.getRepeat());
                if (h != null) {
                    // When the last entry's date gives dateBetweenDays(...) of zero or less, that
                    // entry is adjusted. A lone entry moves to the next date matching the new
                    // rule. In a longer series the entry is deleted with its alarm if today does
                    // not match the rule; for example, changing to Monday-only on a Wednesday
                    // deletes it.
                    if (DateUtils.dateBetweenDays(h.getDate()) <= 0) {
                        if (Utils.db.getRepeatHabitCount(mHabit.getRepeat()) == 1) {
                            h.setDate(saveDateFormat(byDateCalendar()));
                            Utils.db.updateHabit(h);
                        } else {
                            if (!isByDate()) {
                                deleteReminder(h);
                                Utils.db.deleteHabit(h);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a complete new record. createRepeatStr stamps a fresh repeat value, which later edits
     * and series deletes look up. Items start empty and favorite starts at 0.
     */
    public void SetHabit(Habit addHabit) {
        addHabit.setTitle(title.getText().toString().trim());
        addHabit.setDate(sDate);
        addHabit.setEndDate(eDate);
        addHabit.setTime(sTime);
        addHabit.setReminder(sReminder);
        addHabit.setRepeat(createRepeatStr());
        addHabit.setRule(sRule);
        addHabit.setCategory(category.getTag().toString());
        addHabit.setPoint(point.getValueString());
        addHabit.setNote(note.getText().toString());
        addHabit.setItems("");
        addHabit.setFavorite(0);
    }

    /**
     * Changes only the user-editable content; the date, end date and repeat value are kept.
     */
    public void UpdateHabit(Habit updateHabit) {
        updateHabit.setTitle(title.getText().toString().trim());
        updateHabit.setTime(sTime);
        updateHabit.setReminder(sReminder);
        updateHabit.setRule(sRule);
        updateHabit.setCategory(category.getTag().toString());
        updateHabit.setPoint(point.getValueString());
        updateHabit.setNote(note.getText().toString());
    }

    public void SaveReminder() {
        // With no reminder chosen, no permission check or alarm happens.
        if (sReminder.equals("0")) return;
        PermissionUtils.checkNotificationPermission(this, Utils.REQUEST_POST_NOTIFICATIONS);
        Calendar calendar = setCalendar();
        AlarmReceiver alarm = new AlarmReceiver();
        // The alarm uses the new row's id, so deleteReminder can later cancel it by habit id.
        alarm.setAlarm(getApplicationContext(), calendar, habitID);
    }

    public void UpdateReminder() {
        // Only the series' last entry carries an alarm here. The alarm time is built from that
        // entry's own date and sTime, whichever entry was opened for the edit.
        Habit h = Utils.db.getLastRepeatHabit(mHabit.getRepeat());
        if (h == null) return;
        // Overwrites sDate so that setCalendar, which reads sDate, uses the last entry's date.
        sDate = h.getDate();

        // No reminder before or after the edit means nothing to cancel or set.
        if (mHabit.getReminder().equals("0") && sReminder.equals("0")) return;

        // If an old reminder existed (mHabit keeps the values from before the edit), its alarm is
        // cancelled first. A new alarm is set only if a reminder is still chosen.
        Calendar calendar = setCalendar();
        AlarmReceiver alarm = new AlarmReceiver();
        if (!mHabit.getReminder().equals("0"))
            alarm.cancelAlarm(getApplicationContext(), h.getId());

        // reset after delete reminder
        if (!sReminder.equals("0"))
            alarm.setAlarm(getApplicationContext(), calendar, h.getId());
    }

    /**
     * Cancels by habit id, the same id used when the alarm was set.
     */
    private void deleteReminder(Habit habit) {
        AlarmReceiver alarm = new AlarmReceiver();
        alarm.cancelAlarm(getApplicationContext(), habit.getId());
    }

    /**
     * Combines the date and time into one calendar, then moves it back by the reminder offset. At
     * 18:00, "1h" gives 17:00 and "00" keeps 18:00. Calendar.add rolls across days, so 00:10 with
     * "30" becomes 23:40 on the previous day.
     */
    public Calendar setCalendar() {
        Calendar calendar = calendarFromFormat(sDate + " " + sTime); // yyyy-MM-dd HH:mm

        // set alarm delay
        switch (sReminder) {
            case "30":
                calendar.add(Calendar.MINUTE, -30);
                break;
            case "20":
                calendar.add(Calendar.MINUTE, -20);
                break;
            case "10":
                calendar.add(Calendar.MINUTE, -10);
                break;
            case "05":
                calendar.add(Calendar.MINUTE, -5);
                break;
            case "1h":
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
        }

        return calendar;
    }

    /**
     * Add mode picks the first date matching the rule; edit mode keeps the stored start date.
     */
    protected String saveDateStr() {
        if (mode == 0) {
            return saveDateFormat(byDateCalendar());
        } else {
            return sDate;
        }
    }

    /**
     * Reports whether today fits the current rule. Daily always fits.
     */
    private boolean isByDate() {
        if (sFreq.equals("W")) {
            return isByDay(sByDay);
        } else if (sFreq.equals("M")) {
            return isByDays(sByDay);
        } else {
            return true;
        }
    }

    /**
     * Daily starts today. Weekly and monthly start on the next matching date, today included.
     */
    private Calendar byDateCalendar() {
        if (sFreq.equals("W")) {
            return ByDay(sByDay);
        } else if (sFreq.equals("M")) {
            return ByDays(sByDay);
        } else {
            return Calendar.getInstance();
        }
    }

    public String saveDateFormat() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public String saveDateFormat(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * True when any token equals today's DAY_OF_WEEK, so "2,4" matches on Monday or Wednesday. A
     * malformed token ends the check with false.
     */
    public boolean isByDay(String byDay) {
        Calendar c = Calendar.getInstance();
        // 지정된 요일이 없을경우 즉시 false 반환
        if (byDay.equals("0")) return false;
        try {
            String[] splits = byDay.split(",");
            for (String s : splits) {
                if (Integer.parseInt(s) == c.get(Calendar.DAY_OF_WEEK)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * "32" matches on the month's last day, for example the 30th of a 30-day month. Other tokens
     * must equal today's day of month.
     */
    public boolean isByDays(String byDays) {
        Calendar c = Calendar.getInstance();
        // 지정된 날짜가 없을경우 즉시 false 반환
        if (byDays.equals("0")) return false;
        try {
            String[] splits = byDays.split(",");
            for (String s : splits) {
                if (s.equals("32")) {
                    // 이달의 마지막 날이 지정되었을 경우
                    if (c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH))
                        return true;
                }
                if (Integer.parseInt(s) == c.get(Calendar.DAY_OF_MONTH)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Checks today and then up to six following days for a listed weekday. From a Wednesday (4),
     * token "2" is found five days ahead. With no match or a malformed token it returns the
     * current time.
     */
    public static Calendar ByDay(String byDay) {
        Calendar c = Calendar.getInstance();
        // 지정된 요일이 없을경우 즉시 현재 날짜 반환
        if (byDay.equals("0")) return c;
        try {
            String[] splits = byDay.split(",");
            for (int i = 0; i < 7; i++) {
                for (String s : splits) {
                    if (Integer.parseInt(s) == c.get(Calendar.DAY_OF_WEEK))
                        return c;
                }
                c.add(Calendar.DATE, 1);
            }
        } catch (Exception ignored) {
        }
        return Calendar.getInstance();
    }

    /**
     * Scans up to 62 days ahead for the first day of the month in byDays (the next 31st can be
     * 61 days away). "32" matches whatever day is the month's last, so it works for 28-, 29-, 30-
     * and 31-day months alike. It falls back to today.
     */
    public static Calendar ByDays(String byDays) {
        Calendar c = Calendar.getInstance();
        // 지정된 날짜가 없을경우 즉시 현재 날짜 반환
        if (byDays.equals("0")) return c;
        try {
            String[] splits = byDays.split(",");
            for (int i = 0; i < 62; i++) {
                for (String s : splits) {
                    // Tokens are tested in order on each day. From the 20th of a 30-day month,
                    // "15,32" returns the 30th, because the last-day match comes before the next
                    // 15th.
                    if (s.equals("32")) {
                        // 이달의 마지막 날이 지정되었을 경우
                        if (c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH))
                            return c;
                    }
                    if (Integer.parseInt(s) == c.get(Calendar.DAY_OF_MONTH))
                        return c;
                }
                c.add(Calendar.DATE, 1);
            }
        } catch (Exception ignored) {
        }
        return Calendar.getInstance();
    }

    private String saveTimeStr() {
        // All day is stored as "0". Like setTimeText, empty parts become "00" and single digits
        // are padded.
        if (all_day.isSelected()) return "0";

        String hour = time_hour.getText().toString();
        String min = time_min.getText().toString();
        hour = TextUtils.isEmpty(hour) ? "00" : hour;
        min = TextUtils.isEmpty(min) ? "00" : min;
        hour = hour.length() == 1 ? "0" + hour : hour;
        min = min.length() == 1 ? "0" + min : min;

        // Besides returning the value, this assigns the sTime field.
        if (is24hour) {
            // 24시
            if (!hour.equals("24")) sTime = hour + ":" + min;
            else sTime = "00:" + min;
        } else {
            // 12시
            // 시간이 0일경우
            if (hour.equals("12") && time_am.isSelected()) hour = "00";
            // 시간이 0이고 오후일경우
            if (Integer.parseInt(hour) == 0 && time_pm.isSelected()) hour = "12";

            String time = hour + ":" + min + " " + (time_am.isSelected() ? "am" : "pm");
            sTime = convertTo24hour(time);
        }

        return sTime;
    }

    /**
     * Returns an empty string if the text does not parse.
     */
    private String convertTo24hour(String time) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm aa", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.US);
        String finalStr = "";

        try {
            Date date = sdf1.parse(time);
            finalStr = sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return finalStr;
    }

    public String createRepeatStr() {
        // A timestamp to the second, stored as the new habit's repeat value.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Sets sFreq and sByDay as side effects, which saveDateStr reads right after. sUntil passes
     * through unchanged.
     */
    public String saveRuleStr() {
        // combine Freq and Until and ByDay
        if (repeat_01.isSelected()) sFreq = "W";
        else if (repeat_02.isSelected()) sFreq = "M";
        else sFreq = "D";

        StringBuilder sb = new StringBuilder();
        if (sFreq.equals("W")) {
            TextView[] dayOfWeek = {toggleSun, toggleMon, toggleTue, toggleWed, toggleThu, toggleFri, toggleSat};

            for (TextView tv : dayOfWeek) {
                if (tv.isSelected()) {
                    if (sb.length() > 0) sb.append(",");
                    // Weekday tokens come from each selected chip's tag, in Sunday-to-Saturday
                    // order.
                    sb.append(tv.getTag().toString());
                }
            }
        } else if (sFreq.equals("M")) {
            SparseBooleanArray selectedItems = monthlyAdapter.getSelectedItems();
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.valueAt(i)) {
                    if (sb.length() > 0) sb.append(",");
                    // Grid positions are stored as day numbers by adding 1, so the 1st and the
                    // last-day cell give "M;0;1,32". SparseBooleanArray keys are ascending, so the
                    // tokens come out sorted.
                    sb.append(String.valueOf(selectedItems.keyAt(i) + 1));
                }
            }
        }

        // With nothing selected the token list becomes "0". Daily rules are always like "D;0;0".
        sByDay = sb.length() > 0 ? sb.toString() : "0";

        return sFreq + ";" + sUntil + ";" + sByDay;
    }

    /**
     * Overloads Activity.setIntent by adding an int. It returns the launching intent with "edit"
     * set to 0 after a save or 1 after a delete.
     */
    public void setIntent(int edit) {
        Intent intent = getIntent();
        intent.putExtra("edit", edit);
        setResult(RESULT_OK, intent);
    }

    public void nFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void backPressedCallback() {
        // Replaces default back handling so unsaved changes are checked first.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // An empty title closes with no prompt, even in add mode.
        if (TextUtils.isEmpty(title.getText().toString().trim())) {
            nFinish();
        } else {
            sRule = saveRuleStr();
            sDate = saveDateStr();
            sTime = saveTimeStr();
            if (mode == 1 && isEqualsHabitData()) {
                nFinish();
                return;
            }
            if (Utils.pref.getBoolean("TODO_ASK", false)) saveHabitAction();
            else showCustomDialog();
        }
    }

    /**
     * Holds 32 cells: "1" to "31", then a label cell at position 31. Selection is kept by
     * position, and position p stands for day p + 1, so the label cell is day token "32", the
     * month's last day.
     */
    public class MonthlyAdapter extends RecyclerView.Adapter<MonthlyAdapter.ItemViewHolder> {

        private Context c;
        private ArrayList<String> items = new ArrayList<>();
        private ArrayList<Integer> byDays = new ArrayList<>();
        private SparseBooleanArray selectedItems = new SparseBooleanArray();
        private int itemWidth;
        private String item;

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView date;

            private ItemViewHolder(final View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.date);

                itemView.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    // Tapping a cell switches the frequency buttons to monthly before toggling the
                    // cell.
                    if (!repeat_02.isSelected()) {
                        repeat_00.setSelected(false);
                        repeat_01.setSelected(false);
                        repeat_02.setSelected(true);
                    }

                    // Add selected
                    toggleSelection(getAbsoluteAdapterPosition());
                    // Emptying the selection falls back to daily through RepeatListener. This
                    // works because selectView removes deselected keys, so size() counts only
                    // selected cells.
                    if (selectedItems.size() == 0) {
                        repeat_00.performClick();
                    }
                });
                // A long press acts like a tap.
                itemView.setOnLongClickListener(v -> {
                    itemView.performClick();
                    return true;
                });
            }
        }

        /**
         * Preselects the cells whose day number (i + 1, so 32 for the "last day" cell) equals one
         * of the comma-separated day tokens.
         */
        public MonthlyAdapter(Context c, String byDays) {
            this.c = c;
            for (int i = 0; i < 31; i++) items.add(String.valueOf((i + 1)));
            // The label cell comes from a string resource and sits at position 31, matching token
            // "32".
            items.add(c.getString(R.string.habit_053));

            if (!byDays.equals("0")) {
                String[] days = byDays.split(",");

                for (int i = 0; i < this.items.size(); i++) {
                    for (String day : days) {
                        if (String.valueOf(i + 1).equals(day)) {
                            selectedItems.put(i, true);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public ArrayList<String> getItems() {
            return items;
        }

        public void setItems(ArrayList<String> items) {
            this.items = items;
        }

        public String getItem(int pos) {
            return items.get(pos);
        }

        @NonNull
        @Override
        public MonthlyAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.habit_add_monthly_item, null);
            return new MonthlyAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MonthlyAdapter.ItemViewHolder holder, int position) {
            String day = items.get(position);
            holder.date.setText(day); //텍스트 뷰에 삽입
            // Day cells use 14.5sp, and the final label cell uses 13sp.
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, position < getItemCount() - 1 ? 14.5f : 13);
            boolean selected = selectedItems.get(position);
            holder.date.setSelected(selected);
        }

        @Override
        public void onBindViewHolder(@NonNull MonthlyAdapter.ItemViewHolder viewHolder, int position, @NonNull List<Object> payloads) {
            // The "selection" payload refreshes only the selected state; an empty payload list
            // does a full bind.
            if (payloads.isEmpty()) onBindViewHolder(viewHolder, position);
            else {
                for (Object obj : payloads) {
                    if (obj instanceof String) {
                        if (TextUtils.equals((String) obj, "selection")) {
                            boolean selected = selectedItems.get(position);
                            viewHolder.date.setSelected(selected);
                        }
                    }
                }
            }
        }

        public void toggleSelection(int position) {
            selectView(position, !selectedItems.get(position));
        }

        /**
         * Deselection removes the key instead of storing false, so getSelectedItems().size()
         * equals the number of selected cells.
         */
        public void selectView(int position, boolean value) {
            if (value) selectedItems.put(position, true);
            else selectedItems.delete(position);
            notifyItemChanged(position, "selection");
        }

        private void initSelection() {
            // A fresh array clears every selection, then all cells rebind with the selection
            // payload.
            selectedItems = new SparseBooleanArray();
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        /**
         * Replaces the selection with today. On the month's last day the last-day cell (position
         * 31) is chosen instead of the date cell, so the 30th of a 30-day month selects the
         * last-day cell.
         */
        public void todaySelection() {
            selectedItems = new SparseBooleanArray();
            Calendar c = Calendar.getInstance();
            int date = c.get(Calendar.DAY_OF_MONTH);

            // 이달의 마지막일과 현재 날짜가 같을경우
            if (date == c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                selectView(31, true);
            } else {
                selectView(date - 1, true);
            }
        }

        /**
         * Returns the adapter's live array, which saveRuleStr reads directly.
         */
        public SparseBooleanArray getSelectedItems() {
            return selectedItems;
        }
    }

}
