/*
 * Holds app-wide static state and helpers shared across screens: the database helper, the default
 * SharedPreferences with one shared editor, the cached language, the media player, the
 * widget-refresh flag, lock-state flags, and request and result codes. initDbInstance and
 * initPreferences must run before anything reads pref or writes through edit, because those fields
 * start null and are filled lazily once. The remaining helpers theme the system bars, measure
 * bars, show toasts and snackbars, filter double clicks, run spring and color animations, launch
 * activities with transitions, and build store and support-mail intents.
 */
package com.garvevik.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garvevik.habitx.R;
import com.garvevik.lib.springylib.SpringAnimationType;
import com.garvevik.lib.springylib.SpringyAnimator;
import com.garvevik.sqlite.helper.HabitDBHelper;
import com.garvevik.widget.HabitAppWidgetProvider;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 9105;
    public static final int PERMISSION_GRANTED = 1001;

    /**
     * Set once by initDbInstance and then shared by every caller; it stays null until that method
     * runs.
     */
    public static HabitDBHelper db;
    public static long currentHabitId = -1;

    public static SharedPreferences pref;
    /**
     * The single editor created alongside pref in initPreferences. Every savePrefs overload writes
     * through it, so it must be initialized first.
     */
    public static SharedPreferences.Editor edit;
    public static final int REQUEST_GET_ACCOUNT = 9108;
    public static final int REQUEST_AUTHORIZATION_SYNC = 92;
    public static final int REQUEST_SERVICE_ACCOUNT_PICKER = 91;
    public static final String FOLDER_PARENT = "Habitx";
    public static final String FOLDER_BACKUP = "backup";
    public static final String FOLDER_PHOTO = "photo";
    /**
     * Standard Google Drive MIME type that marks an item as a folder.
     */
    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    public static final int DRIVE_DB_SIZE = 10;

    /**
     * Used by onResumeLockState: a saved pattern must have at least this many cells, and a
     * password must have exactly this many characters.
     */
    public static int PASSCODE_LENGTH = 4;

    public static void log(String str) {
        // Debugging
        Log.e("HABIT", str);
    }

    /**
     * Lazy one-time initialization; later calls with another context keep the first instance.
     */
    public static void initDbInstance(Context context) {
        if (db == null) {
            db = HabitDBHelper.getInstance(context);
        }
    }

    /**
     * The preferences and editor are created together, so both are either null or set.
     */
    public static void initPreferences(Context context) {
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
            edit = pref.edit();
        }
    }

    public static String language;
    /**
     * Caches the language of the first context's configuration; a locale change made afterwards is
     * not picked up until the field is cleared.
     */
    public static void getLanguage(Context context) {
        if (language == null) {
            language = context.getResources().getConfiguration().locale.getLanguage();
        }
    }

    /**
     * Depends on getLanguage having filled language first.
     */
    public static boolean isKoJaLanguage() {
        return language.equals("ko") || language.equals("ja");
    }

    public static boolean isSyncGoogleDrive() {
        return pref.getBoolean("SYNC_GDRIVE", false);
    }

    public static boolean isSyncExport() {
        return pref.getBoolean("SYNC_EXPORT", false);
    }

    /**
     * Compact local timestamp, for example 20240105093000 for 09:30:00 on the 5th of January of a
     * year. Locale.US keeps the digits ASCII in every locale.
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Compares calendar days, not instants: both sides are truncated to local midnight, and the
     * result is true only when the given date is strictly after today. month is the zero-based
     * Calendar value, so a call with today's date returns false and a call with tomorrow's date
     * returns true.
     */
    public static boolean isDayAfter(int year, int month, int day){
        Calendar calendar = Calendar.getInstance();
        boolean isDayAfter = true;

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Equal midnights mean the same day, so today counts as not after.
        if (calendar.getTimeInMillis() <= now.getTimeInMillis()) isDayAfter = false;
        return isDayAfter;
    }

    public static RemoteViews remoteViews;
    /**
     * Dirty flag: updateHabitWidget only marks that a refresh is pending, and
     * updateHabitWidgetBroadcast sends it later, so several changes produce one broadcast.
     */
    public static boolean isUpdateHabitWidget = false;
    public static void  updateHabitWidget() {
        isUpdateHabitWidget = true;
    }
    /**
     * Sends the refresh only when the widget_habit_active preference is true. If it is false, the
     * pending flag is left set, and a later call after activation still refreshes.
     */
    public static void updateHabitWidgetBroadcast(Context context) {
        if (pref.getBoolean("widget_habit_active", false)) {
            if (isUpdateHabitWidget) {
                // Cleared before sending, so repeated calls broadcast once per updateHabitWidget.
                isUpdateHabitWidget = false;

                HabitAppWidgetProvider.sendRefreshBroadcast(context);
            }
        }
    }

    public static MediaPlayer mediaPlayer;
    public static void initMediaPlayer(Context context) {
        // Number -1 selects a user-chosen URI, and any other number maps to a bundled sound
        // through getTodoSound. With -1 and no saved URI, mediaPlayer keeps its previous value;
        // a replaced one is released.
        MediaPlayer old = mediaPlayer;
        int soundNo = pref.getInt("TODO_SOUND_NO", 0);
        if (soundNo != -1) {
            mediaPlayer = MediaPlayer.create(context, getTodoSound(soundNo));
        } else {
            String soundUri = pref.getString("TODO_SOUND_URI", "");
            if (!TextUtils.isEmpty(soundUri))
                mediaPlayer = MediaPlayer.create(context, Uri.parse(soundUri));
        }
        if (old != null && old != mediaPlayer) old.release();
    }

    public static boolean isHabitSound;
    public static void initHabitSound() {
        // The sound is on by default when the preference was never saved.
        isHabitSound = pref.getBoolean("TODO_SOUND", true);
    }

    /**
     * On Android 9+ with THEME_SYSTEM true, the system night mode wins and THEME_DARK is ignored.
     * Below Android 9, THEME_SYSTEM has no effect and THEME_DARK alone selects dark or light.
     */
    public static void applyTheme() {
        boolean isFollowSystem = pref.getBoolean("THEME_SYSTEM", true);
        boolean isThemeDark = pref.getBoolean("THEME_DARK", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isFollowSystem) {  //Android 9
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (isThemeDark) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    public static boolean isDarkTheme(Context context) {
        // Reads the night bit of the current configuration, so it reflects the mode applied by
        // applyTheme or by the system.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Only dark mode gets the dialog_background color; in light mode the navigation bar keeps
     * whatever color it already has.
     */
    public static void darkThemeNavigationBarColor(Activity activity) {
        if(isDarkTheme(activity))
            activity.getWindow().setNavigationBarColor(ContextCompat
                    .getColor(activity, R.color.dialog_background));
    }

    public static void darkThemeNavigationBarColor(Dialog dialog) {
        if(isDarkTheme(dialog.getContext())) {
            dialog.getWindow().setNavigationBarColor(ContextCompat
                    .getColor(dialog.getContext(), R.color.dialog_background));
        }
    }

    /**
     * color is a color resource id, resolved through ContextCompat; 0 removes any tint instead.
     * mutate keeps the tint from reaching other views that share the same drawable state, and
     * empty drawable slots are skipped.
     */
    public static void setTextViewDrawableColor(Context context, TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                if (color == 0) {
                    drawable.clearColorFilter();
                } else {
                    drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context,
                            color), PorterDuff.Mode.SRC_IN));
                }
            }
        }
    }

    // Status bar color
    public static void customStatusBarColor(Activity activity, int color) {
        // In dark mode the resolved color is used unchanged. In light mode it is darkened by 20%
        // brightness through darkenColor, so the bar stands apart from a toolbar of the same
        // color.
        if(isDarkTheme(activity))
            // dark theme
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, color));
        else
            activity.getWindow().setStatusBarColor(darkenColor(ContextCompat
                    .getColor(activity, color)));
    }

    public static void customStatusBarColor(Dialog dialog, int color) {
        if(isDarkTheme(dialog.getContext()))
            // dark theme
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(dialog.getContext(), color));
        else
            dialog.getWindow().setStatusBarColor(darkenColor(ContextCompat.getColor(dialog.getContext(), color)));
    }

    /**
     * Scales the HSV value by 0.8 while keeping hue and saturation. For example, pure white with V
     * 1.0 becomes V 0.8, a light gray.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * From API 24 a content URI is built through the FileProvider authority declared for the app,
     * for sharing a file with other apps; older versions use a plain file URI.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.garvevik.habitx.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension by name; the result stays 0 when the resource is
        // missing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public static int getActionBarHeight(Context context) {
        // 56 dp is the fallback; it is replaced by the theme's actionBarSize whenever that
        // attribute resolves.
        int actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.dimen_56);
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources()
                    .getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        // Same lookup as for the status bar; 0 means the platform does not define the dimension.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public static void showHideKeyboard(Context context, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Showing needs the view to be focused to take effect. Hiding uses the view's window
            // token and HIDE_NOT_ALWAYS, so a keyboard the user opened explicitly may stay open.
            if (show)
                imm.showSoftInput(view, 0);
            else
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // Toast Message
    public static Activity scanForActivity(Context cont) {
        // Unwraps nested ContextWrapper layers recursively until it reaches an Activity. It
        // returns null for a null context or for a non-Activity base context, such as the
        // application context.
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    /**
     * The styled toast needs an Activity to inflate its layout; any other context falls back to a
     * plain system toast.
     */
    public static void showToast(Context context, String msg) {
        Activity activity = Utils.scanForActivity(context);
        if (activity != null) {
            // The static type here is Activity, so this call goes to the Activity overload and
            // does not recurse.
            showToast(activity, msg);
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Activity activity, String msg) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The root is looked up in the activity's own views and may be absent; the inflated view
        // is used as the toast's custom view either way.
        View toastView = inflater.inflate(R.layout.toast_layout,
                activity.findViewById(R.id.toast_layout));

        TextView toastMsg= toastView.findViewById(R.id.toast_msg);
        toastMsg.setText(msg);

        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }


    // SnackBar
    public static void showSnackBar(Activity activity, String msg) {
        // Anchored to the activity's content view, so it works without a CoordinatorLayout.
        Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                msg, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.toast_bg));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.tint_white));
        // Text alignment needs API 23; older versions center the text with gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }

    /**
     * Styles a snackbar the caller built and shows nothing itself; the caller still calls show.
     */
    public static void snackBarStyle(Context context, Snackbar snackbar) {
        snackbar.setTextColor(ContextCompat.getColor(context, R.color.tint_white))
                .setActionTextColor(ContextCompat.getColor(context, R.color.neon_lime))
                .setBackgroundTint(ContextCompat.getColor(context, R.color.toast_bg));
    }

    public static int dp2px(float dpValue){
        // Uses the system display density and truncates. For example, 10 dp at density 2.75 is
        // 27.5, which becomes 27 px.
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Pads to two digits for dates and times: 5 becomes "05" and 12 stays "12".
     */
    public static String doubleString(int num) {
        String str;

        if (num < 10)
            str = "0" + String.valueOf(num);
        else
            str = String.valueOf(num);
        return str;
    }

    public static String doubleString(String num) {
        // The string form pads the same way; a non-numeric string throws NumberFormatException
        // from parseInt.
        if (Integer.parseInt(num) < 10) {
            num = "0" + num;
        }
        return num;
    }

    // Avoid Double click
    private static final long CLICK_INTERVAL = 300;
    private static long lastClickTime = 0;

    /**
     * Returns false for a click within 300 ms of the last accepted one. Only accepted clicks move
     * lastClickTime, so a rejected click does not extend the window. For example, after an
     * accepted click at 1000 ms, a click at 1200 ms is rejected and one at 1350 ms is accepted.
     */
    public static boolean clickInterval() {
        boolean isCheck = false;
        if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL) {
            return isCheck;
        } else {
            isCheck = true;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return isCheck;
    }

    // Animation
    public static SpringyAnimator springHelper;
    /**
     * Returns the cached springHelper when it exists, and otherwise a new scale spring running
     * from 0.8 to 1.
     */
    public static SpringyAnimator ButtonSpringyAnimator() {
        SpringyAnimator animator = springHelper;
        if (animator == null) {
            animator = new SpringyAnimator(SpringAnimationType.SCALEXY, 100, 10, 0.8f, 1f);
        }
        return animator;
    }

    public static void playAnimateButton(View view) {
        // Storing the result means every later button press reuses the same animator.
        springHelper = ButtonSpringyAnimator();
        springHelper.startSpring(view);
    }

    public static void playAnimateScale(View view, int startDelay) {
        // A new animator on each call, scaling the view up from 0 to full size after startDelay.
        SpringyAnimator animator = new SpringyAnimator(SpringAnimationType.SCALEXY, 200, 20, 0f, 1f);
        animator.setDelay(startDelay);
        animator.startSpring(view);
    }

    /**
     * Only installs the controller; the animation runs on the group's next layout pass, and a null
     * group is ignored.
     */
    public static void playLayoutAnimation(Context context, ViewGroup viewGroup) {
        if (viewGroup != null) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context,
                    R.anim.anim_layout_from_bottom);
            viewGroup.setLayoutAnimation(controller);
        }
    }

    public static void transitionAnimation(Activity activity, int colorFrom, int colorTo) {
        // ArgbEvaluator interpolates each color channel, so the status bar fades from colorFrom to
        // colorTo over 200 ms instead of jumping.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(200);
        colorAnimation.addUpdateListener(animator ->
                activity.getWindow().setStatusBarColor((Integer) animator.getAnimatedValue()));
        colorAnimation.start();
    }

    /**
     * Each savePrefs overload writes synchronously with commit and ignores the returned success
     * flag.
     */
    public static void savePrefs(String key, String value) {
        edit.putString(key, value).commit();
    }

    public static void savePrefs(String key, int value) {
        edit.putInt(key, value).commit();
    }

    public static void savePrefs(String key, boolean value) {
        edit.putBoolean(key, value).commit();
    }

    public static void savePrefs(String key, float value) {
        edit.putFloat(key, value).commit();
    }

    public static final String PAYLOAD_SELECTION = "selection";
    public static final String PAYLOAD_TIME = "time";
    public static final String PAYLOAD_UPDATE = "update";

    public static boolean lockState = false;

    public static boolean isUpdateHabitFlip = false;
    public static boolean isResetCalendar = false;
    public static boolean isDayAfter = false;
    public static boolean isSave = false;

    public static boolean lockState2 = false;

    public static void animActivityForResult(Activity activity, Intent callIntend, int result) {
        callActivityForResult(activity, callIntend, result, R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    public static void callActivityForResult(Activity activity, Intent callIntend, int result) {
        callActivityForResult(activity, callIntend, result, R.anim.n_fade_in, R.anim.hold);
    }

    public static void callActivityForResult(Activity activity, Intent callIntend, int result, int enterAnim) {
        callActivityForResult(activity, callIntend, result, enterAnim, R.anim.hold);
    }

    /**
     * lockState2 is reset before launching, so onResumeLockState can set it again on the next
     * resume. The transition is overridden right after the start call, so it applies to this
     * launch.
     */
    public static void callActivityForResult(Activity activity, Intent callIntend, int result, int enterAnim, int exitAnim) {
        lockState2 = false;
        activity.startActivityForResult(callIntend, result);
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    // ActivityForResult : ActivityResultLauncher<Intent>
    public static void animActivityForResult(Activity activity, Intent callIntend, ActivityResultLauncher<Intent> launcher) {
        callActivityForResult(activity, callIntend, launcher, R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    public static void callActivityForResult(Activity activity, Intent callIntend, ActivityResultLauncher<Intent> launcher, int enterAnim) {
        callActivityForResult(activity, callIntend, launcher, enterAnim, R.anim.hold);
    }

    /**
     * The same flow as the request-code version, but the result is delivered to the launcher's
     * registered callback.
     */
    public static void callActivityForResult(Activity activity, Intent callIntend, ActivityResultLauncher<Intent> launcher,
                                             int enterAnim, int exitAnim) {
        lockState2 = false;
        launcher.launch(callIntend);
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Sets lockState2 when any lock is configured: a pattern of at least PASSCODE_LENGTH cells, a
     * password of exactly that length, or fingerprint. It does so only when LOGIN_CHECK_ONE is
     * false and lockState2 is not already set. The method never clears the flag; the
     * activity-launch helpers do.
     */
    public static void onResumeLockState(Activity activity) {
        String pattern = pref.getString("LOGIN_PATTERN", "");
        String password = pref.getString("LOGIN_PASSWORD", "");
        boolean isFingerprint = pref.getBoolean("LOGIN_FINGERPRINT", false);
        boolean isCheck = pref.getBoolean("LOGIN_CHECK_ONE", false);

        if ((pattern.length() >= PASSCODE_LENGTH|| password.length() == PASSCODE_LENGTH || isFingerprint)
                && !isCheck && !lockState2) {
            lockState2 = true;
        }
    }

    public static final int CALENDAR = 0;
    public static final int RANKING = 1;
    public static final int CROWN = 2;

    /**
     * Starts at -1, which matches none of CALENDAR, RANKING or CROWN.
     */
    public static int currentView = -1;
    public static boolean isPremium() {
        // Premium is just the saved boolean under the REMOVE_ADS key, false when it was never set.
        return pref.getBoolean(REMOVE_ADS, false);
    }

    public static String getVersionName(Context context) {
        String version = "";
        // Returns an empty string when the package lookup fails.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static void sendEmail(Activity activity) {
        String version = null;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // The body is built as diagnostic text with locale, OS release, version code, device
            // brand and model, and screen height by width, followed by blank lines for the user's
            // message.
            version = "Locale : " + activity.getResources().getConfiguration().locale.toString()+ "\n"
                    + " OS / App : android " + Build.VERSION.RELEASE + " / "
                    + activity.getApplication().getPackageManager()
                    .getPackageInfo(activity.getApplication().getPackageName(), 0).versionCode + "\n"
                    + " Device : " + Build.BRAND + " / " + Build.MODEL + "\n"
                    + " Screen : " + activity.getResources().getDisplayMetrics().heightPixels
                    + " x " + activity.getResources().getDisplayMetrics().widthPixels + "\n\n\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser mostly to mail apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"}); // 이메일주소
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.setting_032));
        emailIntent.putExtra(Intent.EXTRA_TEXT, version);
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.setting_033)));
    }

    public static void goAppsPage(Activity activity) {
        final String appPackageName = activity.getPackageName();

        // Tries the Play Store app scheme first; the browser URL is used only when no activity
        // handles market links.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            // if there is no Google Play on device
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static int getPrimaryColor() {
        // Returns a color resource id, not a resolved color; callers must resolve it through a
        // context.
        return R.color.colorPrimary;
    }

    /**
     * Numbers 1 to 4 select specific bundled sounds. Every other number, including the default 0
     * from initMediaPlayer, falls back to R.raw.smile.
     */
    public static int getTodoSound(int soundNo) {
        if (soundNo == 1) {
            return R.raw.mixkit;
        } else if (soundNo == 2) {
            return R.raw.robo;
        } else if (soundNo == 3) {
            return R.raw.notification;
        } else if (soundNo == 4) {
            return R.raw.happy;
        } else {
            return R.raw.smile;
        }
    }

    public static final int REQUEST_SAF_DIR = 8002;
    public static final int REQUEST_SAF_FILE = 8003;

    public static final int RESULT_NONE = 100;
    public static final int RESULT_SETTINGS = 110;

    public static final String REMOVE_ADS = "remove_ads_2023_10";

    // Holiday calendars
    public static ArrayList<String> koholidaysName = new ArrayList<>();
    public static ArrayList<String> koholidaysDate = new ArrayList<>();
    public static ArrayList<String> holidaysName = new ArrayList<>();
    public static ArrayList<String> holidaysDate = new ArrayList<>();

    public static final int REQUEST_POST_NOTIFICATIONS = 9208;
}
