/*
 * Lets the user set up the habit home-screen widget before it is placed. It shows today's habits
 * in a sample card drawn over the wallpaper and offers a size, a white or black background and a
 * transparency level. onCreate reads the widget id and gives up with RESULT_CANCELED if the id is
 * missing or a habit widget is already marked active; otherwise it builds the sample from saved
 * preferences and the habits stored for today. Size and color are written to preferences as soon
 * as they are tapped, but transparency stays in alpha until onBackAction, which both the save
 * button and the back gesture call. A background change first recolors the sample views, which
 * sets isCurrentBlack, and then asks the inner HabitAdapter to repaint its titles, which read that
 * same field. onBackAction stores today's date and the settings, broadcasts an update to
 * HabitAppWidgetProvider for this widget id and returns RESULT_OK.
 */
package com.garvevik.widget;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.habitx.BaseActivity;
import com.garvevik.habitx.R;
import com.garvevik.lib.shiftcolorpicker.LineColorPicker;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PermissionUtils;
import com.garvevik.utils.Utils;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import eu.davidea.flipview.FlipView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class HabitWidgetConfigureActivity extends BaseActivity {

    /**
     * One listener serves all six tappable views and branches on the view id. Close only finishes,
     * so the RESULT_CANCELED set in onCreate stands and the host drops the new widget; save goes
     * through onBackAction.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.toolbar_close:
                    finish();
                    break;

                case R.id.toolbar_save:
                    onBackAction();
                    break;

                // The size choice is persisted at once, before any save. Here it only moves the
                // check marks and does not change the sample.
                case R.id.layout_small:
                    Utils.savePrefs("widget_habit_large", false);
                    check_small.setChecked(true);
                    check_large.setChecked(false);
                    break;

                case R.id.layout_large:
                    Utils.savePrefs("widget_habit_large", true);
                    check_small.setChecked(false);
                    check_large.setChecked(true);
                    break;

                case R.id.layout_white:
                    Utils.savePrefs("widget_habit_black", false);
                    check_white.setChecked(true);
                    check_black.setChecked(false);
                    configure_sample.setBackgroundResource(R.drawable.widget_bg_white);
                    // Watch out "isBlack" position!
                    isBlack = false;
                    // configureWhite must run before swapData, because the "update" payload bind
                    // reads isCurrentBlack, and configureWhite is what sets it to false.
                    configureWhite();
                    adapter.swapData();
                    break;

                case R.id.layout_black:
                    Utils.savePrefs("widget_habit_black", true);
                    check_white.setChecked(false);
                    check_black.setChecked(true);
                    configure_sample.setBackgroundResource(R.drawable.widget_bg_black);
                    // Watch out "isBlack" position!
                    isBlack = true;
                    // Same order as the white case: configureBlack sets isCurrentBlack to true
                    // before the adapter repaints its titles.
                    configureBlack();
                    adapter.swapData();
                    break;
            }
        }
    };

    private ImageView configure_sample, add;
    private TextView date, diffDay;

    private RecyclerView recycler;
    private TextView empty;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, in which
     * case onCreate finishes at once.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * isBlack is the chosen background. isCurrentBlack records which colors configureBlack or
     * configureWhite last applied, and the seek listener and the adapter read it.
     */
    private boolean isBlack, isCurrentBlack;
    /**
     * Sample opacity from 0 to 1, kept in memory until onBackAction stores it under
     * widget_habit_alpha.
     */
    private float alpha;
    private CheckBox check_small, check_large, check_white, check_black;

    /**
     * Replaced by setRecycler with today's habits, and the same list object becomes the adapter's
     * items, so emptyTodo checks exactly what the adapter shows.
     */
    private ArrayList<Habit> habitArray = new ArrayList<>();
    private HabitAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that every early finish, and the close button, reports cancellation and the
        // host does not keep a half-configured widget.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Must come before isWidgetActive and every later Utils.pref or Utils.db read, since those
        // use the instances set up here.
        initUtils();

        // Only one configured habit widget is allowed. Once onBackAction has set
        // widget_habit_active, later attempts show a message and finish still cancelled.
        if (isWidgetActive()) {
            Utils.showToast(this, getString(R.string.todo_101));
            finish();
            return;
        }

        setContentView(R.layout.widget_configure);
        // FLAG_LAYOUT_NO_LIMITS lets the window, and so the wallpaper behind the preview, extend
        // under the system bars, which is why the bar heights are added as padding below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // If this check returns false, the wallpaper can still be loaded from
        // onRequestPermissionsResult, which handles the same request code 9105.
        if(PermissionUtils.checkReadPermission(this, 9105)) {
            setWallpaper();
        }

        // Keep contents clear of the status and navigation bars
        RelativeLayout contents = findViewById(R.id.configure_contents);
        int statusHeight = getStatusBarHeight(), navigationHeight = getNavigationBarHeight();
        contents.setPadding(0, statusHeight, 0, navigationHeight);

        // With nothing saved yet, the defaults are a white background and full opacity.
        isBlack = Utils.pref.getBoolean("widget_habit_black", false);
        alpha = Utils.pref.getFloat("widget_habit_alpha", 1f);

        // Sample Widget
        initSample(isBlack);
        // The background drawable can only be set after initSample has assigned configure_sample.
        configure_sample.setBackgroundResource(isBlack ? R.drawable.widget_bg_black : R.drawable.widget_bg_white);
        configure_sample.setAlpha(alpha);

        IndicatorSeekBar seekBar = findViewById(R.id.alphaSeekBar);
        // The bar shows transparency, the inverse of alpha: alpha 1 gives progress 0, and alpha
        // 0.75 gives progress 25.
        seekBar.setProgress(100 - (alpha * 100));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // seekParams: progress, progressFloat, fromUser, thumbPosOnTick, tickText
                alpha = 1f - (seekParams.progress / 100f);
                // For example, progress 40 gives alpha 0.6. The recolor below runs only when
                // isBlack and isCurrentBlack disagree, so a normal drag changes opacity alone.
                configure_sample.setAlpha(alpha);
                if(isBlack) {
                    if(!isCurrentBlack) {
                        configureBlack();
                        adapter.swapData();
                    }
                } else {
                    if(isCurrentBlack) {
                        configureWhite();
                        adapter.swapData();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {

            }
        });

        // Widget Size
        check_small = findViewById(R.id.check_small);
        check_large = findViewById(R.id.check_large);
        // Background Color
        check_white = findViewById(R.id.check_white);
        check_black = findViewById(R.id.check_black);

        // The saved size is reflected only in the check marks, and the sample is not resized.
        boolean isLarge = Utils.pref.getBoolean("widget_habit_large", false);
        if(isLarge) {
            check_large.setChecked(true);
        } else {
            check_small.setChecked(true);
        }
        if(isBlack) {
            check_black.setChecked(true);
        } else {
            check_white.setChecked(true);
        }

        // Size
        findViewById(R.id.layout_large).setOnClickListener(clickListener);
        findViewById(R.id.layout_small).setOnClickListener(clickListener);
        // Color
        findViewById(R.id.layout_white).setOnClickListener(clickListener);
        findViewById(R.id.layout_black).setOnClickListener(clickListener);

        findViewById(R.id.toolbar_close).setOnClickListener(clickListener);
        findViewById(R.id.toolbar_save).setOnClickListener(clickListener);

        // Registered last, so from here on a back gesture saves the same way as the save button
        // instead of cancelling.
        backPressedCallback();
    }

    private void initUtils() {
        Utils.initDbInstance(this);
        Utils.initPreferences(this);
    }

    // Get WallPaper from WallpaperManager
    private void setWallpaper() {
        try {
            // Any exception here is swallowed, and the layout keeps its own background.
            Drawable wallpaper = WallpaperManager.getInstance(this).getDrawable();
            RelativeLayout layout = findViewById(R.id.configure_layout);
            layout.setBackground(wallpaper);
        } catch (Exception e){}
    }

    private void initSample(boolean isBlack) {
        // Sample Layout
        FrameLayout frame = findViewById(R.id.configure_frame);
        LayoutInflater inflater = LayoutInflater.from(this);
        // With attachToRoot true, the sample is added to frame and frame itself is returned, so
        // the lookups below search its children.
        View sample = inflater.inflate(R.layout.widget_configure_sample, frame, true);

        configure_sample = sample.findViewById(R.id.configure_sample);
        date = sample.findViewById(R.id.configure_date);
        diffDay = sample.findViewById(R.id.configure_diffDay);
        add = sample.findViewById(R.id.configure_add);

        recycler = sample.findViewById(R.id.configure_recycler);
        empty = sample.findViewById(R.id.configure_empty);

        String dateString = DateUtils.format(-1, -1, -1, ".", true, false);
        date.setText(dateString);

        // The colors can be applied only now that date, diffDay and add are assigned. This also
        // sets isCurrentBlack before the adapter binds its first row.
        if(isBlack) {
            configureBlack();
        } else {
            configureWhite();
        }

        setRecycler();
    }

    /**
     * Paints the header texts and the add icon white. SRC_IN keeps the icon's shape but replaces
     * its color. isCurrentBlack is then set to match.
     */
    private void configureBlack() {
        date.setTextColor(Color.WHITE);
        diffDay.setTextColor(Color.WHITE);
        add.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        isCurrentBlack = true;
    }

    /**
     * Counterpart of configureBlack, using the w_black_01 color resource, and it leaves
     * isCurrentBlack false.
     */
    private void configureWhite() {
        date.setTextColor(ContextCompat.getColor(this, R.color.w_black_01));
        diffDay.setTextColor(ContextCompat.getColor(this, R.color.w_black_01));
        add.setColorFilter(ContextCompat.getColor(this, R.color.w_black_01), PorterDuff.Mode.SRC_IN);
        isCurrentBlack = false;
    }

    /*
        -    -    Recycler    -    -
     */
    public void setRecycler() {
        // Need this if you know each item of same Recyclerview has an equal size.
        recycler.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycler.setLayoutManager(manager);

        // Habit Db Data
        String date = todayFormat();
        // The query key is the string built by todayFormat, so only habits stored under today's
        // date appear in the sample.
        habitArray = Utils.db.getAllHabitListForDate(date);

        // Adapter
        adapter = new HabitAdapter(this, habitArray);
        recycler.setAdapter(adapter);

        // For show recyclerview empty status.
        emptyTodo();
    }

    private void emptyTodo() {
        // An empty list hides the recycler and shows the empty message; a non-empty list does the
        // reverse.
        boolean isEmpty = habitArray.isEmpty();
        recycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private String todayFormat() {
        // Uses the device's default time zone. Calendar.MONTH is zero-based, so the +1 turns index
        // 0 into month 1 before Utils.doubleString is applied.
        Calendar cal = new GregorianCalendar();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return year+ "-"+Utils.doubleString(month + 1)+ "-"+Utils.doubleString(day);
    }

    /**
     * Binds one habit per row of the sample. It is a non-static inner class because binding reads
     * the activity's isCurrentBlack.
     */
    public class HabitAdapter extends RecyclerView.Adapter<HabitAdapter.ItemViewHolder> {

        Context context;
        private ArrayList<Habit> items;
        private SparseArray<View> views = new SparseArray<>();

        public HabitAdapter(Context _context, ArrayList<Habit> content) {
            context = _context;
            items = content;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_configure_sample_item, null);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            final Habit data = items.get(position);

            // Title
            holder.title.setText(data.getTitle());
            // Title TextColor
            int titleColor = isCurrentBlack ? Color.WHITE : ContextCompat.getColor(context, R.color.w_black_01);
            holder.title.setTextColor(titleColor);
            // Time or Diff, Time Background
            String time = data.getTime();

            String endDate = data.getEndDate();
            int diffFromToday = DateUtils.dateBetweenDays(data.getDate());
            int diffBetween = DateUtils.dateBetweenDays(endDate);

            String timeFormat;
            int backgroundRes;
            if(!endDate.equals("0") && diffFromToday > 0) {
                timeFormat = diffBetween == 0
                        ? context.getString(R.string.todo_137)
                        : diffBetween < 0
                        ? "D - "+Math.abs(diffBetween)
                        : "D + "+Math.abs(diffBetween);
                backgroundRes = R.drawable.rounded_baby_teal;
            } else {
                timeFormat = DateUtils.timeFormat(context, time);
                backgroundRes = R.drawable.rounded_primary_n;
            }

            holder.time.setText(timeFormat);
            holder.time.setBackgroundResource(backgroundRes);

            // Category
            String[] split = data.getCategory().split("\u2015");
            // The category string holds a drawable name and a color separated by U+2015. The name
            // is resolved to a drawable id at run time, and a string without the separator makes
            // split[1] below throw.
            int resId = context.getResources().getIdentifier(split[0], "drawable", context.getPackageName());
            holder.category.setImageResource(resId);

            // CardView Background
            String color = split[1];
            // Inserting 26 after the # turns #RRGGBB into #26RRGGBB, so 0x26 (38 of 255, about
            // 15%) becomes the alpha for a light card tint. This parses only if the stored color
            // has six hex digits.
            String changeColor = color.replace("#", "#26");
            int backgroundColor = Color.parseColor(changeColor);
            holder.cardView.setCardBackgroundColor(backgroundColor);
            // CheckBox Status
            if(data.getStatus() == 1) {
                holder.flipView.flipSilently(true);
                holder.title.setPaintFlags(holder.title.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                holder.category.setVisibility(View.GONE);
            } else {
                holder.flipView.flipSilently(false);
                // Clears the strike-through a recycled done row may still carry.
                holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.category.setVisibility(View.VISIBLE);
            }

            // Child 1 of the flip view gets the opaque category color, unlike the tinted card
            // background.
            int rightColor = Color.parseColor(color);
            holder.flipView.setChildBackgroundColor(1, rightColor);
            // Repeat
            String s_rule = data.getRule();
            // Only the text before the first ';' of the rule is shown, so "a;b" shows "a". An
            // empty rule or "0" hides the label.
            if(!TextUtils.isEmpty(s_rule) && !s_rule.equals("0")) {
                String[] rule_split = s_rule.split(";");
                String repeat = rule_split[0];
                holder.repeat.setText(repeat);
                holder.repeat.setVisibility(View.VISIBLE);
            } else {
                holder.repeat.setVisibility(View.GONE);
            }
            // Show Reminder Icon
            String reminder = data.getReminder();
            // A reminder of "0" hides the reminder icon. getReminder must not return null, since
            // equals is called on it.
            if(!reminder.equals("0")) {
                holder.reminder.setVisibility(View.VISIBLE);
            } else {
                holder.reminder.setVisibility(View.GONE);
            }
            // 메모가 있다면,
            String memo = data.getNote();
            if(!TextUtils.isEmpty(memo)) {
                // The note is trimmed only for display, and the stored note is left unchanged.
                holder.note.setText(memo.trim());
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.note.setVisibility(View.GONE);
            }
            // Percent
            int percent = setProgressHabit(data.getRepeat());
            // The percent text uses the opaque category color. setProgressHabit runs a database
            // query on every bind.
            holder.percent.setTextColor(Color.parseColor(color));
            holder.percent.setText(percentSpan(percent));
            // Crown
            holder.crown.setVisibility(data.getCrown() == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full rebind. A list carrying "update" from swapData
            // only recolors the title and leaves the other views as last bound.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String)payload, "update")) {
                        int titleColor = isCurrentBlack ? Color.WHITE : ContextCompat.getColor(context, R.color.w_black_01);
                        holder.title.setTextColor(titleColor);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void swapData() {
            // Marks every row changed with the "update" payload, so titles follow isCurrentBlack
            // without their content being rebound.
            notifyItemRangeChanged(0, items.size(), "update");
        }

        /**
         * Scores at most the first 14 entries returned for repeatKey. A done entry (status 1) at
         * index i adds checkDay + 7 - i, so index 0 adds 21 and index 13 adds 8. The sum is
         * divided by 231 and scaled to a percent, which the int cast truncates. With only index 0
         * done, 21 / 231 * 100 = 9.09 gives 9; with indexes 0 and 1 done, 41 / 231 gives 17. An
         * empty list gives 0.
         */
        private int setProgressHabit(String repeatKey) {
            // Weighted score over the latest 14 entries, newer entries count more
            ArrayList<Habit> habitStreak = Utils.db.getRepeatHabitStatusList(repeatKey);
            final int checkDay = 14;
            int size = habitStreak.size();
            int length = size < checkDay ? size : checkDay;

            float total = 0;
            for (int i = 0; i < length; i++) {
                Habit habit = habitStreak.get(i);
                final int statusDone = 1;
                int stats = habit.getStatus();
                if(stats == statusDone) {
                    total += checkDay + 7 - i;
                }
            }

            float totalScore = 231f;

            float fPercent = total / totalScore * 100;
            int result = (int) fPercent;
            if (result >= 100) {
                return 99;
            } else {
                return result;
            }
        }

        /**
         * For 42 this builds "42% " followed by the habit_011 label. The span shrinks the text
         * from the first occurrence of the label to the end to 80% size.
         */
        private SpannableString percentSpan(int percent) {
            String percent_str = context.getString(R.string.habit_011);
            String result = percent+ "% "+percent_str;

            SpannableString spanString = new SpannableString(result);
            int idx = result.indexOf(percent_str);

            RelativeSizeSpan small = new RelativeSizeSpan(0.8f);

            spanString.setSpan(small, idx, spanString.length(), 0);
            return spanString;
        }

        /**
         * Looks up each row view once when the holder is created, so binding only sets content.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView category;
            FlipView flipView;
            TextView repeat, title, time;
            ImageView reminder;
            TextView note, percent;
            ImageView crown;
            LineColorPicker linePicker;

            private ItemViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.habit_cardView);
                category = itemView.findViewById(R.id.habit_category);
                flipView = itemView.findViewById(R.id.habit_flipview);
                repeat = itemView.findViewById(R.id.habit_repeat);
                title = itemView.findViewById(R.id.habit_title);
                time = itemView.findViewById(R.id.habit_time);
                reminder = itemView.findViewById(R.id.habit_reminder);
                note = itemView.findViewById(R.id.habit_note);
                percent = itemView.findViewById(R.id.habit_percent);
                crown = itemView.findViewById(R.id.habit_crown);
            }
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when it
     * is absent, which leaves a height of 0 and no top padding.
     */
    private int getStatusBarHeight() {
        int height = 0;
        Resources myResources = getResources();
        int idStatusBarHeight = myResources.getIdentifier("status_bar_height", "dimen", "android");
        if (idStatusBarHeight > 0) {
            height = getResources().getDimensionPixelSize(idStatusBarHeight);
        }

        return height;
    }

    /**
     * Same lookup for navigation_bar_height; if it is not found, the bottom padding is 0.
     */
    private int getNavigationBarHeight() {
        int height = 0;
        Resources myResources = getResources();
        int idNavigationBarHeight = myResources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (idNavigationBarHeight > 0) {
            height = getResources().getDimensionPixelSize(idNavigationBarHeight);
        }

        return height;
    }

    /**
     * Becomes true once onBackAction has run, and defaults to false.
     */
    private boolean isWidgetActive() {
        return Utils.pref.getBoolean("widget_habit_active", false);
    }

    private void onBackAction() {
        // Store today's date for the widget
        Calendar cal = new GregorianCalendar();
        // The month is stored zero-based, just as Calendar reports it.
        Utils.edit.putInt("Widget_Year", cal.get(Calendar.YEAR));
        Utils.edit.putInt("Widget_Month", cal.get(Calendar.MONTH));
        Utils.edit.putInt("Widget_Day", cal.get(Calendar.DAY_OF_MONTH));
        Utils.edit.commit();

        // Setting widget_habit_active makes any later configure attempt stop in onCreate.
        Utils.savePrefs("widget_habit_active", true);
        Utils.savePrefs("widget_habit_alpha", alpha);

        // Make sure we pass back the original appWidgetId
        Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, HabitAppWidgetProvider.class);
        int[] arrR = new int[]{mAppWidgetId};
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, arrR);
        sendBroadcast(refreshIntent); // 위젯 업데이트
        Intent resultValue = new Intent();
        // RESULT_OK with the same id tells the host to keep the widget; without it, the
        // RESULT_CANCELED from onCreate would stand.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void backPressedCallback() {
        // The callback is enabled from the start, so back never falls through to the default
        // finish and always saves.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackAction();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 9105 is handled. A denied or cancelled request leaves the layout's own
        // background.
        switch (requestCode) {
            case 9105 :
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper();
                }
                break;
        }
    }
}
