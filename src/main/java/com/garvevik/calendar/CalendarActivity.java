/*
 * Runs the main habit screen: a month calendar above a sliding day list, plus a ranking page and a
 * crown page reached from a side drawer, all reading the shared Utils.db database and Utils static
 * state. Changes such as flipping, crowning, adding or restoring habits set dirty flags like
 * isUpdateCalendar or isUpdateRanking. A page reloads when its update method finds its flag set,
 * either at once if the page is shown or later when the drawer opens, the page is switched or the
 * activity pauses. The selected day lives in the static sDayView, while sYear, sMonth and sDay
 * follow it or the swiped month and feed every yyyy-MM-dd date string. Account, consent and
 * settings results come back through onActivityResult. Back first closes the drawer, and finishing
 * may need a second press within two seconds before the local backup is saved and the database
 * directory is cleaned.
 */
package com.garvevik.calendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.alarm.AlarmReceiver;
import com.garvevik.crown.CrownListAdapter;
import com.garvevik.dialog.AdDialog;
import com.garvevik.dialog.CrownDialog;
import com.garvevik.dialog.MonthPickerClass;
import com.garvevik.export.ExportData;
import com.garvevik.habitx.HabitAddActivity;
import com.garvevik.habitx.R;
import com.garvevik.habitx.RepeatUtils;
import com.garvevik.habitx.bottomsheet.BottomSheetRanking;
import com.garvevik.habitx.bottomsheet.BottomSheetSHabit;
import com.garvevik.habitx.bottomsheet.BottomSheetViewHabit;
import com.garvevik.lib.duonavigationdrawer.DuoDrawerLayout;
import com.garvevik.lib.duonavigationdrawer.DuoDrawerToggle;
import com.garvevik.lib.errorview.ErrorView;
import com.garvevik.lib.ringprogress.Ring;
import com.garvevik.lib.ringprogress.RingProgress;
import com.garvevik.lib.shapeview.CircleImageView;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.rangking.RankingListAdapter;
import com.garvevik.sqlite.helper.HabitDBHelper;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.sync.SyncActivity;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.PermissionUtils;
import com.garvevik.utils.Utils;
import com.garvevik.widget.HabitAppWidgetProvider;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends SyncActivity {

    private RecyclerView calendarRecycler;
    private ErrorView calendarEmpty;
    private TextView titleBar_date;
    private TextView titleBar_diffDay;
    private TextView titleBar_completed;

    /**
     * Set to each new instance in initUtils; public and static, so code outside this class can
     * read the running calendar.
     */
    public static Activity PopActivity;
    private DuoDrawerLayout mDrawerLayout;
    private SlidingUpPanelLayout slidingLayout;
    MonthPickerClass monthPickerClass;
    /**
     * Holiday names for the listed day, at most one from each holiday list, rebuilt by
     * getDateHolidays whenever the listed day changes.
     */
    private ArrayList<String> sdays = new ArrayList<>();
    private ArrayList<Habit> calendarHabitArray = new ArrayList<>();
    private CalendarListAdapter calendarListAdapter;
    /**
     * Row of the day list tapped last; updateCrown uses it to patch that one row in place instead
     * of reloading the list.
     */
    private int itemPosition = 0;
    private TextView ymDate;
    private CalendarFragment mf;

    /**
     * Listed day, with the month 0-based as in Calendar. setSday copies all three from sDayView,
     * but the month listener in resetCalendar moves only sYear and sMonth, so sDay can belong to
     * another month until the next setSday.
     */
    private int sYear, sMonth, sDay;

    private View calendarView, rankingView, crownView, menuView, frontView;
    private CardView cardView;
    /**
     * Pixel height of the month grid, computed in initSlidingLayout and reused by
     * initCalendarView, so the sliding layout must be set up first.
     */
    private int calendarHeight;

    // Ranking
    ArrayList<Habit> rankingHabitArray = new ArrayList<>();
    private RecyclerView rankingRecycler;
    private ErrorView rankingEmpty;
    private RankingListAdapter rankingListAdapter;

    // Crown
    ArrayList<Habit> crownHabitArray = new ArrayList<>();
    private RecyclerView crownRecycler;
    private ErrorView crownEmpty;
    private CrownListAdapter crownListAdapter;

    /**
     * Page last made visible by ViewVisibility; pageAnimation fades it out, so it must be set
     * before the first page switch.
     */
    private View previousView;
    /**
     * Dirty flags, each set when data changes and cleared by the method that reloads its part:
     * updateCalendarView, updateRankingList, updateCrownList, duoDrawerSlide for the ring, and
     * duoDrawerSlide or onPause for isUpdateFlipping, which flushes the backup once.
     */
    private boolean isUpdateCalendar, isUpdateRanking, isUpdateCrown, isUpdateStatus, isUpdateFlipping;
    private RingProgress ringProgress;
    private TextView percent;

    /**
     * Selected day cell. It starts as a detached view holding today (initSdayView) and is replaced
     * by the tapped cell in CalendarItemClick; being static, it is shared with any code that reads
     * CalendarActivity.sDayView.
     */
    public static CalendarDayView sDayView;
    private BottomSheetViewHabit bottomSheetViewHabit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_habit);

        // The order matters: initUtils resets the shared filter and flags before anything reads
        // them, autoSaveRepeat runs before initUI first queries the database, and findViews fills
        // the fields that the toolbar, drawer and UI set-up use.
        showUpdate();
        initUtils();
        autoSaveRepeat();
        findViews();
        initToolbar();
        initNavigation();
        initUI();
        syncGDrive();
        backPressedCallback();
    }

    private void autoSaveRepeat() {
        new RepeatUtils(this).autoSaveRepeat();
    }

    private void initUtils() {
        PopActivity = this;
        // Language code of the current locale; setStartWeek picks the weekday label column from it
        // ("ja", "ko" or anything else).
        Utils.language = getResources().getConfiguration().locale.getLanguage();
        Utils.isUpdateHabitFlip = false;
        Utils.isDayAfter = false;
        // A new calendar (e.g. after recreate) starts unfiltered, as its toolbar and day list do.
        Utils.currentHabitId = -1;
    }

    private void findViews() {
        mDrawerLayout = findViewById(R.id.drawer);
        cardView = findViewById(R.id.habit_cardView);
        calendarView = findViewById(R.id.calendarView);
        rankingView = findViewById(R.id.rankingView);
        crownView = findViewById(R.id.crownView);
        menuView = findViewById(R.id.calendar_menuView);
        frontView = findViewById(R.id.calendar_frontView);
        slidingLayout = findViewById(R.id.slidingLayout);

        calendarRecycler = findViewById(R.id.drag_recycler);
        calendarEmpty = findViewById(R.id.calendar_list_empty);
        titleBar_date = findViewById(R.id.calendar_list_date);
        titleBar_diffDay = findViewById(R.id.calendar_list_diffDay);
        titleBar_completed = findViewById(R.id.calendar_list_completed);

        rankingRecycler = findViewById(R.id.ranking_recycler);
        rankingEmpty = findViewById(R.id.ranking_empty);

        crownRecycler = findViewById(R.id.crown_recycler);
        crownEmpty = findViewById(R.id.crown_empty);

        ringProgress = findViewById(R.id.ringProgress);
        percent = findViewById(R.id.percent);
        sync_icon = findViewById(R.id.sync_icon);
        sync_date = findViewById(R.id.sync_date);
        sync_fail = findViewById(R.id.sync_fail);
    }

    private void initToolbar() {
        ymDate = findViewById(R.id.list_ym_date);
        CircleImageView categoryBackground = findViewById(R.id.toolbar_category_bg);
        ImageView categoryIcon = findViewById(R.id.toolbar_category);
        ImageView menuButton = findViewById(R.id.toolbar_menu);

        Utils.setTextViewDrawableColor(this, ymDate, R.color.colorPrimary);
        // Tapping the year-month title opens the month picker by sliding the calendar down.
        ymDate.setOnClickListener(view -> downTopAnimation());
        // frontView is only visible while the picker is open. A touch-down on it closes the
        // picker, touches refused by Utils.clickInterval are ignored, and returning false leaves
        // the event unconsumed either way.
        frontView.setOnTouchListener((view, event) -> {
            if(!Utils.clickInterval()) {
                return false;
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN && menuOpen) {
                upTopAnimation();
            }
            return false;
        });

        findViewById(R.id.toolbar_nav).setOnClickListener(this::ToggleDrawer);
        // With no habits at all a toast is shown instead of the filter sheet; otherwise the sheet
        // opens with the current filter id preselected.
        menuButton.setOnClickListener(v -> {
            if (Utils.db.getAllHabitCount() == 0) {
                Utils.showToast(this, getString(R.string.habit_039));
                return;
            }
            BottomSheetSHabit bottomSheetSHabit = new BottomSheetSHabit(this, Utils.currentHabitId);
            bottomSheetSHabit.setOnDismissListener(dialog -> {
                // Button 1 picks a habit. Picking the habit already filtered does nothing;
                // otherwise the id is stored in Utils.currentHabitId, the toolbar shows the
                // habit's category icon on a tinted disc, and the calendar reloads through the
                // dirty flag.
                if(bottomSheetSHabit.getBtnNo() == 1) {
                    long habitId = bottomSheetSHabit.getSelectedHabitId();
                    if(Utils.currentHabitId == habitId) {
                        return;
                    }
                    Utils.currentHabitId = habitId;
                    Habit selectedHabit = Utils.db.getHabit(habitId);
                    String selectedCategory = selectedHabit.getCategory();
                    // A category string holds a drawable name and a color separated by '―'. The
                    // color gains the alpha pair 26 after '#', e.g. #734ACC becomes #26734ACC, the
                    // same form as the literal used in openCrownCustomDialog.
                    String[] splitCategory = selectedCategory.split("―");
                    categoryIcon.setImageResource(getResources().getIdentifier(splitCategory[0], "drawable", getPackageName()));
                    menuButton.setImageResource(R.drawable.oval_transparent);
                    categoryIcon.setVisibility(View.VISIBLE);
                    categoryBackground.setVisibility(View.VISIBLE);
                    categoryBackground.setSolidColor(splitCategory[1].replace("#", "#26"));
                    isUpdateCalendar = true;
                    updateCalendarView();
                } else if(bottomSheetSHabit.getBtnNo() == 2) {
                    if(Utils.currentHabitId == -1) {
                        return;
                    }
                    Utils.currentHabitId = -1;
                    menuButton.setImageResource(R.drawable.ic_action_menu);
                    categoryIcon.setVisibility(View.GONE);
                    categoryBackground.setVisibility(View.GONE);
                    isUpdateCalendar = true;
                    updateCalendarView();
                }
            });
            bottomSheetSHabit.show();
        });

        findViewById(R.id.ranking_nav).setOnClickListener(this::ToggleDrawer);
        findViewById(R.id.ranking_menu).setOnClickListener(this::openBottomSheetRanking);
        findViewById(R.id.crown_nav).setOnClickListener(this::ToggleDrawer);
        findViewById(R.id.crown_menu).setOnClickListener(this::openCrownCustomDialog);
    }

    private void initNavigation() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int size_x = metrics.widthPixels;
        int size_y = metrics.heightPixels - Utils.getStatusBarHeight(this);
        // The drawer's back panel is 30% of the width by 70% of the height below the status bar,
        // e.g. 1080 × 2340 with an 80 px bar gives 324 × 1582 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (size_x * 0.3f), (int) (size_y * 0.7f));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.back_content).setLayoutParams(layoutParams);

        DuoDrawerToggle duoDrawerToggle = new DuoDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setActivity(this);
        mDrawerLayout.setDrawerListener(duoDrawerToggle);
        duoDrawerToggle.syncState();

        // Starts from the closed look, a transparent menu and a square card; the public
        // setCardViewRadius lets other code change the radius later.
        if(!mDrawerLayout.isDrawerVisible()) {
            mDrawerLayout.getMenuView().setAlpha(0);
            cardView.setRadius(0);
        }

        // The ring is filled once here; later changes go through updateRingProgress when the
        // drawer flushes isUpdateStatus.
        setRingProgressData();

        findViewById(R.id.nav_list).setOnClickListener(view -> openRankingView());
        findViewById(R.id.nav_crown).setOnClickListener(view -> openCrownView());
        findViewById(R.id.nav_settings).setOnClickListener(view -> openSettings());
        findViewById(R.id.sync_layout).setOnClickListener(view -> launchSyncGDrive());
        // Tapping the drawer area closes the drawer only when it is open.
        findViewById(R.id.navDrawer).setOnClickListener(view -> {
            if (isOpenDrawer())
                mDrawerLayout.closeDrawer();
        });
    }

    public void setCardViewRadius(float radius) {
        cardView.setRadius(radius);
    }

    /**
     * Flushes two deferred jobs. Each flag is cleared before its work runs, so repeated calls do
     * the work once: the ring animates to the new completion rate, and a pending flip triggers
     * saveTime_launchBackupData.
     */
    public void duoDrawerSlide() {
        if (isUpdateStatus) {
            isUpdateStatus = false;
            runOnUiThread(this::updateRingProgress);
        }
        if (isUpdateFlipping) {
            isUpdateFlipping = false;
            saveTime_launchBackupData();
        }
    }

    /**
     * When ranking or crown is shown, the calendar page fades back in and reloads if flagged.
     * pageAnimation runs before initCalendar so that previousView is still the page being left.
     */
    public void duoDrawerOpened() {
        if (Utils.currentView != Utils.CALENDAR) {
            pageAnimation(calendarView);
            initCalendar();
            updateCalendarView();
        }
    }

    /**
     * Opens the drawer when it is hidden and closes it when any part is visible; used by the nav
     * buttons of all three pages.
     */
    public void ToggleDrawer(View view) {
        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public boolean isOpenDrawer(){
        return mDrawerLayout.isDrawerOpen();
    }

    /**
     * An empty ranking shows a toast instead of the sort sheet; the sheet receives the current
     * ranking list.
     */
    public void openBottomSheetRanking(View view) {
        if(rankingHabitArray.isEmpty()) {
            Utils.showToast(this, getString(R.string.habit_039));
            return;
        }
        BottomSheetRanking bottomSheetRanking = new BottomSheetRanking(this, rankingHabitArray);
        bottomSheetRanking.setOnDismissListener(dialog -> {
        });
        bottomSheetRanking.show();
    }

    /**
     * Shown only when at least one habit is crowned. The id is -1 because restartAllClickListener
     * works from crownHabitArray, not from the dialog id, and the message gets the count, e.g. 3
     * crowned habits gives habit_072 formatted with 3.
     */
    public void openCrownCustomDialog(View view) {
        if (crownHabitArray.size() > 0) {
            String message = String.format(getString(R.string.habit_072), crownHabitArray.size());
            crownDialog = new CrownDialog(this,
                    -1,
                    R.drawable.ic_habit,
                    R.drawable.ic_paint_bg,
                    "#26734ACC",
                    message,
                    getString(R.string.dialog_01),
                    getString(R.string.dialog_03),
                    cancelClickListener,
                    restartAllClickListener);
            crownDialog.show();
        }
    }

    /**
     * Each init marks Utils.currentView, which updateViews and the crown handlers check, then
     * shows only that page.
     */
    private void initCalendar() {
        Utils.currentView = Utils.CALENDAR;
        ViewVisibility(calendarView);
    }

    private void initRanking() {
        Utils.currentView = Utils.RANKING;
        ViewVisibility(rankingView);
    }

    private void initCrown() {
        Utils.currentView = Utils.CROWN;
        ViewVisibility(crownView);
    }

    private void initAddButton() {
        ImageView calendar_add_button = findViewById(R.id.calendar_add_button);
        calendar_add_button.setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            startAddHabit();
        });
    }

    private void setRingProgressData() {
        // Float division: with 4 habits and 3 counted by getAllHabitStatusCount, completed is 0.75
        // and the label reads 75.00%. A status count of 0 gives 0 without dividing.
        float allHabitCount = Utils.db.getAllHabitCount();
        int allHabitStatusCount = Utils.db.getAllHabitStatusCount();
        float progress = 0;
        if(allHabitStatusCount == 0) {
            progress = 0;
        } else {
            float completed = allHabitStatusCount / allHabitCount;
            progress = 100 * completed;
        }
        percent.setText(String.format(Locale.US, "%.2f", progress) + "%");
        setData(progress, "", "", ContextCompat.getColor(this, R.color.dark_pink), ContextCompat.getColor(this, R.color.pink));
    }

    private void setData(float progress, String startText, String endText, int dark, int light) {
        List<Ring> rings = new ArrayList<>();
        Ring ring = new Ring(progress, startText, endText, dark, light);
        rings.add(ring);

        ringProgress.setDelayMillis(200);
        ringProgress.setPercentView(percent);
        ringProgress.setStartF(startF);
        // The cast binds before the multiplication, so the second argument is the truncated
        // percent times 18, e.g. 75.5 gives 75 × 18 = 1350.
        ringProgress.setData(rings, (int) progress *18);
    }

    /**
     * Ratio of the old to the new progress passed to the ring as its starting point; stays 0 for
     * the first fill in setData.
     */
    float startF = 0;
    private void updateRingProgress() {
        float allHabitCount = Utils.db.getAllHabitCount();
        int allHabitStatusCount = Utils.db.getAllHabitStatusCount();
        float completed = allHabitStatusCount / allHabitCount;
        float progress = 100 * completed;
        // The ring animates only when the rate changed. Going from 50 to 75 gives startF 50 / 75 ≈
        // 0.667, then a 500 ms update.
        if (ringProgress.getProgress(0) != progress) {
            startF = ringProgress.getProgress(0) / progress;
            ringProgress.setStartF(startF);
            ringProgress.setProgress(0, progress);
            ringProgress.updateData(500);
        }
    }

    /**
     * Order matters: initSlidingLayout computes calendarHeight for initCalendarView, initSdayView
     * must exist before setSday reads it, and the holidays and listed date must be in place before
     * the first day list and title bar are built.
     */
    private void initUI() {
        initSlidingLayout();
        initSdayView();
        setSday();
        initHolidays();
        initCalendarView();
        initCalendarList();
        setCalendarListTitleBar();
        initRankingView();
        initCrownView();
        initAddButton();
    }

    private void initSlidingLayout() {
        int dragViewHeight = getResources().getDimensionPixelSize(R.dimen.dimen_16);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The grid is seven cells wide and 5.2 cells tall, e.g. a 1080 px wide screen gives cells
        // of 154 px and a grid of 800 px. The panel's collapsed height is what remains after the
        // bars, the drag handle and the grid.
        int cellHeight = screenWidth / 7;
        calendarHeight = (int) (cellHeight * 5.2);
        int slidingHeight = (screenHeight - (Utils.getStatusBarHeight(this) + Utils.getActionBarHeight(this) + dragViewHeight + calendarHeight + Utils.getNavigationBarHeight(this)));
        slidingLayout.setPanelHeight(slidingHeight);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState != SlidingUpPanelLayout.PanelState.COLLAPSED) { // closed
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) { // opened
                    }
                }
            }
        });
        // Tapping the faded area over an opened panel collapses it.
        slidingLayout.setFadeOnClickListener(view -> slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
    }

    /**
     * A detached day view holding today, so setSday and the first list read today's date before
     * any cell is tapped.
     */
    private void initSdayView() {
        Calendar calendar = Calendar.getInstance();
        CalendarDayData calendarDayData = new CalendarDayData();
        calendarDayData.setDay(calendar);
        sDayView = new CalendarDayView(this);
        sDayView.setDay(calendarDayData);
    }

    private void setSday() {
        sYear = sDayView.get(Calendar.YEAR);
        sMonth = sDayView.get(Calendar.MONTH);
        sDay = sDayView.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Rebuilds the four static holiday lists from preferences. CountryList is an
     * underscore-separated list whose first field is skipped; the default "Holiday" has no further
     * fields, so no holidays are loaded.
     */
    public void initHolidays() {
        Utils.koholidaysName.clear();
        Utils.koholidaysDate.clear();
        Utils.holidaysName.clear();
        Utils.holidaysDate.clear();
        String[] countryList = Utils.pref.getString("CountryList", "Holiday").split("_");
        for (int i = 1; i < countryList.length; i++) {
            // Entry "30" reads its list from PathUtils.getKoreaHolidays into the ko lists; other
            // entries read the preference stored under their own key into the general lists.
            if (countryList[i].equals("30")) {
                String[] holidays = PathUtils.getKoreaHolidays().split(":");
                // Each list is split on ':' with the first field skipped, and each item is
                // "name_date"; an item without '_' makes holiday_String[1] throw.
                for (int ii = 1; ii < holidays.length; ii++) {
                    String[] holiday_String = holidays[ii].split("_");
                    Utils.koholidaysName.add(holiday_String[0]);
                    Utils.koholidaysDate.add(holiday_String[1]);
                }
            } else {
                String[] holidays = Utils.pref.getString(countryList[i], "").split(":");
                for (int ii = 1; ii < holidays.length; ii++) {
                    String[] holiday_String = holidays[ii].split("_");
                    Utils.holidaysName.add(holiday_String[0]);
                    Utils.holidaysDate.add(holiday_String[1]);
                }
            }
        }
    }

    /**
     * Looks up the yyyy-MM-dd date in both lists and stops at the first match in each, so the
     * result holds zero, one or two names.
     */
    private ArrayList<String> getDateHolidays(String date) {
        ArrayList<String> sdays = new ArrayList<>();
        if (!Utils.koholidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                if (date.equals(Utils.koholidaysDate.get(i))) {
                    sdays.add(Utils.koholidaysName.get(i));
                    break;
                }
            }
        }
        if (!Utils.holidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.holidaysDate.size(); i++) {
                if (date.equals(Utils.holidaysDate.get(i))) {
                    sdays.add(Utils.holidaysName.get(i));
                    break;
                }
            }
        }
        return sdays;
    }

    /**
     * Labels first, then the grid height, then the month fragment. While Utils.isResetCalendar is
     * set, CalendarAsync shows a loading label and installs the fragment; otherwise it is
     * installed directly. Finally the calendar becomes the current page.
     */
    public void initCalendarView() {
        setStartWeek();
        FrameLayout frameLayout = findViewById(R.id.calendar_monthly);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, calendarHeight));
        if (Utils.isResetCalendar) {
            new CalendarAsync().execute();
        } else {
            resetCalendar();
        }
        initCalendar();
    }

    /**
     * Every call builds a new fragment and replaces the old one, so mf always points at the
     * fragment shown. commit() only schedules the transaction, so the listener set right after is
     * in place before the fragment is attached.
     */
    public void resetCalendar() {
        mf = new CalendarFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.calendar_monthly, mf, "calendar");
        transaction.commit();
        // A month swipe updates the toolbar title and sYear/sMonth, with month 0-based here and
        // 1-based in the title; sDay and the day list stay as they were.
        mf.setOnMonthChangeListener((year, month) -> {
            setDateSpan(DateUtils.format(String.valueOf(year), String.valueOf(month + 1)));
            sYear = year;
            sMonth = month;
        });
    }

    private void setDateSpan(String date) {
        // For Korean or Japanese the characters at index 4 and at the end are drawn at 70% size,
        // so the string must have at least five characters or setSpan throws.
        if(Utils.isKoJaLanguage()) {
            SpannableStringBuilder builder = new SpannableStringBuilder(date);
            builder.setSpan(new RelativeSizeSpan(0.7f), 4, 5, 0);
            builder.setSpan(new RelativeSizeSpan(0.7f), date.length() - 1, date.length(), 0);
            ymDate.setText(builder);
        } else {
            ymDate.setText(date);
        }
    }

    /**
     * Labels the seven header columns from the FIRST_DAY_OF_WEEK preference (default
     * Calendar.SUNDAY). Saturday-first puts Sat and Sun in columns 0 and 1, Monday-first in
     * columns 5 and 6, and any other value means Sunday-first. Saturday is always blue, Sunday red
     * and the rest black.
     */
    public void setStartWeek() {
        TextView[] weeks = new TextView[7];
        weeks[0] = findViewById(R.id.calendar_week_0);
        weeks[1] = findViewById(R.id.calendar_week_1);
        weeks[2] = findViewById(R.id.calendar_week_2);
        weeks[3] = findViewById(R.id.calendar_week_3);
        weeks[4] = findViewById(R.id.calendar_week_4);
        weeks[5] = findViewById(R.id.calendar_week_5);
        weeks[6] = findViewById(R.id.calendar_week_6);
        int blue = ContextCompat.getColor(this, R.color.blue_c);
        int red = ContextCompat.getColor(this, R.color.red_c);
        String[][] lang = new String[7][3];

        //1:일요일 2:월요일 3:화요일 4:수요일 5:목요일 6:금요일 7:토요일
        int currentDay = Utils.pref.getInt("FIRST_DAY_OF_WEEK", Calendar.SUNDAY);
        switch (currentDay) {
            case Calendar.SATURDAY: // 토
                lang = new String[][]{{"토", "土", "Sat"}, {"일", "日", "Sun"}, {"월", "月", "Mon"}, {"화", "火", "Tue"}, {"수", "水", "Wed"}, {"목", "木", "Thu"}, {"금", "金", "Fri"}};
                weeks[0].setTextColor(blue);
                weeks[1].setTextColor(red);
                for (int i = 2; i < 7; i++) {
                    weeks[i].setTextColor(ContextCompat.getColor(this, R.color.black_01));
                }
                break;
            case Calendar.MONDAY: // 월
                lang = new String[][]{{"월", "月", "Mon"}, {"화", "火", "Tue"}, {"수", "水", "Wed"}, {"목", "木", "Thu"}, {"금", "金", "Fri"}, {"토", "土", "Sat"}, {"일", "日", "Sun"}};
                weeks[5].setTextColor(blue);
                weeks[6].setTextColor(red);
                for (int i = 0; i < 5; i++) {
                    weeks[i].setTextColor(ContextCompat.getColor(this, R.color.black_01));
                }
                break;
            default: // 일 (기본)
                lang = new String[][]{{"일", "日", "Sun"}, {"월", "月", "Mon"}, {"화", "火", "Tue"}, {"수", "水", "Wed"}, {"목", "木", "Thu"}, {"금", "金", "Fri"}, {"토", "土", "Sat"}};
                weeks[6].setTextColor(blue);
                weeks[0].setTextColor(red);
                for (int i = 1; i < 6; i++) {
                    weeks[i].setTextColor(ContextCompat.getColor(this, R.color.black_01));
                }
                break;
        }

        // Each row of lang holds Korean, Japanese and English labels, so the language picks column
        // 0, 1 or 2.
        switch (Utils.language) {
            case "ja":
                for (int i = 0; i < 7; i++) {
                    weeks[i].setText(lang[i][1]);
                }
                break;
            case "ko":
                for (int i = 0; i < 7; i++) {
                    weeks[i].setText(lang[i][0]);
                }
                break;
            default:
                for (int i = 0; i < 7; i++) {
                    weeks[i].setText(lang[i][2]);
                }
                break;
        }
    }

    /**
     * The first fill is always unfiltered and comes straight from the database for the listed day;
     * the empty view's retry action opens the add-habit screen.
     */
    public void initCalendarList() {
        String catchDate = getDateStr();
        sdays = getDateHolidays(catchDate);

        calendarRecycler.setHasFixedSize(true);
        calendarRecycler.setLayoutManager(new LinearLayoutManager(this));
        calendarHabitArray = Utils.db.getAllHabitListForDate(catchDate);
        calendarListAdapter = new CalendarListAdapter(this, calendarHabitArray, sdays, catchDate);
        calendarRecycler.setAdapter(calendarListAdapter);
        calendarEmpty.setRetryListener(this::startAddHabit);
        emptyCalendarList();
    }

    /**
     * For a day after today (Utils.isDayAfter) the count is replaced by habit_066 in the accent
     * color; other days show completed over total for that date.
     */
    private void setCalendarListTitleBar() {
        titleBar_date.setText(getCalendarListDate(sYear, sMonth, sDay));
        titleBar_diffDay.setText(getCalendarListDiffInDays(sYear, sMonth, sDay));
        if (Utils.isDayAfter) {
            titleBar_completed.setText(getString(R.string.habit_066));
            titleBar_completed.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        } else {
            titleBar_completed.setText(getCalendarListCompleted(sYear, sMonth, sDay));
            titleBar_completed.setTextColor(ContextCompat.getColor(this, R.color.date_grey));
        }
    }

    private void emptyCalendarList() {
        // The empty view shows only when there are neither habits nor holiday names, so a holiday
        // alone keeps the list visible.
        boolean isEmpty = calendarHabitArray.isEmpty() && sdays.isEmpty();
        calendarEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        calendarRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * The drawer always closes. The page switch waits 300 ms, letting the drawer close first, and
     * is skipped when ranking is already shown.
     */
    public void openRankingView() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (Utils.currentView != Utils.RANKING) {
            new Handler().postDelayed(() -> {
                pageAnimation(rankingView);
                initRanking();
                updateRankingList();
            }, 300);
        }
    }

    private void initRankingView() {
        initRankingTab();
        setupRankingList();
    }

    private void initRankingTab() {
        TabLayout tabLayout = findViewById(R.id.ranking_tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.habit_027)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.habit_026)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.habit_028)));
        // The saved tab, default 1 (the second tab), is selected before the listener is added, so
        // the initial selection neither re-sorts the adapter nor writes the preference again.
        tabLayout.getTabAt(Utils.pref.getInt("rankingSortBy", 1)).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                rankingListAdapter.swapData(position);
                Utils.savePrefs("rankingSortBy", position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private void setupRankingList() {
        setRankingHabitArray();
        rankingRecycler.setHasFixedSize(true);
        rankingRecycler.setLayoutManager(new LinearLayoutManager(this));
        rankingListAdapter = new RankingListAdapter(this, rankingHabitArray);
        rankingRecycler.setAdapter(rankingListAdapter);
        rankingEmpty.setRetryListener(this::startAddHabit);
        emptyRankingList();
    }

    /**
     * One habit per repeat key, as returned by getFirstRepeatHabitRanking; keys with no result are
     * skipped.
     */
    private void setRankingHabitArray() {
        rankingHabitArray = new ArrayList<>();
        ArrayList<String> allRepeatList = Utils.db.getAllRepeatList();
        for (String repeat : allRepeatList) {
            Habit firstRepeatHabit = Utils.db.getFirstRepeatHabitRanking(repeat);
            if (firstRepeatHabit != null) {
                rankingHabitArray.add(firstRepeatHabit);
            }
        }
    }

    /**
     * Does nothing unless isUpdateRanking is set; the array is rebuilt and handed to the existing
     * adapter.
     */
    private void updateRankingList() {
        if (isUpdateRanking) {
            isUpdateRanking = false;
            setRankingHabitArray();
            rankingListAdapter.swapData(rankingHabitArray);
            emptyRankingList();
        }
    }

    private void emptyRankingList() {
        boolean isEmpty = rankingHabitArray.isEmpty();
        rankingEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        rankingRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public void openCrownView() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (Utils.currentView != Utils.CROWN) {
            new Handler().postDelayed(() -> {
                pageAnimation(crownView);
                initCrown();
                updateCrownList();
            }, 300);
        }
    }

    private void initCrownView() {
        setupCrownList();
    }

    /**
     * Same shape as the ranking list, but the empty view has no retry action.
     */
    private void setupCrownList() {
        setCrownHabitArray();
        crownRecycler.setHasFixedSize(true);
        crownRecycler.setLayoutManager(new LinearLayoutManager(this));
        crownListAdapter = new CrownListAdapter(this, crownHabitArray);
        crownRecycler.setAdapter(crownListAdapter);
        emptyCrownList();
    }

    /**
     * One crowned habit per repeat key, as returned by getCrownFirstRepeatHabit; keys with no
     * result are skipped.
     */
    private void setCrownHabitArray() {
        crownHabitArray = new ArrayList<>();
        ArrayList<String> allRepeatList = Utils.db.getAllRepeatList();
        for (String repeat : allRepeatList) {
            Habit firstRepeatHabit = Utils.db.getCrownFirstRepeatHabit(repeat);
            if (firstRepeatHabit != null) {
                crownHabitArray.add(firstRepeatHabit);
            }
        }
    }

    private void updateCrownList() {
        if (isUpdateCrown) {
            isUpdateCrown = false;
            setCrownHabitArray();
            crownListAdapter.swapData(crownHabitArray);
            emptyCrownList();
        }
    }

    private void emptyCrownList() {
        boolean isEmpty = crownHabitArray.isEmpty();
        crownEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        crownRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks to restart one crowned habit, with its category icon and tinted color as in the
     * toolbar; restartClickListener later reads the id back from the dialog.
     */
    public void showCrownCustomDialog(Habit habit) {
        String selectedCategory = habit.getCategory();
        String[] splitCategory = selectedCategory.split("―");
        int icon = getResources().getIdentifier(splitCategory[0], "drawable", getPackageName());
        String color = splitCategory[1].replace("#", "#26");
        String message = String.format(getString(R.string.habit_037), habit.getTitle());
        crownDialog = new CrownDialog(this,
                habit.getId(),
                icon,
                R.drawable.ic_paint_bg,
                color,
                message,
                getString(R.string.dialog_01),
                getString(R.string.dialog_03),
                cancelClickListener,
                restartClickListener);
        crownDialog.show();
    }

    /**
     * The dialog opened last. The listeners below all act on this field, so opening a new dialog
     * changes what they dismiss and read.
     */
    private CrownDialog crownDialog;
    public View.OnClickListener cancelClickListener = view -> crownDialog.dismiss();

    /**
     * Clears the crown on every entry sharing the habit's repeat key, saves today's repeat for it,
     * then syncUpdateViews flags all pages and runs the save and backup.
     */
    public View.OnClickListener restartClickListener = view -> {
        long id = crownDialog.getId();
        Habit habit = Utils.db.getHabit(id);
        crownDialog.dismiss();
        ArrayList<Habit> repeatHabitArray = Utils.db.getRepeatHabitList(habit.getRepeat());
        for (int i = repeatHabitArray.size() - 1; i >= 0; i--) {
            Habit currentHabit = repeatHabitArray.get(i);
            currentHabit.setCrown(0);
            Utils.db.updateHabit(currentHabit);
        }
        RepeatUtils repeatUtils = new RepeatUtils(this);
        repeatUtils.todaySaveRepeat(habit);
        syncUpdateViews();
    };

    public View.OnClickListener restartAllClickListener = view -> {
        crownDialog.dismiss();
        // crownHabitArray is not rebuilt until syncUpdateViews runs after the loop, so every habit
        // crowned when the dialog opened is restarted.
        for(Habit habit : crownHabitArray) {
            ArrayList<Habit> repeatHabitArray = Utils.db.getRepeatHabitList(habit.getRepeat());
            for (int i = repeatHabitArray.size() - 1; i >= 0; i--) {
                Habit currentHabit = repeatHabitArray.get(i);
                currentHabit.setCrown(0);
                Utils.db.updateHabit(currentHabit);
            }
            RepeatUtils repeatUtils = new RepeatUtils(this);
            repeatUtils.todaySaveRepeat(habit);
        }
        syncUpdateViews();
    };

    /**
     * This creates today's entry for the habit. It updates the ranking adapter in place, flags the
     * ring and the calendar, and reloads the calendar at once when it is the page shown.
     */
    public View.OnClickListener createTodayClickListener = view -> {
        long id = crownDialog.getId();
        Habit habit = Utils.db.getHabit(id);
        crownDialog.dismiss();

        RepeatUtils repeatUtils = new RepeatUtils(this);
        repeatUtils.todayCreateRepeat(habit);
        Utils.showToast(this, getString(R.string.habit_076));
        rankingListAdapter.updateTodayHabit(habit);
        isUpdateStatus = true;
        isUpdateCalendar = true;
        if (Utils.currentView == Utils.CALENDAR) {
            updateCalendarView();
        }
    };

    private boolean isToday(int year, int month, int day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = year + "-" + Utils.doubleString(month + 1) + "-" + Utils.doubleString(day);
        Calendar today = Calendar.getInstance();
        Date selectedDate = null;
        Date currentDate = null;
        try {
            selectedDate = sdf.parse(date);
            currentDate = sdf.parse(sdf.format(today.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = currentDate.getTime() - selectedDate.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        return diffDays == 0;
    }

    /**
     * True when today's list already holds an entry with the same repeat key; a null or empty key
     * gives false without a query.
     */
    private boolean isTodayHabit(String repeat) {
        boolean hasRepeat = false;
        if (!TextUtils.isEmpty(repeat)) {
            Calendar today = Calendar.getInstance();
            String date = today.get(Calendar.YEAR) + "-" + Utils.doubleString(today.get(Calendar.MONTH) + 1) + "-" + Utils.doubleString(today.get(Calendar.DAY_OF_MONTH));
            ArrayList<Habit> allHabitListForDate = Utils.db.getAllHabitListForDate(date);
            for (Habit allHabit : allHabitListForDate) {
                if (repeat.equals(allHabit.getRepeat())) {
                    hasRepeat = true;
                    break;
                }
            }
        }
        return hasRepeat;
    }

    private void syncGDrive() {
        // The sync label first shows habit_074 formatted with the current year; the sync runs at
        // startup only after the intro is done and GET_ACCOUNTS is granted.
        sync_date.setText(String.format(getString(R.string.habit_074), "" + Calendar.getInstance().get(Calendar.YEAR)));
        if (Utils.pref.getBoolean("isIntro", false)
                && PermissionUtils.hasPermission(this, "android.permission.GET_ACCOUNTS")) {
            startSyncGDrive();
        }
    }

    /**
     * True from the end of the picker's opening slide to the end of its closing slide; the front
     * view's touch handler checks it.
     */
    boolean menuOpen = false;
    public void openSettings() {
        // Opened with request code Utils.RESULT_SETTINGS, whose result is handled in
        // onActivityResult.
        Intent intent = new Intent(this, SettingsActivity.class);
        Utils.animActivityForResult(this, intent, Utils.RESULT_SETTINGS);
    }

    public void restoreUpdateViews() {
        // Utils.db is replaced with a new helper before anything else reads it, so repeats, the
        // flagged reloads and saveTime all use the reopened database.
        Utils.db = HabitDBHelper.reInstance(this);
        autoSaveRepeat();
        updateViews();
        saveTime();
    }

    /**
     * Runs only when flagged. A filter pointing at a habit that no longer exists is cleared first,
     * as the comment says, so updateCalendarList never looks up a missing habit; then the month
     * grid and the day list reload.
     */
    public void updateCalendarView() {
        if (isUpdateCalendar) {
            isUpdateCalendar = false;
            // A filter whose habit no longer exists (deleted, or gone after a restore) is cleared.
            if (Utils.currentHabitId != -1 && Utils.db.getHabit(Utils.currentHabitId) == null) {
                Utils.currentHabitId = -1;
                ((ImageView) findViewById(R.id.toolbar_menu)).setImageResource(R.drawable.ic_action_menu);
                findViewById(R.id.toolbar_category).setVisibility(View.GONE);
                findViewById(R.id.toolbar_category_bg).setVisibility(View.GONE);
            }
            mf.updateMonthView();
            updateCalendarList();
        }
    }

    public void updateCalendarList() {
        // setSday pulls the listed date back to the selected cell, undoing any month swipe, so the
        // list always shows the selected cell's day.
        setSday();
        String catchDate = getDateStr();
        sdays = getDateHolidays(catchDate);

        // Future days are listed from a RepeatUtils preview rather than stored entries, but only
        // without a filter; with a filter the list comes from the database for that repeat key,
        // future day or not.
        Utils.isDayAfter = Utils.isDayAfter(sDayView.get(Calendar.YEAR), sDayView.get(Calendar.MONTH), sDayView.get(Calendar.DAY_OF_MONTH));

        if(Utils.currentHabitId == -1) {
            if(Utils.isDayAfter) {
                // After
                RepeatUtils repeatUtils = new RepeatUtils(this);
                calendarHabitArray = repeatUtils.previewRepeat(sYear, sMonth, sDay);
            } else {
                // Current
                calendarHabitArray = Utils.db.getAllHabitListForDate(catchDate);
            }
        } else {
            Habit selectedHabit = Utils.db.getHabit(Utils.currentHabitId);
            String repeat = selectedHabit.getRepeat();
            calendarHabitArray = Utils.db.getAllHabitListForDate(catchDate, repeat);
        }
        // The adapter keeps its instance and gets the new habits, holidays and date, then plays
        // the layout animation and refreshes the empty view and title bar.
        calendarListAdapter.swapData(calendarHabitArray, sdays, catchDate);
        Utils.playLayoutAnimation(this, calendarRecycler);
        emptyCalendarList();
        setCalendarListTitleBar();
    }

    /**
     * Unlike updateCalendarList, it installs a new unfiltered adapter and reuses the current sdays
     * without recomputing holidays.
     */
    public void changeCalendarList() {
        String catchDate = getDateStr();
        calendarHabitArray = Utils.db.getAllHabitListForDate(catchDate);
        calendarListAdapter = new CalendarListAdapter(this, calendarHabitArray, sdays, catchDate);
        calendarRecycler.setAdapter(calendarListAdapter);
        Utils.playLayoutAnimation(this, calendarRecycler);
        emptyCalendarList();
        setCalendarListTitleBar();
    }

    public void updateFlippingStatus() {
        // Only the completed counter updates immediately. The rest is deferred through flags to
        // the drawer, page switches or onPause. The list shows the selected cell's day, while
        // sYear/sMonth follow the month swiped to.
        titleBar_completed.setText(getCalendarListCompleted(sDayView.get(Calendar.YEAR), sDayView.get(Calendar.MONTH), sDayView.get(Calendar.DAY_OF_MONTH)));

        isUpdateRanking = true;
        isUpdateCrown = true;
        isUpdateStatus = true;
        isUpdateFlipping = true;

        // The change time is saved and the widget refreshed at once, while the backup waits for
        // isUpdateFlipping to be flushed.
        saveTime();
        Utils.updateHabitWidget();
    }

    /**
     * The title bar uses the selected cell's day while the toolbar uses sYear/sMonth (month + 1
     * for display), so both keep what they showed before.
     */
    private void updateDateFormat() {
        titleBar_date.setText(getCalendarListDate(sDayView.get(Calendar.YEAR), sDayView.get(Calendar.MONTH), sDayView.get(Calendar.DAY_OF_MONTH)));
        ymDate.setText(DateUtils.format(String.valueOf(sYear), String.valueOf(sMonth+1)));
        setSyncDate();
    }

    private void updateTimeFormat() {
        // The adapter may not exist yet, so the call is skipped then.
        if (calendarListAdapter != null) {
            calendarListAdapter.updateTimeFormat();
        }
    }

    private String getCalendarListDate(int year, int month, int day) {
        return DateUtils.format(year, month, day, ".", true, false);
    }

    private String getCalendarListCompleted(int year, int month, int day) {
        String date = year + "-" + Utils.doubleString(month + 1) + "-" + Utils.doubleString(day);
        return String.format(Locale.US, getString(R.string.todo_070), Utils.db.getDateHabitCompletedCount(date), Utils.db.getDateHabitCount(date));
    }

    /**
     * Both dates are parsed at local midnight, so the difference counts whole days: yesterday
     * gives 1 (time_10), today 0 (time_11), tomorrow -1 (time_12), three days ago time_08 with 3,
     * three days ahead time_09 with 3.
     */
    private String getCalendarListDiffInDays(int year, int month, int day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = year + "-" + Utils.doubleString(month + 1) + "-" + Utils.doubleString(day);
        Calendar today = Calendar.getInstance();
        Date selectedDate = null;
        Date currentDate = null;
        try {
            selectedDate = sdf.parse(date);
            currentDate = sdf.parse(sdf.format(today.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = currentDate.getTime() - selectedDate.getTime();
        // Rounded: a day of a daylight-saving change lasts 23 or 25 hours.
        int diffInDays = (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
        return diffInDays > 1 ? String.format(Locale.US, getString(R.string.time_08), diffInDays) :
                diffInDays == 1 ? getString(R.string.time_10) :
                        diffInDays == 0 ? getString(R.string.time_11) :
                                diffInDays == -1 ? getString(R.string.time_12) :
                                        diffInDays < -1 ? String.format(Locale.US, getString(R.string.time_09), (-diffInDays)) :
                                                "";
    }

    /**
     * Plain accessors for the listed date; the month is 0-based.
     */
    public int getSYear() {
        return sYear;
    }

    public int getSMonth() {
        return sMonth;
    }

    public int getSDay() {
        return sDay;
    }

    public void CalendarItemClick(View view) {
        // The old cell is deselected before sDayView moves to the tapped cell, so only one cell
        // shows as selected.
        if (sDayView != null) sDayView.SetSelected(false);
        sDayView = (CalendarDayView) view;
        sDayView.SetSelected(true);
        updateCalendarList();
    }

    public void CalendarListItemClick(Habit habit, int position) {
        // The position is kept for updateCrown, which patches this row after crowning from the
        // sheet.
        itemPosition = position;
        openBottomSheet(habit);
    }

    public void CalendarListItemLongClick(Habit habit) {
        // Offered only for habits not crowned whose repeat key has no entry today; the dialog's
        // confirm creates today's entry.
        if(habit.getCrown() != 1 && !isTodayHabit(habit.getRepeat())) {
            String selectedCategory = habit.getCategory();
            String[] splitCategory = selectedCategory.split("―");
            int icon = getResources().getIdentifier(splitCategory[0], "drawable", getPackageName());
            String color = splitCategory[1].replace("#", "#26");
            String message = String.format(getString(R.string.habit_073), habit.getTitle());
            crownDialog = new CrownDialog(this,
                    habit.getId(),
                    icon,
                    R.drawable.ic_paint_bg,
                    color,
                    message,
                    getString(R.string.dialog_01),
                    getString(R.string.dialog_03),
                    cancelClickListener,
                    createTodayClickListener);
            crownDialog.show();
        }
    }

    public void openBottomSheet(Habit habit) {
        bottomSheetViewHabit = new BottomSheetViewHabit(this, habit);
        bottomSheetViewHabit.setOnDismissListener(dialog -> {
        });
        bottomSheetViewHabit.show();
    }

    /**
     * Flags and reloads the shown page, then saves the change time and starts the backup.
     */
    public void syncUpdateViews() {
        updateViews();
        saveTime_launchBackupData();
    }

    /**
     * Sets four flags (not isUpdateFlipping) and reloads only the page shown; the other pages stay
     * flagged until shown. runOnUiThread lets callers on other threads use it.
     */
    public void updateViews() {
        updateVariable();
        runOnUiThread(() -> {
            if (Utils.currentView == Utils.CALENDAR) {
                updateCalendarView();
            } else if (Utils.currentView == Utils.RANKING) {
                updateRankingList();
            } else if (Utils.currentView == Utils.CROWN) {
                updateCrownList();
            }
        });
    }

    public void startAddHabit() {
        // Mode 0 opens the add screen empty; mode 1 in startEditHabit opens it on habit_id. Both
        // report back through resultLauncher.
        Intent intent = new Intent(this, HabitAddActivity.class);
        intent.putExtra("mode", 0);
        Utils.animActivityForResult(this, intent, resultLauncher);
    }

    /**
     * Registered as a field initializer, which meets the rule that registerForActivityResult runs
     * before the activity starts. On RESULT_OK, views reload and the backup runs; an open habit
     * sheet refreshes when "edit" is 0 and closes otherwise, so the result must carry an Intent
     * whenever the sheet is open.
     */
    ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            syncUpdateViews();
                            if (bottomSheetViewHabit != null && bottomSheetViewHabit.isShowing()) {
                                if(result.getData().getIntExtra("edit", 0) == 0) {
                                    bottomSheetViewHabit.updateHabitData();
                                } else {
                                    bottomSheetViewHabit.dismiss();
                                }
                            }
                        }
                    });

    public void startEditHabit(int id) {
        Intent intent = new Intent(this, HabitAddActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("habit_id", id);
        Utils.animActivityForResult(this, intent, resultLauncher);
    }

    /**
     * Applies the crown value to every entry with the habit's repeat key. Crowning (1) cancels
     * each entry's alarm; uncrowning (0) saves today's repeat again.
     */
    public void updateCrownCalendarList(Habit habit, int crown) {
        ArrayList<Habit> repeatHabitArray = Utils.db.getRepeatHabitList(habit.getRepeat());
        for (int i = repeatHabitArray.size() - 1; i >= 0; i--) {
            Habit currentHabit = repeatHabitArray.get(i);
            if (crown == 1) {
                deleteReminder(currentHabit);
            }
            currentHabit.setCrown(crown);
            Utils.db.updateHabit(currentHabit);
        }
        if(crown == 0) {
            RepeatUtils repeatUtils = new RepeatUtils(this);
            repeatUtils.todaySaveRepeat(habit);
        }
        updateCrown(habit);
        saveTime_launchBackupData();
    }

    /**
     * Ranking and crown are flagged and reloaded at once if shown. On the calendar page only the
     * tapped row is patched; elsewhere the calendar is flagged to reload later.
     */
    private void updateCrown(Habit habit) {
        isUpdateRanking = true;
        isUpdateCrown = true;
        Habit updatedHabit = Utils.db.getHabit(habit.getId());
        // itemPosition is a day-list row only when the sheet was opened from the calendar page;
        // from the ranking page the day list is reloaded when it is shown again.
        if (Utils.currentView == Utils.CALENDAR) {
            calendarListAdapter.updateCrown(updatedHabit, itemPosition);
        } else {
            isUpdateCalendar = true;
        }
        if (Utils.currentView == Utils.RANKING) {
            updateRankingList();
        } else if(Utils.currentView == Utils.CROWN) {
            updateCrownList();
        }
    }

    private void deleteReminder(Habit habit) {
        // Cancels the alarm for the habit's id via the application context.
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.cancelAlarm(getApplicationContext(), habit.getId());
    }

    private String getDateStr() {
        // The month becomes 1-based, and month and day go through Utils.doubleString, matching the
        // yyyy-MM-dd pattern parsed elsewhere in this class.
        return sYear + "-" + Utils.doubleString(sMonth + 1) + "-" + Utils.doubleString(sDay);
    }

    /**
     * Sets all flags except isUpdateFlipping, which only flips set.
     */
    private void updateVariable() {
        isUpdateCalendar = true;
        isUpdateRanking = true;
        isUpdateCrown = true;
        isUpdateStatus = true;
    }

    private void downTopAnimation() {
        frontView.setVisibility(View.VISIBLE);
        // The grid and drag view slide down by dimen_166 over 400 ms; fillAfter keeps them there
        // while the picker is open.
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, getResources().getDimension(R.dimen.dimen_166));
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        anim.setInterpolator(interpolator);
        anim.setDuration(400);
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation ap = new AlphaAnimation(0f, 1f);
                ap.setDuration(300);
                menuView.setVisibility(View.VISIBLE);
                menuView.setAnimation(ap);
                // The picker is built once and re-initialised on each opening with the listed year
                // and a 1-based month.
                if (monthPickerClass == null) monthPickerClass = new MonthPickerClass();
                monthPickerClass.init(CalendarActivity.this, sYear, sMonth + 1);
                menuOpen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.calendar_layout).startAnimation(anim);
        findViewById(R.id.dragView).startAnimation(anim);
    }

    private void upTopAnimation() {
        Animation aa = new AlphaAnimation(1f, 0f);
        aa.setDuration(200);
        // The menu is hidden at once while a 200 ms fade-out plays on it, and the grid slides back
        // up.
        menuView.setVisibility(View.GONE);
        menuView.setAnimation(aa);

        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, getResources().getDimension(R.dimen.dimen_166), Animation.ABSOLUTE, 0);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        anim.setInterpolator(interpolator);
        anim.setDuration(400);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once back in place, the slide no longer needs to hold its end state.
                anim.setFillAfter(false);
                if (monthPickerClass != null) {
                    int selectedYear = monthPickerClass.selectedYear;
                    // The picker's 1-based month is turned back to 0-based. The pager moves only
                    // when the year or month changed and the year is within range.
                    int selectedMonth = monthPickerClass.selectedMonth - 1;
                    if (selectedYear != sYear || selectedMonth != sMonth) {
                        // Years outside 1900–2100 get a toast, and the picker closes as for others.
                        if(selectedYear < 1900 || selectedYear > 2100) {
                            Utils.showToast(CalendarActivity.this, getString(R.string.habit_057));
                        } else {
                            mf.setCurrentPagerItem(selectedYear, selectedMonth);
                        }
                    }
                }
                // Clearing menuOpen and hiding frontView after the slide ends means touches during
                // the animation cannot start another close.
                menuOpen = false;
                frontView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.calendar_layout).startAnimation(anim);
        findViewById(R.id.dragView).startAnimation(anim);
    }

    private void pageAnimation(View currentView) {
        Animation openAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation closeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        // The new page fades in while the previous one fades out; callers run this before
        // ViewVisibility updates previousView.
        currentView.startAnimation(openAnimation);
        previousView.startAnimation(closeAnimation);
    }

    /**
     * Exactly one of the three pages stays visible, and previousView becomes it.
     */
    private void ViewVisibility(View currentView) {
        View[] views = new View[]{calendarView, rankingView, crownView};
        for (View view : views) {
            if (currentView == view) {
                view.setVisibility(View.VISIBLE);
                previousView = currentView;
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void showUpdate() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int code = pi.versionCode;
            // Stores the installed version code only when it is higher than the saved one; a
            // failed package lookup shows a toast instead.
            if (Utils.pref.getInt("version", 0) < code) {
                Utils.savePrefs("version", code);
            }
        } catch (PackageManager.NameNotFoundException nNFE){
            Utils.showToast(this, getString(R.string.file_22));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker and consent screens opened by the sync tasks answer this screen, which runs
        // them. The picked account is stored and the sync starts; a granted consent replays its
        // operation (22 sync, 23 backup, 24 restore).
        if (resultCode == RESULT_OK) {
            // A missing Intent or account name leaves the picker result ignored.
            String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (requestCode == REQUEST_ACCOUNT_PICKER && accountName != null) {
                Utils.savePrefs("ACCOUNT_NAME", accountName);
                goSyncGDrive(1);
            } else if (requestCode >= REQUEST_AUTHORIZATION_SYNC && requestCode <= REQUEST_AUTHORIZATION_RESTORE) {
                // 22 maps to operation 1 and 23 to 2, while 24 maps to 4 rather than 3.
                goSyncGDrive(requestCode == REQUEST_AUTHORIZATION_RESTORE ? 4 : requestCode - 21);
            }
        }
        // Settings changes are applied in order: holidays and week start are reloaded before
        // resetCalendar builds a new month fragment that reads them.
        if (requestCode == Utils.RESULT_SETTINGS && resultCode == RESULT_OK && data != null) {
            int result = data.getIntExtra("restoreUpdate", -1);
            boolean isUpdateDateFormat = data.getBooleanExtra("isUpdateDateFormat", false);
            boolean isUpdateTimeFormat = data.getBooleanExtra("isUpdateTimeFormat", false);
            boolean isUpdateCountry = data.getBooleanExtra("isUpdateCountry", false);
            boolean isUpdateFirstWeek = data.getBooleanExtra("isUpdateFirstWeek", false);
            boolean isUpdateTodoSound = data.getBooleanExtra("isUpdateTodoSound", false);
            if (isUpdateCountry) initHolidays();
            if (isUpdateFirstWeek) setStartWeek();
            if (isUpdateDateFormat) {
                updateDateFormat();
                HabitAppWidgetProvider.sendDateTimeBroadcast(this);
            }
            if (isUpdateTimeFormat) {
                updateTimeFormat();
                HabitAppWidgetProvider.sendDateTimeBroadcast(this);
            }
            if (isUpdateCountry || isUpdateFirstWeek) {
                resetCalendar();
            }
            // Result 1 reopens the database and refreshes the views; result 2 does the same and
            // then saves the change time and starts the backup.
            if (result == 1) {
                restoreUpdateViews();
            } else if(result == 2) {
                restoreUpdateViews();
                saveTime_launchBackupData();
            }
            if (isUpdateTodoSound) {
                Utils.initHabitSound();
                Utils.initMediaPlayer(this);
            }
        }
    }

    /**
     * Runs only while Utils.isSave is set and clears it first, so the export, pruning and JSON
     * backup happen at most once per setting of the flag.
     */
    public void saveDatabase() {
        if (Utils.isSave) {
            Utils.isSave = false;
            exportDatabase();
            deleteOldestFile();
            exportBackup();
        }
    }

    public void exportBackup() {
        // The JSON backup is written only when the SYNC_EXPORT preference is on.
        if (!Utils.pref.getBoolean("SYNC_EXPORT", false)) return;
        ExportData exportData = new ExportData(this);
        exportData.createJsonFile();
    }

    /**
     * True only when both package lookups succeed; if either package is missing, the exception
     * leaves the result false.
     */
    private boolean available() {
        boolean installed = false;
        try {
            getPackageManager().getPackageInfo("com.enex7.vivibook", 0);
            getPackageManager().getPackageInfo("com.enex5.decodiary", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException nN) { }
        return installed;
    }

    /**
     * A flip made elsewhere (Utils.isUpdateHabitFlip) triggers a full reload and backup once when
     * the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utils.isUpdateHabitFlip) {
            Utils.isUpdateHabitFlip = false;
            syncUpdateViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The widget is refreshed on every pause, and a pending flip's backup runs here if the
        // drawer has not flushed it.
        Utils.updateHabitWidgetBroadcast(this);
        if (isUpdateFlipping) {
            isUpdateFlipping = false;
            saveTime_launchBackupData();
        }
    }

    private void onBackAction() {
        // Finishing goes through the double-press check only when available() is true; otherwise
        // an AdDialog is shown.
        if(available()) {
            nFinish();
        } else {
            new AdDialog(this).show();
        }
    }

    /**
     * Time of the last first press; starting at 0 makes the first press always show the toast.
     */
    private long pressTime;
    public void nFinish() {
        // Only a second press within 2000 ms of the toast finishes; a later press counts as a new
        // first press.
        boolean isSecondPress = System.currentTimeMillis() - pressTime < 2000;
        if (isSecondPress) {
            finishActivity();
        } else {
            Utils.showToast(this, getString(R.string.diary_30));
            pressTime = System.currentTimeMillis();
        }
    }

    public void finishActivity() {
        // Saves and backs up before cleaning the database directory, then finishes.
        saveDatabase();
        removeCacheDir();
        finish();
    }

    public void removeCacheDir() {
        try {
            File deleteDirectory = new File(PathUtils.DIRECTORY_DATABASE);
            // Any failure while cleaning is ignored, so finishing still goes ahead.
            PathUtils.cleanDirectory(deleteDirectory);
        } catch (Exception e) {
        }
    }

    private void backPressedCallback() {
        // The callback is always enabled, so every back press goes to backAction instead of the
        // default finish.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        if (isOpenDrawer()) {
            mDrawerLayout.closeDrawer();
        } else {
            onBackAction();
        }
    }

    /**
     * Runs only while Utils.isResetCalendar is set. It shows the current month in the title and a
     * loading label, installs the fragment, then hides the label and clears the flag so later
     * calls go straight to resetCalendar.
     */
    private class CalendarAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        TextView loading;

        @Override
        protected void onPreExecute() {
            Calendar calendar = Calendar.getInstance();
            String date = DateUtils.format(String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(calendar.get(Calendar.MONTH)+1));
            setDateSpan(date);
            loading = findViewById(R.id.loading);
            loading.setVisibility(View.VISIBLE);
            // On the main thread, so mf is set before any tap can read it.
            resetCalendar();
        }

        @Override
        protected Boolean doInBackground(Void aVoid) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success clears the flag; the label is hidden and a fade-out animation is played on
            // it.
            if (success) Utils.isResetCalendar = false;
            loading.setVisibility(View.GONE);
            loading.startAnimation(AnimationUtils.loadAnimation(CalendarActivity.this, R.anim.fade_out));
        }
    }

}
