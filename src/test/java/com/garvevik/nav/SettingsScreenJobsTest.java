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
import android.widget.TextView;
import android.widget.Toast;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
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
}
