package com.garvevik.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.HabitAddActivity;
import com.garvevik.habitx.R;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 28-30 and the intro's Drive restore, from the app's start against the Google stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GDriveJobsI7Test extends GDriveI7Host {

    @Test
    public void job29_syncBacksUpAtStartAfterChangesAndRestoresTheNewerDrive() throws Exception {
        syncUser();
        habit("Walk");
        Activity calendar = AppHost.launch();
        assertTrue(calendar instanceof CalendarActivity);
        until(() -> backups().size() == 1);                        // automatic sync at start: first backup
        settle();
        String first = backups().get(0);
        byte[] firstBytes = server.getContent(server.findId("Habitx", "backup", first));
        assertArrayEquals(liveDb(), firstBytes);
        assertEquals(first.substring(7), server.getMetadata(server.findId("Habitx", "backup", first)).get("description").getAsString());
        assertEquals(ACCOUNT, Utils.pref.getString("SYNC_NAME", ""));

        Thread.sleep(1100);                                        // stamps are per second
        calendar.findViewById(R.id.calendar_add_button).performClick();   // a change: add a habit
        AppHost.idle();
        Activity add = AppHost.follow(calendar);
        assertTrue(add instanceof HabitAddActivity);
        ((EditText) add.findViewById(R.id.habit_title)).setText("Read");
        add.findViewById(R.id.habit_save).performClick();
        AppHost.idle();
        returnResult(calendar, add);
        until(() -> backups().size() == 2);                        // backup after the change
        settle();
        assertTrue(habitTitles().contains("Read"));

        // another device uploaded a newer backup (the first one's data): the drawer's sync restores it
        server.createFile(backupFolder(), "habitx.20991231000000", "20991231000000", firstBytes);
        calendar.findViewById(R.id.sync_layout).performClick();
        until(() -> !habitTitles().contains("Read"));
        settle();
        assertEquals(java.util.Collections.singletonList("Walk"), habitTitles());
        assertEquals(3, backups().size());

        // account changed to one whose Drive has backups: SyncDialog asks; "upload this device's data"
        Utils.savePrefs("ACCOUNT_NAME", "other@example.com");
        SyncActivity.mService = null;
        Thread.sleep(1100);
        calendar.findViewById(R.id.sync_layout).performClick();
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.garvevik.dialog.SyncDialog);
        dialog.findViewById(R.id.radio91).performClick();
        dialog.findViewById(R.id.positive).performClick();
        until(() -> backups().size() == 4);
        settle();
        assertEquals("other@example.com", Utils.pref.getString("SYNC_NAME", ""));
    }

    @Test
    public void job28_settingsTurnsDriveSyncOnWithAnAccountAndAllowsMobileData() throws Exception {
        Utils.savePrefs("isIntro", true);
        network(ConnectivityManager.TYPE_MOBILE);
        Activity calendar = AppHost.launch();
        calendar.findViewById(R.id.nav_settings).performClick();
        AppHost.idle();
        Activity settings = AppHost.follow(calendar);

        settings.findViewById(R.id.sync_gDrive).performClick();          // on: permission, then account picker
        AppHost.idle();
        allowAccounts(settings, 301);
        assertEquals(SyncActivity.REQUEST_ACCOUNT_PICKER, answer(settings, account(ACCOUNT)).requestCode);
        assertTrue(Utils.pref.getBoolean("SYNC_GDRIVE", false));
        assertEquals(ACCOUNT, Utils.pref.getString("ACCOUNT_NAME", null));
        assertTrue(AppHost.texts(settings.findViewById(R.id.sync_gDrive)).contains(ACCOUNT));

        calendar.findViewById(R.id.sync_layout).performClick();          // mobile data not allowed yet
        settle();
        assertTrue(toast().contains(settings.getString(R.string.sync_10)));
        assertTrue(backups().isEmpty());

        AppHost.idle();
        settings.findViewById(R.id.sync_usedata).performClick();
        assertTrue(Utils.pref.getBoolean("SYNC_USE_DATA", false));
        calendar.findViewById(R.id.sync_layout).performClick();
        until(() -> backups().size() == 1);
        settle();

        AppHost.idle();
        settings.findViewById(R.id.sync_gDrive).performClick();          // off
        assertTrue(!Utils.pref.getBoolean("SYNC_GDRIVE", true));
        calendar.findViewById(R.id.sync_layout).performClick();
        AppHost.idle();
        assertTrue(toast().contains(settings.getString(R.string.deco_032)));
    }
}
