/*
 * Drives the app from its launcher activity through Drive backup, Drive restore and holiday
 * download, then checks the results in the `server` held by `GDriveHost` and in the live database.
 * Each test first sets preferences or seeds server folders, then launches. It clicks real views
 * and waits with `until` and `settle` for background work before asserting. The first test chains
 * four steps in one session: a backup at start, a backup after a change, restoring a newer remote
 * file, and an account switch. Each of those steps depends on the backup count the one before it
 * left. Two static helpers walk the calendar's view tree and format today's date for the holiday
 * colour check.
 */
package com.garvevik.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.calendar.CalendarDayView;
import com.garvevik.host.ShadowGoogleAuthUtil;
import com.garvevik.intro.IntroActivity;
import com.garvevik.dialog.SyncDialog;
import com.garvevik.habitx.R;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Drive sync, its settings and restore, and the intro's Drive restore, from the app's start against the Google stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GDriveSyncTest extends GDriveHost {

    @Test
    public void syncBacksUpAtStartAfterChangesAndRestoresTheNewerDrive() throws Exception {
        syncUser();
        habit("Walk");
        Activity calendar = AppHost.launch();
        // The start sync runs off the main thread, so the count is polled until the first file
        // appears rather than read once.
        until(() -> backups().size() == 1);                        // automatic sync at start: first backup
        settle();
        // The backup is looked up by title inside Habitx/backup, so its id and bytes come from the
        // server, not from the app's state.
        String first = server.findId("Habitx", "backup", backups().get(0));
        byte[] firstBytes = server.getContent(first);
        // The uploaded file must equal the database on disk byte for byte.
        assertArrayEquals(liveDb(), firstBytes);
        // The description holds only the stamp, and prefixing "habitx." must rebuild the title:
        // description 20250101000000 gives habitx.20250101000000.
        assertEquals(backups().get(0), "habitx." + server.getMetadata(first).get("description").getAsString());
        // SYNC_NAME records the account the last sync went to; the last step of this test checks
        // that it moves to the new account.
        assertEquals(ACCOUNT, Utils.pref.getString("SYNC_NAME", ""));

        // A second upload within the same second would carry the same stamp as the first.
        Thread.sleep(1100);                                        // stamps are per second
        calendar.findViewById(R.id.calendar_add_button).performClick();   // a change: add a habit
        AppHost.idle();
        Activity add = open(calendar);
        ((EditText) add.findViewById(R.id.habit_title)).setText("Read");
        add.findViewById(R.id.habit_save).performClick();
        AppHost.idle();
        returnResult(calendar, add);
        until(() -> backups().size() == 2);                        // backup after the change
        settle();
        // The habit saved through the add screen is in the live database before anything is
        // restored.
        assertTrue(habitTitles().contains("Read"));

        // a newer backup from another device (the first one's data): the drawer's sync restores it
        server.createFile(server.findId("Habitx", "backup"), "habitx.20991231000000", "20991231000000", firstBytes);
        calendar.findViewById(R.id.sync_layout).performClick();
        until(() -> !habitTitles().contains("Read"));
        settle();
        assertEquals(Collections.singletonList("Walk"), habitTitles());
        // The restore adds no file: the count stays at three, two uploads plus the one created
        // here.
        assertEquals(3, backups().size());

        // account changed to one whose Drive has backups: SyncDialog asks; "upload this device's data"
        Utils.savePrefs("ACCOUNT_NAME", "other@example.com");
        // The static service is cleared, so the next sync cannot reuse the object built while
        // ACCOUNT was current.
        SyncActivity.mService = null;
        Thread.sleep(1100);
        calendar.findViewById(R.id.sync_layout).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SyncDialog);
        dialog.findViewById(R.id.radio91).performClick();
        dialog.findViewById(R.id.positive).performClick();
        // Confirming the choice uploads into the same backup folder, giving a fourth file.
        until(() -> backups().size() == 4);
        settle();
        // After the upload, SYNC_NAME follows ACCOUNT_NAME to the new account.
        assertEquals("other@example.com", Utils.pref.getString("SYNC_NAME", ""));
    }

    @Test
    public void settingsTurnsDriveSyncOnWithAnAccountAndAllowsMobileData() throws Exception {
        // Marking the intro as seen lets launch reach the calendar; the intro test below launches
        // without it and gets IntroActivity.
        Utils.savePrefs("isIntro", true);
        // The device reports a mobile connection, so the first sync is refused until SYNC_USE_DATA
        // is set.
        network(ConnectivityManager.TYPE_MOBILE);
        Activity calendar = AppHost.launch();
        Activity settings = settings(calendar);

        settings.findViewById(R.id.sync_gDrive).performClick();          // on: permission, then account picker
        AppHost.idle();
        allowAccounts(settings, 301);
        // Once the permission is granted, the picker's answer reports REQUEST_ACCOUNT_PICKER; the
        // pick turns SYNC_GDRIVE on and stores the account.
        assertEquals(SyncActivity.REQUEST_ACCOUNT_PICKER, answer(settings, account(ACCOUNT)).requestCode);
        assertTrue(Utils.pref.getBoolean("SYNC_GDRIVE", false));
        assertEquals(ACCOUNT, Utils.pref.getString("ACCOUNT_NAME", null));
        assertTrue(AppHost.texts(settings.findViewById(R.id.sync_gDrive)).contains(ACCOUNT));

        calendar.findViewById(R.id.sync_layout).performClick();          // mobile data not allowed yet
        settle();
        // On a mobile network the refusal shows only as the sync_10 toast, and no file reaches the
        // server.
        assertTrue(toast().contains(settings.getString(R.string.sync_10)));
        assertTrue(backups().isEmpty());

        AppHost.idle();
        // The mobile-data switch sets its pref on the click alone, with no dialog or picker.
        settings.findViewById(R.id.sync_usedata).performClick();
        assertTrue(Utils.pref.getBoolean("SYNC_USE_DATA", false));
        calendar.findViewById(R.id.sync_layout).performClick();
        until(() -> backups().size() == 1);
        settle();

        AppHost.idle();
        // A second click on the same row turns sync off; the drawer's sync then only shows the
        // deco_032 toast, so nothing is awaited.
        settings.findViewById(R.id.sync_gDrive).performClick();          // off
        assertFalse(Utils.pref.getBoolean("SYNC_GDRIVE", true));
        calendar.findViewById(R.id.sync_layout).performClick();
        AppHost.idle();
        assertTrue(toast().contains(settings.getString(R.string.deco_032)));
    }

    /** Two Drive backups: older = {Walk}, newer = {Walk, Read}; the live database then also holds Swim. */
    void seedBackups() throws Exception {
        // The folders are made on the server directly, Habitx at the root and backup inside it,
        // the same path the first test finds by name.
        String backup = server.createFolder(server.createFolder(null, "Habitx"), "backup");
        habit("Walk");
        server.createFile(backup, "habitx.20250101000000", null, liveDb());   // no description: stamp from the title
        habit("Read");
        // The newer file has a description and the older one has none, so both ways of reading a
        // stamp are exercised.
        server.createFile(backup, "habitx.20250202000000", "20250202000000", liveDb());
        // Swim exists only in the live database, so after any restore the titles show which backup
        // was applied.
        habit("Swim");
    }

    @Test
    public void settingsRestoresAChosenDriveBackup() throws Exception {
        Utils.savePrefs("isIntro", true);
        seedBackups();
        Activity calendar = AppHost.launch();
        Activity settings = settings(calendar);
        settings.findViewById(R.id.restore_gDrive).performClick();
        AppHost.idle();
        allowAccounts(settings, 302);
        Activity restore = open(settings);
        // The restore screen asks for the account itself, under REQUEST_SERVICE_ACCOUNT_PICKER.
        assertEquals(Utils.REQUEST_SERVICE_ACCOUNT_PICKER, answer(restore, account(ACCOUNT)).requestCode);    // account picker
        ListView list = restore.findViewById(R.id.gdriveList);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);   // header + 2 rows, newest first
        // Position 1 is the first real row after the header, and newest-first puts the
        // 20250202000000 file there.
        assertEquals("habitx.20250202000000", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.gdrive_name)).getText().toString());

        View older = list.getAdapter().getView(2, null, list);
        // The older file has no description, yet its date text is format3 of the stamp taken from
        // its title.
        assertEquals(DateUtils.format3("20250101000000"), ((TextView) older.findViewById(R.id.gdrive_date)).getText().toString());
        list.performItemClick(older, 2, 2);                                               // restore the older one
        // Confirming the dialog starts the download; the restore screen finishes on its own once
        // it is applied.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        until(restore::isFinishing);
        returnResult(settings, restore);
        assertTrue(toast().contains(settings.getString(R.string.backup_51)));
        settings.findViewById(R.id.toolbar_close).performClick();
        AppHost.idle();
        // The calendar reads the restored database only after settings returns, so titles are
        // checked last: only Walk, from the older backup.
        returnResult(calendar, settings);
        assertEquals(Collections.singletonList("Walk"), habitTitles());
    }

    @Test
    public void introRestoresTheNewestDriveBackup() throws Exception {
        seedBackups();
        for (com.garvevik.sqlite.table.Habit h : Utils.db.getAllHabitList()) Utils.db.deleteHabit(h);   // a fresh phone
        Activity intro = AppHost.launch();
        assertTrue(intro instanceof IntroActivity);
        intro.findViewById(R.id.intro_account).performClick();
        AppHost.idle();
        // On the intro the permission request comes with REQUEST_GET_ACCOUNT.
        allowAccounts(intro, Utils.REQUEST_GET_ACCOUNT);
        answer(intro, account(ACCOUNT));
        // After the account, the intro opens the restore screen, which offers no choice and
        // applies the newest backup.
        Activity restore = open(intro);
        until(restore::isFinishing);
        returnResult(intro, restore);
        // Returning the restore result makes the intro start the calendar and save isIntro as
        // done; the titles are those of the newer backup, without Swim.
        Activity calendar = open(intro);
        assertTrue(calendar instanceof CalendarActivity);
        assertEquals(Arrays.asList("Walk", "Read"), habitTitles());
        assertTrue(Utils.pref.getBoolean("isIntro", false));
    }

    @Test
    public void holidaysChosenInSettingsAreDownloadedAndShownRed() throws Exception {
        Utils.savePrefs("isIntro", true);
        ShadowGoogleAuthUtil.requireConsent();                      // first use of the Calendar scope
        Activity calendar = AppHost.launch();
        Activity settings = settings(calendar);
        settings.findViewById(R.id.holiday_list).performClick();
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.holidays_list);
        rows.scrollToPosition(26);                                  // Feriados Portugueses
        AppHost.idle();
        rows.findViewHolderForAdapterPosition(26).itemView.performClick();
        AppHost.idle();
        dialog.findViewById(R.id.toolbar_close).performClick();
        AppHost.idle();
        // Row 26 is saved as Holiday_26 in CountryList, and the same index is the pref key read
        // below for the downloaded dates.
        assertEquals("Holiday_26", Utils.pref.getString("CountryList", ""));
        assertEquals(1000, answer(settings, account(ACCOUNT)).requestCode);   // account picker
        // The consent request is started later, so the test polls for it before granting consent
        // and answering.
        until(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowGoogleAuthUtil.grantConsent();
        assertEquals(1001, answer(settings, null).requestCode);               // consent
        // Waiting until the value under "26" holds a ':' means the download has written its
        // result.
        until(() -> Utils.pref.getString("26", "").contains(":"));
        assertTrue(Utils.pref.getString("26", "").contains("_2026-12-25"));
        settings.findViewById(R.id.toolbar_close).performClick();
        AppHost.idle();
        returnResult(calendar, settings);
        AppHost.idle();

        // holidays counts the days checked; the assertion after the loop needs at least one, so
        // the loop cannot pass with nothing to check.
        int red = ContextCompat.getColor(calendar, R.color.red_c), holidays = 0;
        for (CalendarDayView day : dayViews(calendar.getWindow().getDecorView(), new ArrayList<>())) {
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getDay().getDay().getTime());
            // Only enabled holidays other than today must show red_c; the date string doubles as
            // the failure message.
            if (day.isEnabled() && Utils.holidaysDate.contains(date) && !date.equals(today())) {
                holidays++;
                assertEquals(date, red, ((TextView) day.findViewById(R.id.calendar_day)).getCurrentTextColor());
            }
        }
        assertTrue(holidays > 0);
    }

    /**
     * Locale.US keeps the digits and format the same as the yyyy-MM-dd strings in holidaysDate,
     * whatever the device locale.
     */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
    }

    /**
     * Walks the view tree depth first and collects each CalendarDayView without looking inside it;
     * the same list is filled on every call and returned.
     */
    static List<CalendarDayView> dayViews(View v, List<CalendarDayView> out) {
        if (v instanceof CalendarDayView) out.add((CalendarDayView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dayViews(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
