/*
 * Drives the settings screen reached from the calendar's drawer under Robolectric, clicking real
 * views and reading back what the app stored in Utils.pref and the database and what the calendar
 * shows. The static helpers carry the steps between screens. click performs a click and idles the
 * looper, open follows the activity a click started, and dialog picks up the newest dialog. answer
 * and back hand results to the waiting activity the way the system would, and text turns a window
 * or view into its visible strings. Every test first runs startApp through the @Before hook.
 */
package com.garvevik.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.host.DocumentsStandIn;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.sync.DbExportRestore;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** From the calendar's drawer: settings rows, local restore, info screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The calendar activity of the running test, reassigned at each launch.
     */
    static Activity calendar;

    @Before
    public void start() {
        startApp();
    }

    /**
     * Brings the application up and marks the intro as seen, so a launch lands on the calendar
     * rather than on the intro pages.
     */
    public static void startApp() {
        AppHost.app();
        Utils.savePrefs("isIntro", true);
    }


    /**
     * Clicks id on from and returns the activity that the click started, as AppHost.follow
     * resolves it.
     */
    public static Activity open(Activity from, int id) {
        click(from, id);
        return AppHost.follow(from);
    }

    /** Clicks a view of an activity or a dialog and lets the app run. */
    public static void click(Object screen, int id) {
        (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id)).performClick();
        // Idling runs the work the click posted, so dialogs, toasts and preference writes are in
        // place before the caller asserts.
        AppHost.idle();
    }

    /**
     * The newest dialog shown so far; a closed dialog stays the latest until another is shown,
     * which the license check relies on when it expects isShowing to be false.
     */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Object v) {
        // A Dialog or an Activity is read through its window's decor view; any other argument must
        // be a View, or the cast throws.
        View view = v instanceof Dialog ? ((Dialog) v).getWindow().getDecorView()
                : v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
        // The regex strips one trailing " |", so the text of a whole screen can be compared
        // exactly; for example "Cancel | OK |" becomes "Cancel | OK".
        return AppHost.texts(view).replaceAll(" \\|$", "");
    }

    /** Answers the request an activity just made (a picker) as the system does. */
    public static void answer(Activity a, String action, Intent data) {
        // Takes the next pending start-for-result from the shadow and checks its action before
        // delivering RESULT_OK with data, as a system picker would.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
        AppHost.idle();
    }

    /** Closes a screen and hands its result to the one below, as Android does. */
    public static void back(Activity caller, Activity screen) {
        // Closes the screen through its toolbar button, then passes the screen's own intent,
        // result code and result data to the caller by hand, because the shadow does not pass them
        // on by itself.
        click(screen, R.id.toolbar_close);
        // The result is read only after the screen has finished, so this fails early if the close
        // button did not finish it.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppHost.idle();
    }

    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the toast_msg view of the app's custom toast layout; returns null when no toast
        // has been shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    /** A habit of the given day (days back from today); a timed one counts as done. */
    public static void saveHabit(String title, int daysAgo, String time, String repeat, String rule) {
        // Counts back from today: daysAgo 1 gives yesterday's date in yyyy-MM-dd.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        Habit h = new Habit();
        h.setTitle(title); h.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
        h.setEndDate("0"); h.setTime(time); h.setReminder("0"); h.setRepeat(repeat); h.setRule(rule); h.setPoint("5");
        // A time of "0" saves status 0; any other time saves status 1.
        h.setCategory("category_01―#734ACC"); h.setNote(title + " note"); h.setItems(""); h.setStatus(time.equals("0") ? 0 : 1);
        Utils.db.CreateHabit(h);
    }

    @Test
    public void settingsRowsAreSavedAndReachTheCalendar() {
        Robolectric.setupContentProvider(DocumentsStandIn.class, "media"); // the ringtone picker's sounds
        saveHabit("Evening walk", 0, "19:30", "", "");
        calendar = AppHost.launch();
        // 19:30 shows as 07:30 pm while the 24-hour switch is still off.
        assertTrue(text(calendar).contains("Evening walk | 07:30 pm"));
        Activity settings = open(calendar, R.id.nav_settings);

        click(settings, R.id.start_week);
        Dialog week = dialog();
        // The choices run Sunday, Saturday, Monday, so radio_03 is Monday, which is stored as
        // Calendar.MONDAY, 2.
        assertEquals("First day of the week | Sunday | Saturday | Monday | Cancel | OK", text(week));
        click(week, R.id.radio_03);
        click(week, R.id.positive);
        assertEquals(2, Utils.pref.getInt("FIRST_DAY_OF_WEEK", 1));
        assertTrue(text(settings.findViewById(R.id.start_week)).endsWith("Monday"));

        click(settings, R.id.date_format);
        // radio_01 stores format 0, the year-first one that the calendar check later expects, as
        // in 2024.03.05.
        click(dialog(), R.id.radio_01);
        click(dialog(), R.id.positive);
        assertEquals(0, Utils.pref.getInt("DATE_FORMAT", 4));

        click(settings, R.id.time_format);
        assertTrue(Utils.pref.getBoolean("TIME_FORMAT", false));
        click(settings, R.id.todo_ask);
        assertTrue(Utils.pref.getBoolean("TODO_ASK", false));

        // sound: off, then on with a bundled sound, then a sound picked from the device
        click(settings, R.id.todo_sound);
        click(settings, R.id.todo_sound);
        // radio_03 is saved as sound number 2.
        click(dialog(), R.id.radio_03);
        click(dialog(), R.id.positive);
        assertTrue(Utils.pref.getBoolean("TODO_SOUND", false));
        assertEquals(2, Utils.pref.getInt("TODO_SOUND_NO", 0));

        click(settings, R.id.todo_sound);
        click(settings, R.id.todo_sound);
        // radio_06 is not a bundled sound: it starts the system ringtone picker, and the picked
        // URI is stored with -1 as the sound number.
        click(dialog(), R.id.radio_06);
        // A media URI served by the provider registered under the "media" authority at the start
        // of the test, which gives the sound the title the row then shows.
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        answer(settings, RingtoneManager.ACTION_RINGTONE_PICKER, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals(-1, Utils.pref.getInt("TODO_SOUND_NO", 0));
        assertEquals(chime.toString(), Utils.pref.getString("TODO_SOUND_URI", ""));
        assertEquals("Completion sound | Check sound Chime", text(settings.findViewById(R.id.todo_sound)));

        click(settings, R.id.noti_title);
        assertTrue(text(dialog()).startsWith("If reminders do not arrive"));
        // The help dialog is closed before the next row is clicked.
        click(dialog(), R.id.positive);
        click(settings, R.id.noti_settings);
        // The notification row opens the system's per-app notification settings for this package.
        Intent noti = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, noti.getAction());
        assertEquals(settings.getPackageName(), noti.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Once the result reaches the calendar, it shows Monday first, year-first dates and
        // 24-hour times, and the completion sound is ready in Utils.
        back(calendar, settings);
        assertEquals("Mon", text(calendar.findViewById(R.id.calendar_week_0)));
        assertTrue(text(calendar.findViewById(R.id.calendar_list_date)).matches("\\d{4}\\.\\d\\d\\.\\d\\d.*"));
        assertTrue(text(calendar), text(calendar).contains("Evening walk | 19:30"));
        assertTrue(Utils.isHabitSound);
        assertNotNull(Utils.mediaPlayer);

        // dark theme: the calendar is made again in the dark theme
        settings = open(calendar, R.id.nav_settings);
        click(settings, R.id.theme_dark);
        assertTrue(Utils.pref.getBoolean("THEME_DARK", false));
        assertFalse(Utils.pref.getBoolean("THEME_SYSTEM", true));
        // Changing the theme recreates the calendar: the old instance is destroyed, and the static
        // CalendarActivity.PopActivity now holds a new instance running in night mode.
        assertTrue(calendar.isDestroyed() && CalendarActivity.PopActivity != calendar);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, CalendarActivity.PopActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void longPressOnImportRestoresALocalBackup_keepingTheNewestTen() throws Exception {
        // Seeds Swim and copies the live database twelve times, under names stamped 1 to 12
        // January 2024 at 09:30, so every backup holds only Swim.
        saveHabit("Swim", 0, "07:00", "", "");
        File live = PathUtils.DATA_DIRECTORY_DATABASE;
        for (int i = 0; i < 12; i++)
            Files.copy(live.toPath(), new File(PathUtils.DIRECTORY_BACKUP, String.format(Locale.US, "habitx.202401%02d093000", i + 1)).toPath());
        // Swim is the only habit, so entry 0 is Swim; after this Run is the only live habit, and a
        // working restore must bring Swim back and drop Run.
        Utils.db.deleteHabit(Utils.db.getAllHabitList().get(0));
        saveHabit("Run", 0, "07:00", "", "");
        calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);

        settings.findViewById(R.id.restore_storage).performLongClick(); // the import row
        AppHost.idle();
        Dialog list = dialog();
        ListView backups = list.findViewById(R.id.restore_list);
        // Opening the list prunes the backups to ten by deleting the two oldest files, 1 and 2
        // January; the next line checks the first of them.
        assertEquals(10, backups.getAdapter().getCount() - 1); // header row + newest ten
        assertFalse(new File(PathUtils.DIRECTORY_BACKUP, "habitx.20240101093000").exists());
        // Position 1, the first row after the header, is the newest backup, 12 January, so the
        // list is sorted newest first.
        View newest = backups.getAdapter().getView(1, null, backups);
        assertTrue(text(newest), text(newest).startsWith("habitx.20240112093000"));

        backups.performItemClick(newest, 1, 1);
        AppHost.idle();
        Dialog confirm = dialog();
        assertTrue(text(confirm).startsWith("Restore backup"));
        click(confirm, R.id.positive);
        // A successful restore closes the backup list as well as the confirm dialog.
        assertFalse(list.isShowing());
        assertEquals("Restore complete.", toast());

        back(calendar, settings);
        String shown = text(calendar);
        // The calendar, reloaded from the restored database, shows Swim and no longer Run.
        assertTrue(shown, shown.contains("Swim") && !shown.contains("Run"));
    }

    @Test
    public void aBackupThatCannotBeCopiedRestoresNothing() throws Exception {
        // The backup holds only Swim. Run is then saved and exported while it still exists and
        // deleted afterwards, so the live database holds Swim alone next to an export that
        // contained Run.
        saveHabit("Swim", 0, "07:00", "", "");
        File backup = new File(PathUtils.DIRECTORY_BACKUP, "habitx.20240101093000");
        Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(), backup.toPath());
        saveHabit("Run", 0, "07:00", "", "");
        DbExportRestore.exportDb(); // the staged copy that a failed Drive upload leaves behind
        Utils.db.deleteHabit(Utils.db.getAllHabitList().stream().filter(h -> h.getTitle().equals("Run")).findFirst().get());
        calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);

        settings.findViewById(R.id.restore_storage).performLongClick();
        AppHost.idle();
        Dialog list = dialog();
        ListView backups = list.findViewById(R.id.restore_list);
        assertTrue(backup.delete()); // gone before the restore reads it
        backups.performItemClick(backups.getAdapter().getView(1, null, backups), 1, 1);
        AppHost.idle();
        click(dialog(), R.id.positive);
        // On failure the list stays open, the toast reports it, and the live data is left alone:
        // Swim only, with neither the deleted backup nor the export applied.
        assertTrue(list.isShowing());
        assertEquals("Restore failed.", toast());
        assertEquals("Swim", Utils.db.getAllHabitList().get(0).getTitle());
        assertEquals(1, Utils.db.getAllHabitList().size());
    }

    @Test
    public void aboutOtherAppsRatingAndMail() throws Exception {
        calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);

        click(settings, R.id.toolbar_menu);
        Dialog apps = dialog();
        click(apps, R.id.goToViviBook);
        assertEquals("market://details?id=com.enex7.vivibook", shadowOf(settings).getNextStartedActivity().getDataString());
        click(apps, R.id.toolbar_close);

        Activity about = open(settings, R.id.info_about);
        assertEquals(InfoAboutActivity.class, about.getClass());
        assertEquals(Utils.getVersionName(about), ((TextView) about.findViewById(R.id.habitx_version)).getText().toString());
        click(about, R.id.check_update);
        assertEquals("market://details?id=" + about.getPackageName(), shadowOf(about).getNextStartedActivity().getDataString());
        click(about, R.id.open_license);
        assertTrue(dialog().isShowing());
        click(dialog(), R.id.toolbar_close);
        // dialog() still returns the license dialog after it closes, so isShowing being false
        // shows that the close button dismissed it.
        assertFalse(dialog().isShowing());
        click(about, R.id.toolbar_close);
        // Closing about only finishes that screen; settings stays the screen for the clicks that
        // follow.
        assertTrue(about.isFinishing());

        click(settings, R.id.rating);
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, R.id.email);
        // The mail row starts a chooser, and the ACTION_SEND it wraps sits in EXTRA_INTENT with
        // one recipient address.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void dateFormats_dialogLabelSummaryAndCalendarTextAgree() {
        // Starts settings directly, without the calendar; only the dialog, the summary row and
        // DateUtils are checked.
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // Expected text for format indexes 0 to 4, for 5 March 2024: day[v] from the full-date
        // formatter and month[v] from the year-and-month one. Indexes 1 and 2 differ in day order
        // but share 03.2024 for the month.
        String[] day = {"2024.03.05", "03.05.2024", "05.03.2024", "Mar 5, 2024", "5 Mar 2024"};
        String[] month = {"2024.03", "03.2024", "03.2024", "March 2024", "March 2024"};
        int[] radios = {R.id.radio_01, R.id.radio_02, R.id.radio_03, R.id.radio_04, R.id.radio_05};
        for (int v = 0; v < 5; v++) {
            click(settings, R.id.date_format);
            Dialog d = dialog();
            // The label is read before the click, so the summary row is checked against whatever
            // wording the dialog uses.
            String label = ((TextView) d.findViewById(radios[v])).getText().toString();
            click(d, radios[v]);
            click(d, R.id.positive);
            // Radio position v is stored as DATE_FORMAT v; the default of -1 makes a missing write
            // fail.
            assertEquals(v, Utils.pref.getInt("DATE_FORMAT", -1));
            assertEquals("Date format | Dates are shown as " + label, text(settings.findViewById(R.id.date_format)));
            // DateUtils reads the stored format itself, so the same call gives day[v] after each
            // choice. The month is 0-based in this form (Calendar.MARCH is 2) but passed as "3" to
            // the two-string form.
            assertEquals(day[v], DateUtils.format(2024, Calendar.MARCH, 5, ".", true, false));
            assertEquals(month[v], DateUtils.format("2024", "3"));
        }
    }
}
