package com.garvevik.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Jobs 21, 25, 26 and 27: the settings rows, local restore and the info screens, from the calendar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenJobsTest {

    /** The media store's notification sounds, as the system ringtone picker's answer points to them. */
    public static class Sounds extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.newRow().add("_id", uri.getLastPathSegment()).add("title", "Chime");
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "chime.ogg"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Activity calendar;

    /** Notes the newest instance of each activity class (a theme change makes them again). */
    static class ActivityCreated implements Application.ActivityLifecycleCallbacks {
        final Map<Class<?>, Activity> created;
        ActivityCreated(Map<Class<?>, Activity> created) { this.created = created; }
        @Override public void onActivityCreated(Activity a, Bundle b) { created.put(a.getClass(), a); }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    @Before
    public void start() {
        AppHost.app();
        Utils.savePrefs("isIntro", true);
        // the device plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        AppHost.idle();
        return AppHost.follow(from);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        AppHost.idle();
    }

    static String text(View v) {
        return AppHost.texts(v).replaceAll(" \\|$", "");
    }

    /** Closes a screen and hands its result to the one below, as Android does. */
    static void back(Activity caller, Activity screen) {
        screen.findViewById(R.id.toolbar_close).performClick();
        AppHost.idle();
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppHost.idle();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    @Test
    public void job21_settingsRowsAreSavedAndReachTheCalendar() {
        Robolectric.setupContentProvider(Sounds.class, "media");
        Habit walk = new Habit();
        walk.setTitle("Evening walk");
        walk.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        walk.setEndDate("0"); walk.setTime("19:30"); walk.setReminder("0"); walk.setRepeat(""); walk.setRule("");
        walk.setCategory("category_01―#734ACC"); walk.setPoint("5"); walk.setNote(""); walk.setItems("");
        Utils.db.CreateHabit(walk);
        calendar = AppHost.launch();
        assertTrue(text(calendar.getWindow().getDecorView()).contains("Evening walk | 07:30 pm"));
        Activity settings = open(calendar, R.id.nav_settings);
        assertEquals(SettingsActivity.class, settings.getClass());

        click(settings, R.id.start_week);
        Dialog week = dialog();
        assertEquals("First day of the week | Sunday | Saturday | Monday | Cancel | OK", text(week.getWindow().getDecorView()));
        click(week, R.id.radio_03);
        click(week, R.id.positive);
        assertEquals(2, Utils.pref.getInt("FIRST_DAY_OF_WEEK", 1));
        assertTrue(text(settings.findViewById(R.id.start_week)).endsWith("Monday"));

        click(settings, R.id.date_format);
        click(dialog(), R.id.radio_01);
        click(dialog(), R.id.positive);
        assertEquals(0, Utils.pref.getInt("DATE_FORMAT", 4));

        click(settings, R.id.time_format);
        assertTrue(Utils.pref.getBoolean("TIME_FORMAT", false));
        click(settings, R.id.todo_ask);
        assertTrue(Utils.pref.getBoolean("TODO_ASK", false));

        // sound: off, then on with a bundled sound, then a sound picked from the device
        click(settings, R.id.todo_sound);
        assertFalse(Utils.pref.getBoolean("TODO_SOUND", true));
        click(settings, R.id.todo_sound);
        click(dialog(), R.id.radio_03);
        click(dialog(), R.id.positive);
        assertTrue(Utils.pref.getBoolean("TODO_SOUND", false));
        assertEquals(2, Utils.pref.getInt("TODO_SOUND_NO", 0));

        click(settings, R.id.todo_sound);
        click(settings, R.id.todo_sound);
        click(dialog(), R.id.radio_06);
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        AppHost.idle();
        assertEquals(-1, Utils.pref.getInt("TODO_SOUND_NO", 0));
        assertEquals(chime.toString(), Utils.pref.getString("TODO_SOUND_URI", ""));
        assertEquals("Completion sound | Check sound Chime", text(settings.findViewById(R.id.todo_sound)));

        click(settings, R.id.noti_title);
        assertTrue(text(dialog().getWindow().getDecorView()).startsWith("If reminders do not arrive"));
        click(dialog(), R.id.positive);
        click(settings, R.id.noti_settings);
        Intent noti = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, noti.getAction());
        assertEquals(settings.getPackageName(), noti.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        back(calendar, settings);
        assertEquals(calendar.getString(R.string.calendar_09).substring(0, 3),
                ((TextView) calendar.findViewById(R.id.calendar_week_0)).getText().toString());
        assertTrue(((TextView) calendar.findViewById(R.id.calendar_list_date)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d.*"));
        assertTrue(text(calendar.getWindow().getDecorView()), text(calendar.getWindow().getDecorView()).contains("Evening walk | 19:30"));
        assertTrue(Utils.isHabitSound);
        assertNotNull(Utils.mediaPlayer);

        // dark theme: both screens are made again in the dark theme
        Map<Class<?>, Activity> created = new HashMap<>();
        ((Application) calendar.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityCreated(created));
        settings = open(calendar, R.id.nav_settings);
        click(settings, R.id.theme_dark);
        assertTrue(Utils.pref.getBoolean("THEME_DARK", false));
        assertFalse(Utils.pref.getBoolean("THEME_SYSTEM", true));
        Activity dark = created.get(CalendarActivity.class);
        assertTrue(calendar.isDestroyed() && dark != calendar);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(text(created.get(SettingsActivity.class).findViewById(R.id.theme_dark)), ((SettingsLayout) created.get(SettingsActivity.class).findViewById(R.id.theme_dark)).isChecked());
    }

    static void shot(Dialog d, String name) throws Exception {
        View root = d.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2220, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1080, Math.max(1, root.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        c.drawColor(0xff808080);
        root.draw(c);
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(out)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, f); }
    }

    static Habit saveHabit(String title) {
        Habit h = new Habit();
        h.setTitle(title);
        h.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        h.setEndDate("0"); h.setTime("07:00"); h.setReminder("0"); h.setRepeat(""); h.setRule("");
        h.setCategory("category_01―#734ACC"); h.setPoint("5"); h.setNote(""); h.setItems("");
        Utils.db.CreateHabit(h);
        return h;
    }

    @Test
    public void job25_longPressOnImportRestoresALocalBackup_keepingTheNewestTen() throws Exception {
        Habit swim = saveHabit("Swim");
        File live = PathUtils.DATA_DIRECTORY_DATABASE;
        for (int i = 0; i < 12; i++)
            Files.copy(live.toPath(), new File(PathUtils.DIRECTORY_BACKUP, String.format(Locale.US, "habitx.202401%02d093000", i + 1)).toPath());
        Utils.db.deleteHabit(Utils.db.getAllHabitList().get(0));
        saveHabit("Run");
        calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);

        settings.findViewById(R.id.restore_storage).performLongClick();
        AppHost.idle();
        Dialog list = dialog();
        ListView backups = list.findViewById(R.id.restore_list);
        shot(list, "i6-restore-db");
        assertEquals(10, backups.getAdapter().getCount() - 1); // header row + newest ten
        assertEquals(10, new File(PathUtils.DIRECTORY_BACKUP).list().length);
        assertFalse(new File(PathUtils.DIRECTORY_BACKUP, "habitx.20240101093000").exists());
        View newest = backups.getAdapter().getView(1, null, backups);
        assertTrue(text(newest), text(newest).startsWith("habitx.20240112093000"));

        backups.performItemClick(newest, 1, 1);
        AppHost.idle();
        Dialog confirm = dialog();
        shot(confirm, "i6-restore-confirm");
        assertTrue(text(confirm.getWindow().getDecorView()).startsWith("Restore backup"));
        click(confirm, R.id.positive);
        assertFalse(list.isShowing());
        assertEquals("Restore complete.", toast());

        back(calendar, settings);
        String shown = text(calendar.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Swim") && !shown.contains("Run"));
    }

    @Test
    public void job27_aboutOtherAppsRatingAndMail() throws Exception {
        calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);

        click(settings, R.id.toolbar_menu);
        Dialog apps = dialog();
        shot(apps, "i6-info-apps");
        click(apps, R.id.goToViviBook);
        assertEquals("market://details?id=com.enex7.vivibook", shadowOf(settings).getNextStartedActivity().getDataString());
        click(apps, R.id.toolbar_close);

        Activity about = open(settings, R.id.info_about);
        assertEquals(InfoAboutActivity.class, about.getClass());
        AppHost.screenshot(about, "i6-about");
        assertEquals(Utils.getVersionName(about), ((TextView) about.findViewById(R.id.habitx_version)).getText().toString());
        click(about, R.id.check_update);
        assertEquals("market://details?id=" + about.getPackageName(), shadowOf(about).getNextStartedActivity().getDataString());
        click(about, R.id.open_license);
        shot(dialog(), "i6-license");
        assertTrue(dialog().isShowing());
        click(dialog(), R.id.toolbar_close);
        assertFalse(dialog().isShowing());
        click(about, R.id.toolbar_close);
        assertTrue(about.isFinishing());

        click(settings, R.id.rating);
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, R.id.email);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
