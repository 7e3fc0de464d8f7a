/*
 * Presents the app's settings screen and turns each row tap into a stored preference: toggle rows
 * flip a switch whose change listener writes the matching key through Utils.savePrefs, while
 * picker rows open a dialog and save its result when it is dismissed. On creation the stored
 * values are loaded into switches and summaries and snapshotted into the old* fields. On close,
 * nFinish compares those snapshots with the current preferences and either puts update flags on
 * the result intent or recreates the calendar screen. Choosing holiday countries starts a chain
 * from the holiday dialog through account choice and a Play services check to a background task.
 * That task reads each selected country's public holiday calendar through the Google Calendar API
 * and stores the events in preferences. Results from pickers, consent screens and permission
 * prompts return through onActivityResult and onRequestPermissionsResult, which resume the flow
 * that asked for them.
 */
package com.garvevik.nav;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.dialog.CustomDialog;
import com.garvevik.dialog.RadioDialog;
import com.garvevik.export.SettingsExportDialog;
import com.garvevik.export.SettingsImportData;
import com.garvevik.habitx.R;
import com.garvevik.lib.SwitchButton;
import com.garvevik.sync.NetworkUtils;
import com.garvevik.sync.RestoreDbDialog;
import com.garvevik.sync.RestoreSyncGDrive;
import com.garvevik.sync.SyncActivity;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.PermissionUtils;
import com.garvevik.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mAccountName, mService, REQUEST_ACCOUNT_PICKER, REQUEST_SYNC_GDRIVE, launchGooglePicker and
 * ShowSnackBarPlayService from its supertypes. Each setting is written to Utils.pref at the moment
 * it changes, so closing the screen only compares values and saves nothing.
 */
public class SettingsActivity extends SyncActivity {

    /**
     * Rebuilt on every showRadioDialog call; its dismiss listener reads the confirmed choice back
     * from this field.
     */
    private RadioDialog mRadioDialog;
    private CustomDialog mCustomDialog;
    /**
     * Kept as a field so the dismiss listener can read the checked countries from the same dialog
     * instance that was shown.
     */
    private SettingsHolidayDialog holidayDialog;
    /**
     * isRefresh is set by changeTheme after a theme switch recreated the screen, and it makes
     * nFinish recreate the calendar screen. callActivity skips the lock check in the next onResume
     * after leaving for the store page or email. isOnlyUnChecked swallows the theme listener for
     * exactly one programmatic uncheck.
     */
    private boolean isRefresh, callActivity, isOnlyUnChecked;
    /**
     * Account shown at startup. It is set only when GET_ACCOUNTS is granted, an account is stored
     * and SYNC_GDRIVE is on; nFinish compares it with mAccountName to detect an account switch.
     */
    private String oldAccountName = null;
    /**
     * Startup snapshots that nFinish compares with the final preferences. Their initial values
     * match the defaults passed to the preference reads, e.g. DATE_FORMAT 4 and FIRST_DAY_OF_WEEK
     * 1, which is Calendar.SUNDAY.
     */
    private int oldDateFormat = 4, oldFirstWeek = 1, oldTodoSoundNo;
    private boolean oldTimeFormat, oldTodoSound = true;
    /**
     * Snapshot of the CountryList string; its default matches the default used at every read of
     * that key.
     */
    private String oldCountry = "Holiday";
    /**
     * Its scroll offset is saved just before a theme switch so the recreated screen can return to
     * the same place.
     */
    private NestedScrollView scrollView;

    // Accessible variables
    public int restoreUpdate = -1; // -1 None / 1 gDrive / 2 Internal

    /**
     * The order matters. defaultData must run before setupSwitchButton, so the setChecked calls
     * that load stored values happen while no change listener is attached; those calls therefore
     * neither rewrite preferences nor switch night mode. changeTheme sets scrollView, which the
     * theme listeners read later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        changeTheme();
        findViews();
        initToolbar();
        initVersion();
        defaultData();
        setupSwitchButton();
        setDisableItems();
        backPressedCallback();
    }

    /**
     * Restores the scroll position saved by a theme switch just before the activity was recreated.
     * A non-zero value is consumed by resetting the key to 0, so only the first recreation
     * scrolls. isRefresh records that the theme changed, so nFinish later recreates the calendar
     * screen. A stored 0 counts as nothing pending.
     */
    private void changeTheme() {
        scrollView = findViewById(R.id.settings_scrollView);
        int scrollY = Utils.pref.getInt("settings_scrollY", 0);
        if(scrollY != 0) {
            scrollView.scrollTo(0, scrollY);
            Utils.savePrefs("settings_scrollY", 0);
            isRefresh = true;
        }
    }


    /**
     * Rows of the screen, each found by the same id that settingsItemClick and the switch listener
     * dispatch on.
     */
    private SettingsLayout sync_gDrive, sync_useData, sync_export,
            holiday_list, start_week, date_format, time_format,
            todo_sound, todo_ask, theme_system, theme_dark;
    private void findViews() {
        sync_gDrive = findViewById(R.id.sync_gDrive);
        sync_useData = findViewById(R.id.sync_usedata);
        sync_export = findViewById(R.id.sync_export);
        holiday_list = findViewById(R.id.holiday_list);
        start_week = findViewById(R.id.start_week);
        date_format = findViewById(R.id.date_format);
        time_format = findViewById(R.id.time_format);
        todo_sound = findViewById(R.id.todo_sound);
        todo_ask = findViewById(R.id.todo_ask);
        theme_system = findViewById(R.id.theme_system);
        theme_dark = findViewById(R.id.theme_dark);
    }

    /**
     * The close button and the back callback both go through nFinish, so the change flags are
     * computed on either exit.
     */
    private void initToolbar() {
        findViewById(R.id.toolbar_close).setOnClickListener(v -> nFinish());
        findViewById(R.id.toolbar_menu).setOnClickListener(v -> {
            new InfoAppsDialog(SettingsActivity.this).show();
        });
    }

    private void initVersion() {
        TextView version = findViewById(R.id.version);
        version.setText(Utils.getVersionName(SettingsActivity.this));
    }

    /**
     * Fills every row from Utils.pref and records the old* snapshots. The date-format and
     * first-weekday summaries are set only when their key has been stored, so an untouched setting
     * keeps its existing summary.
     */
    private void defaultData() {
        initSwitchData("SYNC_GDRIVE", false, sync_gDrive);
        // Without GET_ACCOUNTS, neither the title nor the summary of the Drive row is touched.
        // oldAccountName then stays null, which turns off the account-switch check in nFinish.
        if (PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
            if (!TextUtils.isEmpty(mAccountName) && Utils.pref.getBoolean("SYNC_GDRIVE", false)) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.settings_045))
                        .append("\n").append(mAccountName);
                // Colours only the appended account name: the span runs from the total length
                // minus the name's length to the end. For example, a 10-character label, a newline
                // and a 16-character name give 27 characters, and the span covers positions 11 to
                // 27.
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - mAccountName.length(), ssb.length(), 0);
                sync_gDrive.setTitle(ssb);
                oldAccountName = mAccountName;
                settingsSyncDate();
            }else{
                sync_gDrive.setSummary(getString(R.string.setting_34));
            }
        }
        initSwitchData("SYNC_USE_DATA", false, sync_useData);
        initSwitchData("SYNC_EXPORT", false, sync_export);
        initSwitchData("TIME_FORMAT", false, time_format);
        initSwitchData("TODO_SOUND", true, todo_sound);
        initSwitchData("TODO_ASK", false, todo_ask);
        initSwitchData("THEME_DARK", false, theme_dark);
        // Follow-system theme is offered only from API 28 (Build.VERSION_CODES.P); below that the
        // row is hidden and its switch is not loaded from preferences.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            initSwitchData("THEME_SYSTEM", true, theme_system);
        }else{
            theme_system.setVisibility(View.GONE);
        }


        // The export summary is rebuilt from the stored tree URI only while export is on; an empty
        // stored URI shows the vivi_113 text.
        if (Utils.pref.getBoolean("SYNC_EXPORT", false)) {
            setSummaryExportPath(Utils.pref.getString("EXPORT_URI", ""));
        }

        // When Utils.isKoJaLanguage() is true, the date-format row is hidden and oldDateFormat
        // keeps 4. nFinish skips the date-format comparison under the same condition.
        if (Utils.isKoJaLanguage()) {
            date_format.setVisibility(View.GONE);
        } else {
            oldDateFormat = Utils.pref.getInt("DATE_FORMAT", 4);
            if (Utils.pref.contains("DATE_FORMAT"))
                date_format.setSummary(getDateFormatSummary(oldDateFormat));
        }

        oldTimeFormat = Utils.pref.getBoolean("TIME_FORMAT", false);
        oldCountry = Utils.pref.getString("CountryList", "Holiday");
        // CountryList is an underscore-joined list whose first token is skipped and whose other
        // tokens are country codes, so the count is the part count minus one. For example,
        // "Holiday_10_35" splits into three parts and shows a count of 2, while the bare default
        // shows only the title.
        String[] array = oldCountry.split("_");
        if (array.length > 1)
            holiday_list.setSummary(getHolidaySummary(array.length - 1));
        else
            holiday_list.setSummary(getString(R.string.setting_59));

        oldFirstWeek = Utils.pref.getInt("FIRST_DAY_OF_WEEK", Calendar.SUNDAY);
        if (Utils.pref.contains("FIRST_DAY_OF_WEEK"))
            start_week.setSummary(getWeekSummary(oldFirstWeek));

        oldTodoSound = Utils.pref.getBoolean("TODO_SOUND", true);
        oldTodoSoundNo = Utils.pref.getInt("TODO_SOUND_NO", 0);
        if(oldTodoSound) {
            if(oldTodoSoundNo != -1) {
                todo_sound.setSummary(getSoundSummary(oldTodoSoundNo));
            }else{
                String mTempAlarmUri = Utils.pref.getString("TODO_SOUND_URI", "");
                if(!TextUtils.isEmpty(mTempAlarmUri)) {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(mTempAlarmUri));
                    String title = ringtone.getTitle(SettingsActivity.this);
                    todo_sound.setSummary(getSoundSummary(title));
                }
            }
        }

        // Tapping the notification header opens an information dialog built from fixed string
        // resources.
        findViewById(R.id.noti_title).setOnClickListener(view -> {
            new CustomDialog(this, getString(R.string.habit_058), getString(R.string.dialog_03)).show();
        });
        // A long press on the internal-restore row opens the database restore dialog instead of
        // the path a normal tap takes. Returning true consumes the long press, so the normal click
        // does not also fire. When the dialog reports a restore, restoreUpdate becomes 2, which
        // nFinish passes back to the caller.
        findViewById(R.id.restore_storage).setOnLongClickListener(view -> {
            RestoreDbDialog dialog = new RestoreDbDialog(this);
            dialog.setOnDismissListener(dialogInterface -> {
                if(dialog.isRestore()) {
                    restoreUpdate = 2;
                    Utils.showToast(this, getString(R.string.backup_51));
                }
            });
            dialog.show();
            return true;
        });
    }

    /**
     * Only sets the switch state. Because listeners are not attached yet, this writes nothing back
     * to preferences. The default b applies when the key has never been stored.
     */
    private void initSwitchData(String key, boolean b, SettingsLayout settingsLayout) {
        boolean savedFlag = Utils.pref.getBoolean(key, b);
        settingsLayout.setChecked(savedFlag);
    }

    // Search switch buttons and set disable touch
    private void setupSwitchButton() {
        // Only these rows carry a SwitchButton that gets a listener. The holiday, first-weekday
        // and date-format rows are handled by settingsItemClick alone.
        ViewGroup[] array = new ViewGroup[] {sync_gDrive, sync_useData, sync_export,
        time_format, todo_sound, todo_ask, theme_system, theme_dark};

        for(int i = 0; i < array.length; i++)
            setSwitchListener(array[i]);
    }

    // Search inside recursive and set disable touch and listener
    private void setSwitchListener(ViewGroup group) {
        // Walks the view tree depth first. The search stops at each SwitchButton it finds, so
        // views nested inside a switch are not searched.
        for(int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof SwitchButton) {
                SwitchButton switchButton = ((SwitchButton) v);
                // With touch turned off on the switch, its state changes through setChecked calls
                // in settingsItemClick and in this listener, and each change lands here to be
                // stored.
                switchButton.setDisableTouch(true);
                switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
                    // The row is identified by the id of the parent of the switch's direct
                    // container. The switch must therefore sit one container below the row whose
                    // id appears in these cases; any other nesting matches no case and saves
                    // nothing.
                    int layoutId = ((ViewGroup)group.getParent()).getId();
                    switch (layoutId) {
                        case R.id.sync_gDrive:
                            Utils.savePrefs("SYNC_GDRIVE", b);
                            break;
                        case R.id.sync_usedata:
                            Utils.savePrefs("SYNC_USE_DATA", b);
                            break;
                        case R.id.sync_export:
                            Utils.savePrefs("SYNC_EXPORT", b);
                            break;
                        case R.id.time_format:
                            Utils.savePrefs("TIME_FORMAT", b);
                            break;
                        case R.id.todo_sound:
                            Utils.savePrefs("TODO_SOUND", b);
                            break;
                        case R.id.todo_ask:
                            Utils.savePrefs("TODO_ASK", b);
                            break;
                        case R.id.theme_system:
                            // Set when the other theme switch was just unchecked by code. This one
                            // call is swallowed, so the mutual exclusion neither saves the key
                            // twice nor resets night mode a second time.
                            if(isOnlyUnChecked) {
                                isOnlyUnChecked = false;
                                return;
                            }
                            Utils.savePrefs("THEME_SYSTEM", b);
                            // Saved before setLocalNightMode, which may recreate the activity;
                            // changeTheme reads it back in the new instance and marks the screen
                            // for refresh.
                            Utils.savePrefs("settings_scrollY", scrollView.getScrollY());
                            if(b){
                                // The two theme switches cannot both stay on. Turning
                                // follow-system on unchecks dark mode, and THEME_DARK is written
                                // here because the dark listener returns early on the guard flag.
                                if(theme_dark.isChecked()){
                                    isOnlyUnChecked = true;
                                    theme_dark.setChecked(false);
                                    Utils.savePrefs("THEME_DARK", false);
                                }
                                // Turning follow-system off always falls back to light mode.
                                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                            }else{
                                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            }
                            break;
                        case R.id.theme_dark:
                            if(isOnlyUnChecked) {
                                isOnlyUnChecked = false;
                                return;
                            }
                            // Example: with follow-system on, turning dark on saves THEME_DARK
                            // true. The system switch is then unchecked under the guard and saved
                            // false, and night mode is forced on.
                            Utils.savePrefs("THEME_DARK", b);
                            if(b){
                                // The visibility check keeps the hidden follow-system row on
                                // pre-API-28 devices from being unchecked or saved.
                                if(theme_system.getVisibility() == View.VISIBLE) {
                                    if(theme_system.isChecked()) {
                                        isOnlyUnChecked = true;
                                        theme_system.setChecked(false);
                                        Utils.savePrefs("THEME_SYSTEM", false);
                                    }
                                }
                            }
                            Utils.savePrefs("settings_scrollY", scrollView.getScrollY());
                            getDelegate().setLocalNightMode(b ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                            break;
                    }
                });
                continue;
            }

            if (v instanceof ViewGroup) {
                setSwitchListener((ViewGroup) v);
            }
        }
    }

    // Set disable touch
    private void setDisableItems() {
        ArrayList<ViewGroup> list = new ArrayList<>();
        for(ViewGroup v : list) {
            v.setClickable(false);
            for(int i = 0; i < v.getChildCount(); i++) {
                View item = v.getChildAt(i);
                if(item instanceof  ViewGroup)
                    ((ViewGroup) item).setClickable(false);
            }
        }
    }

    /**
     * Request codes must stay distinct from the other codes handled in onActivityResult:
     * REQUEST_ACCOUNT_PICKER, 100, REQUEST_SYNC_GDRIVE, REQUEST_SAF_DIR, REQUEST_SAF_FILE and 9208.
     */
    private static final int REQUEST_ACCOUNT_PICKER_CAL = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_SAF_SCOPED_STORAGE = 1006;
    private static final int REQUEST_RESTORE_STORAGE = 1007;
    /**
     * Built fresh by each googleCalendar call with the stored account and the read-only scope.
     * refreshResults reads its selected account, and MakeRequestTask authenticates with it.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Read-only access covers all that getDataFromApi does, which is listing events.
     */
    private static final String[] SCOPES = {
            CalendarScopes.CALENDAR_READONLY
    };

    /**
     * Sums up Drive sync state in the row. SYNC_STATUS true with a stored time shows the formatted
     * time plus sync_11. Status false with a time shows the time in red with the error icon when
     * AUTH_STATUS is true, and the sync_13 text otherwise. No stored time shows sync_13. With
     * SYNC_STATUS true and no time, the row is left as it was.
     */
    private void settingsSyncDate() {
        String syncTime = Utils.pref.getString("SYNC_TIME", "");
        boolean status = Utils.pref.getBoolean("SYNC_STATUS", false);
        boolean authStatus = Utils.pref.getBoolean("AUTH_STATUS", false);
        if(status){
            if(syncTime.length() > 0){
                String text = DateUtils.format3(syncTime);
                text += getString(R.string.sync_11);
                sync_gDrive.setSummary(text, R.color.bluegrey_01);
                sync_gDrive.setSummaryDrawable(R.drawable.ic_sync_16);
            }
        }else{
            if(syncTime.length() > 0){
                if(authStatus){
                    String text = DateUtils.format3(syncTime);
                    text += getString(R.string.sync_12);
                    sync_gDrive.setSummary(text, R.color.c_red);
                    sync_gDrive.setSummaryDrawable(R.drawable.ic_sync_16_error);
                }else{
                    String text = getString(R.string.sync_13);
                    sync_gDrive.setSummary(text, R.color.bluegrey_01);
                    sync_gDrive.setSummaryDrawable(R.drawable.ic_sync_16);
                }
            }else{
                String text = getString(R.string.sync_13);
                sync_gDrive.setSummary(text, R.color.bluegrey_01);
                sync_gDrive.setSummaryDrawable(R.drawable.ic_sync_16);
            }
        }
    }

    /**
     * Shared by both account pickers, and a result without an account name changes nothing.
     * Otherwise the name is stored and shown in the title, and the Drive switch is checked.
     * Through the switch listener this also stores SYNC_GDRIVE true, including when the pick came
     * from the holiday flow.
     */
    private void setAccount(Intent data) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
            // The shared Drive client holds the old account's credential; a new account rebuilds it.
            if (!accountName.equals(Utils.pref.getString("ACCOUNT_NAME", null))) mService = null;
            mAccountName = accountName;
            Utils.savePrefs("ACCOUNT_NAME", mAccountName);
            SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.settings_045))
                    .append("\n").append(mAccountName);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - mAccountName.length(), ssb.length(), 0);
            sync_gDrive.setTitle(ssb);
            settingsSyncDate();
            sync_gDrive.setChecked(true);
        }
    }


    /**
     * Single entry point for row taps, dispatched on the tapped view's id. All rows share the
     * Utils.clickInterval() gate, so a rejected tap does nothing for any row.
     */
    public void settingsItemClick(View v) {
        if(!Utils.clickInterval())
            return;

        switch (v.getId()) {
            /* Sync */
            case R.id.sync_gDrive:
                // Turning Drive sync off resets the title to the plain label and clears the icon;
                // the stored ACCOUNT_NAME is kept.
                if(sync_gDrive.isChecked()) {
                    sync_gDrive.setTitle(getString(R.string.settings_045));
                    sync_gDrive.setSummary(getString(R.string.setting_34), R.color.bluegrey_01);
                    sync_gDrive.setSummaryDrawable(0);
                    sync_gDrive.setChecked(false);
                }else {
                    // If the permission check returns false, nothing more happens on this tap. A
                    // grant under code 301 makes onRequestPermissionsResult click this row again.
                    if(PermissionUtils.checkAccountPermission(this, 301))
                        launchGooglePicker();
                }
                break;

            case R.id.sync_usedata:
                sync_useData.setChecked(!sync_useData.isChecked());
                break;
            case R.id.sync_export:
                if (sync_export.isChecked()) {
                    sync_export.setChecked(false);
                    sync_export.setSummary(getString(R.string.settings_061));
                } else {
                    // Export is turned on through the export dialog. The switch ends up checked
                    // only if the dialog reports a valid path when dismissed. The dialog is kept
                    // in exportDialog so that the directory-picker result in onActivityResult can
                    // update its text while it is open.
                    exportDialog = new SettingsExportDialog(this);
                    exportDialog.setOnDismissListener(dialog -> {
                        if(exportDialog.isValidPath()) {
                            sync_export.setChecked(true);
                            sync_export.setSummary(getExportPathSummary(exportDialog.getPathStr()));
                        }else{
                            sync_export.setChecked(false);
                            sync_export.setSummary(getString(R.string.settings_061));
                        }
                    });
                    exportDialog.show();
                }
                break;

            /* Calendar */
            case R.id.holiday_list:
                showHolidayDialog();
                break;

            case R.id.start_week:
                // Mode 2 of the radio dialog, preselected with the stored weekday; mode 1 is date
                // format and mode 3 is the sound choice.
                showRadioDialog(Utils.pref.getInt("FIRST_DAY_OF_WEEK", Calendar.SUNDAY), 2);
                break;
            case R.id.date_format:
                showRadioDialog(Utils.pref.getInt("DATE_FORMAT", 4), 1);
                break;
            case R.id.time_format:
                time_format.setChecked(!time_format.isChecked());
                break;

            /* Habit */
            case R.id.todo_sound:
                // Turning sound off takes effect at once. Sound is turned on only after a choice
                // in the mode 3 dialog or in the ringtone picker.
                if (todo_sound.isChecked()) {
                    todo_sound.setChecked(false);
                    todo_sound.setSummary(getString(R.string.setting_029));
                } else {
                    showRadioDialog(Utils.pref.getInt("TODO_SOUND_NO", 0), 3);
                }
                break;
            case R.id.todo_ask:
                todo_ask.setChecked(!todo_ask.isChecked());
                break;

            /* Theme */
            case R.id.theme_system:
                theme_system.setChecked(!theme_system.isChecked());
                break;
            case R.id.theme_dark:
                theme_dark.setChecked(!theme_dark.isChecked());
                break;

            /* Backup */
            case R.id.restore_gDrive:
                // Code 302 clicks this row again when the permission is granted; the restore
                // screen's result returns as REQUEST_SYNC_GDRIVE.
                if(PermissionUtils.checkAccountPermission(this, 302)) {
                    Intent intent = new Intent(this, RestoreSyncGDrive.class);
                    intent.putExtra("mode", 1);
                    Utils.callActivityForResult(this, intent, REQUEST_SYNC_GDRIVE);
                }
                break;
            case R.id.restore_storage:
                // A normal tap takes this path; a long press on the same row opens the database
                // restore dialog set up in defaultData.
                SettingsImportData restore = new SettingsImportData(this, 1);
                restore.selectSafFile();
                break;

            /* Info */
            case R.id.noti_settings:
                // The per-app notification settings screen exists only from API 26
                // (Build.VERSION_CODES.O); on older versions the tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
                break;
            case R.id.info_about:
                Utils.callActivityForResult(SettingsActivity.this, new Intent(SettingsActivity.this, InfoAboutActivity.class), 100);
                break;
            case R.id.rating:
                Utils.goAppsPage(SettingsActivity.this);
                // Marks that an outside app is being opened, so the next onResume skips the lock
                // check once.
                callActivity = true;
                break;
            case R.id.email:
                Utils.sendEmail(SettingsActivity.this);
                callActivity = true;
                break;
        }
    }

    /*************************************************

     다이얼로그 표시

     **************************************************/
    SettingsExportDialog exportDialog;

    /**
     * Opens the radio dialog in the given mode with value preselected. The choice is applied only
     * when isDone() reports it was confirmed; any other dismissal saves nothing. Each mode writes
     * its own key and refreshes the matching summary.
     */
    private void showRadioDialog(int value, int mode) {
        mRadioDialog = new RadioDialog(this, value, mode);
        mRadioDialog.setOnDismissListener(dialog -> {
            if (mRadioDialog.isDone()) {
                int result = mRadioDialog.getValue();
                switch (mode) {
                    case 1:  // DATE_FORMAT
                        Utils.savePrefs("DATE_FORMAT", result);
                        date_format.setSummary(getDateFormatSummary(result));
                        break;
                    case 2:  // FIRST_DAY_OF_WEEK
                        Utils.savePrefs("FIRST_DAY_OF_WEEK", result);
                        start_week.setSummary(getWeekSummary(result));
                        break;
                    case 3:
                        if(result == -1)
                            return;
                        Utils.savePrefs("TODO_SOUND_NO", result);
                        todo_sound.setChecked(true);
                        todo_sound.setSummary(getSoundSummary(result));
                        break;
                }
            }
        });
        mRadioDialog.show();
    }

    private void showHolidayDialog() {
        // Holidays are fetched online, so the dialog opens only when NetworkUtils reports Wi-Fi or
        // mobile data; otherwise a toast is shown.
        int connectStatus = NetworkUtils.getConnectivityStatus(this);
        if (connectStatus == NetworkUtils.TYPE_WIFI || connectStatus == NetworkUtils.TYPE_MOBILE) {
            holidayDialog = new SettingsHolidayDialog(this);
            holidayDialog.setOnDismissListener(dialog -> {
                String oCountry = Utils.pref.getString("CountryList", "Holiday");
                String nCountry = holidayDialog.getCheckedCountry();
                // Only a changed selection is saved and fetched again; closing with the same
                // countries makes no network call. For example, "Holiday_10" becoming
                // "Holiday_10_35" saves the new list and runs googleCalendar.
                if(!oCountry.equals(nCountry)) {
                    Utils.savePrefs("CountryList", nCountry);
                    googleCalendar();
                }
            });
            holidayDialog.show();
        } else {
            Utils.showToast(this, getString(R.string.sync_15));
        }
    }

    /**
     * First step of the fetch chain. It reloads the stored account, builds a credential with
     * exponential back-off for the read-only scope, and continues only when Play services are
     * usable. It is called again after an account is chosen under REQUEST_ACCOUNT_PICKER_CAL.
     */
    public void googleCalendar() {
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
        mCredential = GoogleAccountCredential
                .usingOAuth2(this, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(mAccountName);

        if (isGooglePlayServicesAvailable()) {
            refreshResults();
        } else {
            Utils.showToast(this, getString(R.string.setting_61));
        }
    }

    private void refreshResults() {
        // With no stored account the picker opens, and the fetch resumes from onActivityResult.
        // Otherwise the task runs only when isDeviceOnline() is true.
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (isDeviceOnline())
                new MakeRequestTask(mCredential).execute();
            else
                Utils.showToast(this, getString(R.string.sync_15));
        }
    }

    private void chooseAccount() {
        try {
            // From API 23 the platform chooser, limited to the "com.google" account type, is used;
            // earlier versions use the credential's own chooser intent. Either result arrives
            // under REQUEST_ACCOUNT_PICKER_CAL.
            startActivityForResult((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null) : mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_CAL);
        }catch(ActivityNotFoundException ignored) {
            // No activity can handle the chooser intent, so a snackbar is shown instead.
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
    }

    /**
     * Check whether the device has an active network connection.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     */
    public boolean isGooglePlayServicesAvailable() {
        // Any status other than SUCCESS returns false. A user-resolvable error also shows Play
        // services' own dialog, opened under REQUEST_GOOGLE_PLAY_SERVICES.
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Show a Dialog for an Exception thrown by a Google Play services on the
     * UI thread.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // Called from MakeRequestTask when a request failed because Play services were
        // unavailable, with the status code carried by that exception.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                        connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Background fetch of the selected countries' holiday events. doInBackground stores any
     * exception in nLastError and returns null. onPostExecute treats null or an empty list as
     * failure and lets onCancelled turn the stored exception into a Play services dialog or an
     * authorisation screen.
     */
    private class MakeRequestTask extends AsyncTaskExecutorService<Void, Void, List<String>> {
        private com.google.api.services.calendar.Calendar nService = null;
        private Exception nLastError = null;

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory factory = JacksonFactory.getDefaultInstance();
            // The client is built in the constructor, on the thread that creates the task. The
            // GOOGLE_ROOT_URL preference can override the root URL, which otherwise is the
            // library's default.
            nService = new com.google.api.services.calendar.Calendar.Builder(transport, factory, credential)
                    .setRootUrl(Utils.pref.getString("GOOGLE_ROOT_URL", com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                    .setApplicationName(getString(R.string.app_name)).build();
        }

        @Override
        protected List<String> doInBackground(Void param) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                // Any exception ends the whole fetch, including a NumberFormatException from a
                // non-numeric country code. Lists saved for earlier countries stay in preferences.
                nLastError = e;
                shutDown();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final List<String> output) {
            // On failure the summary shows only the title; on success it shows how many countries
            // CountryList holds.
            if (output == null || output.size() == 0) {
                onCancelled();
                holiday_list.setSummary(getString(R.string.setting_59));
            } else {
                String[] array = Utils.pref.getString("CountryList", "Holiday").split("_");
                holiday_list.setSummary(getHolidaySummary(array.length-1));
            }
        }

        protected void onCancelled() {
            // Only these two exception types are acted on; any other stored error, or a null
            // result without an error, ends silently. After consent, onActivityResult under
            // REQUEST_AUTHORIZATION runs refreshResults again.
            if (nLastError != null) {
                if (nLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) nLastError).getConnectionStatusCode());
                } else if (nLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) nLastError).getIntent(), SettingsActivity.REQUEST_AUTHORIZATION);
                }
            }
        }

        /**
         * Walks CountryList and the calendar IDs from getCountryUrl in step, and requests each
         * calendar's events within one fixed window. For each country it builds one string: the
         * code, then ":" plus summary_start for every event, saved under the code as the
         * preference key. For example, code 35 with two events gives "35:A_<start1>:B_<start2>"
         * stored under key "35". Each code must map to an ID, because an unmapped code adds none
         * and shifts the pairing of i with tempArray[i+1].
         */
        private List<String> getDataFromApi() throws IOException {
            List<String> eventStrings = new ArrayList<>();
            // Fixed RFC 3339 bounds in UTC; events outside them are not fetched.
            DateTime min = DateTime.parseRfc3339("2020-01-01T00:00:00Z");
            DateTime max = DateTime.parseRfc3339("2030-01-01T00:00:00Z");

            String[] tempArray = Utils.pref.getString("CountryList", "Holiday").split("_");
            ArrayList<String> cUrls = new ArrayList<>(getCountryUrl(tempArray));

            for(int i = 0; i < cUrls.size(); i++) {
                String url = cUrls.get(i);
                int index = i+1;
                // tempArray[0] is the leading token, so list position i pairs with token i+1.
                String str = tempArray[index];
                if(i == 32)
                    continue;
                // singleEvents expands recurring events into single instances, which the Calendar
                // API requires when ordering by startTime. Only the items of this single response
                // are read.
                Events events = nService.events().list(url)
                        .setTimeMin(min)
                        .setTimeMax(max)
                        .setOrderBy("startTime")
                        .setSingleEvents(true)
                        .execute();

                for (Event event : events.getItems()) {
                    // All-day events carry only a date, so getDateTime is null and the date is
                    // used instead.
                    DateTime start = event.getStart().getDateTime();
                    if (start == null) {
                        start = event.getStart().getDate();
                    }
                    str += ":" + String.format("%s_%s", event.getSummary(), start);
                }

                eventStrings.add(str);
                Utils.savePrefs(tempArray[index], str);
            }

            return eventStrings;
        }
    }

    /**
     * Maps each numeric token after the first to a public holiday calendar ID, keeping token
     * order. Codes 0 to 36 are known and any other number adds nothing; a non-numeric token makes
     * Integer.parseInt throw NumberFormatException.
     */
    public ArrayList<String> getCountryUrl(String[] tempArray) {
        ArrayList<String> cUrls = new ArrayList<>();
        String url;
        for (int i = 1; i < tempArray.length; i++) {
            switch (Integer.parseInt(tempArray[i])) {
                case 0:
                    url = "en.australian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 1:
                    url = "de.austrian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 2:
                    url = "pt.brazilian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 3:
                    url = "en.canadian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 4:
                    url = "zh.china#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 5:
                    url = "en.christian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 6:
                    url = "da.danish#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 7:
                    url = "nl.dutch#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 8:
                    url = "fi.finnish#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 9:
                    url = "fr.french#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 10:
                    url = "de.german#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 11:
                    url = "el.greek#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 12:
                    url = "en.hong_kong#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 13:
                    url = "en.indian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 14:
                    url = "in.indonesian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 15:
                    url = "ga.irish#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 16:
                    url = "en.islamic#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 17:
                    url = "it.italian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 18:
                    url = "ja.japanese#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 19:
                    url = "en.jewish#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 20:
                    url = "ms.malaysia#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 21:
                    url = "es.mexican#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 22:
                    url = "en.new_zealand#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 23:
                    url = "no.norwegian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 24:
                    url = "en.philippines#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 25:
                    url = "pl.polish#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 26:
                    url = "pt.portuguese#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 27:
                    url = "ru.russian#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 28:
                    url = "en.singapore#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 29:
                    url = "en.sa#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 30:
                    url= "ko.south_korea#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 31:
                    url = "es.spain#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 32:
                    url = "en.swedish#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 33:
                    url = "zh_tw.taiwan#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 34:
                    url = "en.uk#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 35:
                    url = "en.usa#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
                case 36:
                    url = "vi.vietnamese#holiday@group.v.calendar.google.com";
                    cUrls.add(url);
                    break;
            }
        }
        return cUrls;
    }

    private class JsonParsingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        String json;

        private JsonParsingAsync(String jsonString) {
            this.json = jsonString;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void param) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String name = (String) jsonObject.names().get(0);
                Log.e("jsonParsing", "name:" + name);

                JSONArray jArray = jsonObject.getJSONArray(name);
                int length = jArray.length();
                int index = 0;
                for (int i = 0; i < length; i++) {
                    jArray.getJSONObject(i);
                    index ++;
                    publishProgress(index * 100 / length);
                }
            } catch (JSONException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer value) {}

        @Override
        protected void onPostExecute(Boolean aBoolean) {}
    }

    // String Builder
    private SpannableStringBuilder getExportPathSummary(String path) {
        String title = getString(R.string.settings_061);
        SpannableStringBuilder ssb = new SpannableStringBuilder(title + "\n" + path);
        // The span covers only the path after the newline. For example, a 6-character title and
        // the path "Documents/x" give 18 characters, and the last 11 are coloured.
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - path.length(), ssb.length(), 0);
        return ssb;
    }
    private SpannableStringBuilder getHolidaySummary(int arrLength) {
        String num = String.format(getString(R.string.todo_043), arrLength);
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.setting_59) + "\n" + num);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - num.length(), ssb.length(), 0);
        return ssb;
    }
    /**
     * Renders today's date in the chosen pattern, using Locale.US, as a preview. Values 0 to 4 map
     * to the commented patterns; any other value leaves the preview empty and the span
     * zero-length.
     */
    private SpannableStringBuilder getDateFormatSummary(int value) {
        Calendar cal = Calendar.getInstance();
        String dateStr = "", result;
        switch (value) {
            case 0: // yyyy.mm.dd
                dateStr = DateUtils.format(cal, "%yy%.%mm%.%dd%", Locale.US);
                break;
            case 1: // mm.dd.yyyy
                dateStr = DateUtils.format(cal, "%mm%.%dd%.%yy%", Locale.US);
                break;
            case 2: // dd.mm.yyyy
                dateStr = DateUtils.format(cal, "%dd%.%mm%.%yy%", Locale.US);
                break;
            case 3: // mm d, yyyy
                dateStr = DateUtils.format(cal, "%MM% %d%, %yy%", Locale.US);
                break;
            case 4: // d mm yyyy
                dateStr = DateUtils.format(cal, "%d% %MM% %yy%", Locale.US);
                break;
        }
        result = getString(R.string.setting_177) + "\n" + dateStr;
        SpannableStringBuilder ssb = new SpannableStringBuilder(result);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - dateStr.length(), ssb.length(), 0);
        return ssb;
    }
    /**
     * Only Sunday, Monday and Saturday have labels; any other day leaves the value empty.
     */
    private SpannableStringBuilder getWeekSummary(int value) {
        String week = "";
        switch (value) {
            case Calendar.SUNDAY:
                week = getString(R.string.calendar_08);
                break;
            case Calendar.MONDAY:
                week = getString(R.string.calendar_09);
                break;
            case Calendar.SATURDAY:
                week = getString(R.string.calendar_14);
                break;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.setting_99) + "\n" + week);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - week.length(), ssb.length(), 0);
        return ssb;
    }
    /**
     * Values 1 to 4 pick their own label; 0, -1 and every other number fall back to habit_048.
     */
    private SpannableStringBuilder getSoundSummary(int value) {
        String sound = "",  result;
        if(value == 1) sound = getString(R.string.habit_049);
        else if(value == 2) sound = getString(R.string.habit_050);
        else if(value == 3) sound = getString(R.string.habit_051);
        else if(value == 4) sound = getString(R.string.habit_052);
        else sound = getString(R.string.habit_048);

        result = getString(R.string.setting_029) + "\n" + sound;
        SpannableStringBuilder ssb = new SpannableStringBuilder(result);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - sound.length(), ssb.length(), 0);
        return ssb;
    }

    /**
     * Variant for a picked ringtone that shows the title RingtoneManager returned.
     */
    private SpannableStringBuilder getSoundSummary(String sound) {
        String result = getString(R.string.setting_029) + "\n" + sound;
        SpannableStringBuilder ssb = new SpannableStringBuilder(result);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), ssb.length() - sound.length(), ssb.length(), 0);
        return ssb;
    }

    /**
     * Opens the system ringtone picker for notification sounds with no tone preselected; the pick
     * returns under 9208 in onActivityResult.
     */
    public void setRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(intent, 9208);
    }
    /**
     * Turns a stored export tree URI into a readable path. External-storage document URIs are
     * decoded by hand. Other tree URIs show the name DocumentFile reports, or the habit_045 label
     * when no DocumentFile is returned. An empty path shows vivi_113.
     */
    public void setSummaryExportPath(String path) {
        if(TextUtils.isEmpty(path)) {
            sync_export.setSummary(getString(R.string.vivi_113));
        } else {
            if (path.startsWith("content://com.android.externalstorage.documents/tree/")) {
                // 53 is the length of the prefix checked above, so uriStr starts at the volume id.
                String uriStr = path.substring(53);
                String volume;
                // A volume id starting with primary gets the habit_043 label; any other volume
                // gets the habit_044 label.
                if(uriStr.startsWith("primary"))
                    volume = getString(R.string.habit_043);
                else
                    volume = getString(R.string.habit_044);

                // The folder path follows the percent-encoded colon %3A, and %2F is the encoded
                // slash. For example, "primary%3ADocuments%2FHabitx" becomes "Documents/Habitx",
                // which then gets "/backup/" appended.
                String pathWrite = uriStr.substring(uriStr.indexOf("%3A")+3);
                pathWrite = pathWrite.replaceAll("%2F", "/");
                // The shown path always ends in /Habitx/backup/. A folder already named Habitx
                // gets only the backup part, an existing Habitx/backup folder gets a trailing
                // slash, and any other folder gets both.
                if(pathWrite.endsWith("/Habitx"))
                    pathWrite += "/backup/";
                else if(pathWrite.endsWith("/Habitx/backup"))
                    pathWrite += "/";
                else
                    pathWrite += "/Habitx/backup/";

                SpannableStringBuilder ssb = getExportPathSummary(volume + pathWrite);

                sync_export.setSummary(ssb);
            } else {
                DocumentFile docFile = DocumentFile.fromTreeUri(this, Uri.parse(path));
                if(docFile != null) {
                    SpannableStringBuilder ssb = getExportPathSummary(docFile.getName());
                    sync_export.setSummary(ssb);
                } else {
                    SpannableStringBuilder ssb = getExportPathSummary(getString(R.string.habit_045));
                    sync_export.setSummary(ssb);
                }
            }
        }
    }

    /*************************************************

     onResumeLockState

     **************************************************/

    @Override
    protected void onResume() {
        // callActivity is consumed here. After a return from the store page or the email app the
        // lock check is skipped once; every other resume runs Utils.onResumeLockState.
        super.onResume();
        // Lock State
        if(!callActivity)
            Utils.onResumeLockState(this);
        else
            callActivity = false;
    }

    /**
     * Ends the screen and decides how the caller learns about changes. A switch of account clears
     * the shared Drive client and recreates the calendar screen, and a theme switch recorded in
     * isRefresh also recreates it; no result is set in either case. Otherwise the launch intent is
     * returned with RESULT_OK. It carries restoreUpdate and one flag for each setting whose stored
     * value differs from its startup snapshot.
     */
    private void nFinish() {
            // oldAccountName is null unless an account was shown at startup, so picking an account
            // from a signed-out state does not take this branch.
            if((oldAccountName != null) && (!oldAccountName.equals(mAccountName))) {
                mService = null;
                refresh();
            }else if(isRefresh){
                refresh();
            }else{
                Intent intent = getIntent();
                intent.putExtra("restoreUpdate", restoreUpdate);
                if (!Utils.isKoJaLanguage()) {
                    // Example: opening with DATE_FORMAT 4 and closing with 1 adds
                    // isUpdateDateFormat. Toggling a setting and then restoring it adds nothing,
                    // since only the start and end values are compared.
                    if (oldDateFormat != Utils.pref.getInt("DATE_FORMAT", 4)) {
                        intent.putExtra("isUpdateDateFormat", true);
                    }
                }
                if (oldTimeFormat != Utils.pref.getBoolean("TIME_FORMAT", false)) {
                    intent.putExtra("isUpdateTimeFormat", true);
                }
                if (!oldCountry.equals(Utils.pref.getString("CountryList", "Holiday"))) {
                    intent.putExtra("isUpdateCountry", true);
                }
                if (oldFirstWeek != Utils.pref.getInt("FIRST_DAY_OF_WEEK", Calendar.SUNDAY)) {
                    intent.putExtra("isUpdateFirstWeek", true);
                }
                // Sound counts as changed when either the switch or the chosen number differs.
                // Picking a ringtone stores -1, which differs from any numbered start value.
                if (oldTodoSound != Utils.pref.getBoolean("TODO_SOUND", true) || oldTodoSoundNo != Utils.pref.getInt("TODO_SOUND_NO", 0)) {
                    intent.putExtra("isUpdateTodoSound", true);
                }
                setResult(RESULT_OK, intent);
            }
            finish();
            // The slide animation runs on every exit path, since finish is called after all three
            // branches.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    /**
     * Stores the restart flag and starts the calendar activity as the root of a new task. It then
     * ends the whole process with System.exit(0), so code after the call never runs and all
     * in-memory state is lost.
     */
    public static void restartActivityTask(Context mContext) {
        Utils.savePrefs("restart", true);
        Intent mStartActivity = new Intent(mContext, CalendarActivity.class);
        mContext.startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
        System.exit(0);
    }
    /**
     * Recreates the calendar screen held in CalendarActivity.PopActivity while it is still alive;
     * a null or finishing instance is left alone.
     */
    private void refresh() {
        if (CalendarActivity.PopActivity != null && !CalendarActivity.PopActivity.isFinishing()) {
            CalendarActivity.PopActivity.recreate();
        }
    }

    /**
     * The callback is always enabled, so the default back handling, which would finish without
     * setting a result, does not run here.
     */
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                nFinish();
            }
        });
    }

    private void getDirInfo(Uri rootUri) {
        // Retrieve the child DocumentFile objects based on the persisted URI
        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, rootUri);

        for (DocumentFile file : pickedDir.listFiles()) {
        }
    }
    private void importJSonFile(Uri uri) {
        Log.e("startJSonFile", PathUtils.getFileName(this, uri));
        String jsonString = getJsonString(uri);
        Log.e("getJsonString", jsonString);

        if(!TextUtils.isEmpty(jsonString)) {
            jsonParsing(jsonString);
        }
    }

    private String getJsonString(Uri uri) {
        String json = "";
        try {
            //Storage open using FileDescriptor
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            //File Input Stream
            FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            //File size Get using available()
            byte[] buffer = new byte[fileInputStream.available()];

            //Read using file input Stream

            fileInputStream.read(buffer);
            fileInputStream.close();
            //encode type

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    private void jsonParsing(final String jsonString) {
        ArrayList<JSONObject> nArray = new ArrayList<>();
        int nullSize = 0;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String name = (String) jsonObject.names().get(0);
            Log.e("jsonParsing", "name:" + name);

            JSONArray jArray = jsonObject.getJSONArray(name);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);

                int id = object.getInt("id");
                if(Utils.db.getExistingHabits(id).isEmpty()) {
                    nullSize ++;
                }else {
                    nArray.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!nArray.isEmpty())
            new CustomDialog(this, String.format(getString(R.string.vivi_125), nullSize, nArray.size()), getString(R.string.dialog_03)).show();
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker changes nothing apart from the reset
     * at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ACCOUNT_PICKER: // Account picker
                    setAccount(data);
                    break;
                case REQUEST_ACCOUNT_PICKER_CAL: // Google Account
                    // After the account pick in the holiday flow, googleCalendar restarts the
                    // chain, which now finds an account and runs the fetch.
                    setAccount(data);
                    googleCalendar(); // Get Google Calendar Event
                    break;
                case REQUEST_AUTHORIZATION: // Calendar consent
                    refreshResults();
                    break;
                case 9208: // Ringtone picker
                    String mTempAlarmUri = "";
                    // A null URI means the picker returned no tone, which turns sound off.
                    Uri alarmUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (alarmUri != null) {
                        mTempAlarmUri = alarmUri.toString();

                        // 선택한 기본 벨소리 표시
                        Ringtone ringtone = RingtoneManager.getRingtone(this, alarmUri);
                        String title = ringtone.getTitle(SettingsActivity.this);
                        todo_sound.setChecked(true);
                        todo_sound.setSummary(getSoundSummary(title));
                    } else {
                        todo_sound.setChecked(false);
                        todo_sound.setSummary(getString(R.string.setting_029));
                    }
                    Utils.savePrefs("TODO_SOUND_NO", -1);
                    Utils.savePrefs("TODO_SOUND_URI", mTempAlarmUri);
                    break;
                // A completed Drive restore refreshes the sync summary and sets restoreUpdate to 1
                // for nFinish.
                case REQUEST_SYNC_GDRIVE: // Restore from Google Drive
                    settingsSyncDate();
                    restoreUpdate = 1;
                    Utils.showToast(this, getString(R.string.backup_51));
                    break;
                case Utils.REQUEST_SAF_DIR: // Export directory picked
                    if(data != null) {
                        Uri uri = data.getData();
                        if(uri != null) {
                            // Only the read and write grants present on the result are kept
                            // persistently, so the export folder stays reachable after restarts.
                            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            ContentResolver resolver = getContentResolver();
                            resolver.takePersistableUriPermission(uri, takeFlags);
                            Utils.savePrefs("EXPORT_URI", uri.toString());
                            // The export dialog may already be closed. Its text is updated only
                            // while it is showing, and EXPORT_URI is saved either way.
                            if(exportDialog != null) {
                                if (exportDialog.isShowing()) {
                                    exportDialog.setTextExportPath(uri.toString());
                                }
                            }
                        }
                    }
                    break;
                case Utils.REQUEST_SAF_FILE: // Import file picked
                    if(data != null) {
                        // 파일 하나를 선택할 때
                        if(data.getClipData() == null) {
                            // Only a single selection is imported; a result that carries ClipData
                            // is ignored.
                            Uri selectFile = data.getData();
                            SettingsImportData restore2 = new SettingsImportData(this, 1);
                            restore2.scopedStorage(selectFile);
                        }
                    }
                    break;
                case REQUEST_SAF_SCOPED_STORAGE:
                    // Same outcome as the long-press restore: restoreUpdate 2 and the same toast.
                    restoreUpdate = 2;
                    Utils.showToast(this, getString(R.string.backup_51));
                    break;
            }
        }
        // Reset after every result, whatever the request or result code.
        Utils.lockState2 = false;
    }

    /**
     * A grant clicks the row that asked again, so settingsItemClick repeats its permission check
     * and continues. A denial under 301 or 302 shows a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 301:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    findViewById(R.id.sync_gDrive).performClick();
                }else{
                    // If the user does not allow permission.
                    showSnackBar(getString(R.string.permission_05));
                }
                break;
            case 302:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findViewById(R.id.restore_gDrive).performClick();
                }else{
                    showSnackBar(getString(R.string.permission_05));
                }
                break;
            case Utils.REQUEST_WRITE_EXTERNAL_STORAGE: // 외부 저장소 백업하기
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Denial on REQUEST_WRITE_EXTERNAL_STORAGE shows no message.
                    findViewById(R.id.sync_export).performClick();
                }
                break;
        }
    }

    /**
     * Formats content into vivi_144, styles the bar through Utils.snackBarStyle, and adds an
     * action that opens this app's system details page.
     */
    public void showSnackBar(String content) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), String.format(getString(R.string.vivi_144), content), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.dialog_10), v -> {
                    try {
                        // Any failure to start the details screen is ignored, so the action then
                        // does nothing.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }catch(Exception ignored) {}
                });
        Utils.snackBarStyle(this, snackbar);
        snackbar.show();
    }
}
