/*
 * Each test seeds server folders and backup files, uses SAVE_TIME to place the device's data in
 * time, then launches the app and waits with until and settle. Outcomes are read from the server's
 * folder listing, from its request log through transfers, from the SYNC_STATUS preference and from
 * the calendar's views. The server, accounts and network come from GDriveHost.
 */
package com.garvevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvevik.dialog.SyncDialog;
import com.garvevik.habitx.R;
import com.garvevik.host.ShadowGoogleAuthUtil;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules under Drive sync: newer side wins, 10 backups kept, duplicate folders, answers on the calendar, mobile data. */
@RunWith(RobolectricTestRunner.class)
public class GDriveRulesTest extends GDriveHost {

    /**
     * Counts the logged server requests that contain kind; these tests use alt=media for downloads
     * and upload/ for uploads.
     */
    int transfers(String kind) {
        int n = 0;
        for (String r : server.requestLog()) if (r.contains(kind)) n++;
        return n;
    }

    @Test
    public void syncUploadsWhenTheDeviceIsNewerAndMovesNothingWhenEqual() throws Exception {
        syncUser();
        // SAVE_TIME is the device's stamp in yyyyMMddHHmmss form.
        Utils.savePrefs("SAVE_TIME", "20260101000000");
        String backup = server.createFolder(server.createFolder(null, "Habitx"), "backup");
        server.createFile(backup, "habitx.20250101000000", null, new byte[]{1});   // older than this device; stamp from the title
        Activity calendar = AppHost.launch();
        until(() -> backups().size() == 2);                                  // device newer: uploaded
        settle();
        // No alt=media request means the older backup was never downloaded.
        assertEquals(0, transfers("alt=media"));

        // The new upload sorts last, and substring(7) drops the 7-character "habitx." prefix,
        // leaving its stamp, so the device now equals the newest backup.
        Utils.savePrefs("SAVE_TIME", backups().get(1).substring(7));         // equal: nothing moves
        int downloads = transfers("alt=media"), uploads = transfers("upload/");
        calendar.findViewById(R.id.sync_layout).performClick();
        settle();
        assertEquals(downloads, transfers("alt=media"));
        assertEquals(uploads, transfers("upload/"));
        // SYNC_STATUS true records a successful run even though nothing moved.
        assertTrue(Utils.pref.getBoolean("SYNC_STATUS", false));
    }

    @Test
    public void aBackupWhoseLocalCopyFailsShowsAFailedSync() throws Exception {
        syncUser();
        Utils.savePrefs("SAVE_TIME", "20260101000000");
        PathUtils.DATA_DIRECTORY_DATABASE = new File(PathUtils.DIRECTORY_DATABASE, "gone");  // no database to copy
        Activity calendar = AppHost.launch();
        // Waits for the run to write SYNC_STATUS at all, since on failure its value is false.
        until(() -> Utils.pref.contains("SYNC_STATUS"));
        settle();
        assertEquals(0, transfers("upload/"));
        assertFalse(Utils.pref.getBoolean("SYNC_STATUS", true));
        // A failed run leaves SAVE_TIME unchanged and shows sync_fail on the calendar.
        assertEquals("20260101000000", Utils.pref.getString("SAVE_TIME", ""));
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.sync_fail).getVisibility());
    }

    @Test
    public void backupKeepsTheNewestTen() throws Exception {
        syncUser();
        Utils.savePrefs("SAVE_TIME", "20260101000000");
        String backup = server.createFolder(server.createFolder(null, "Habitx"), "backup");
        List<String> seeded = new ArrayList<>();
        // i runs from 10 to 21, so every stamp ends in two digits and the names sort in time
        // order.
        for (int i = 10; i < 22; i++) {
            seeded.add("habitx.202001010000" + i);
            server.createFile(backup, seeded.get(i - 10), "202001010000" + i, new byte[]{1});
        }
        AppHost.launch();
        // With the new upload there are thirteen backups; keeping ten removes the three oldest,
        // 10, 11 and 12, so the wait also checks that 12 is gone.
        until(() -> backups().size() == 10 && !backups().contains("habitx.20200101000012"));
        settle();
        List<String> kept = backups();
        assertEquals(seeded.subList(3, 12), kept.subList(0, 9));             // 3 oldest deleted
        assertTrue(kept.get(9).compareTo("habitx.2026") > 0);                // the new upload
    }

    @Test
    public void duplicateFoldersStopSyncAndRestoreWithTheirError() throws Exception {
        syncUser();
        Utils.savePrefs("SAVE_TIME", "20260101000000");
        String habitx = server.createFolder(null, "Habitx");
        // Two folders named backup under one Habitx folder.
        server.createFolder(habitx, "backup");
        server.createFolder(habitx, "backup");
        Activity calendar = AppHost.launch();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SyncDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.sync_fail).getVisibility());
        assertEquals(0, transfers("upload/"));
        // While the duplicates exist, the app neither uploads nor makes another folder.
        assertEquals(2, server.listTitles(habitx).size());                    // no third folder

        Activity restore = AppHost.start(new Intent(calendar, RestoreSyncGDrive.class).putExtra("mode", 1));
        // The restore screen meets the same duplicates and shows intro_21 in its intro_05 error
        // panel.
        until(() -> restore.findViewById(R.id.intro_05).getVisibility() == View.VISIBLE);
        assertEquals(restore.getString(R.string.intro_21), ((TextView) restore.findViewById(R.id.intro_05_txt)).getText().toString());
    }

    @Test
    public void calendarTakesThePickedAccountAndTheConsentAndGoesOn() throws Exception {
        syncUser();
        // Sync is on but no account is saved, so starting sync from the calendar has to ask for
        // one.
        Utils.edit.remove("ACCOUNT_NAME").commit();
        // Starts from the launcher activity; open then picks up the calendar it starts.
        Activity splash = AppHost.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity calendar = open(splash);                                   // sync at start needs an account
        // Answering the picker with the account lets the first sync upload one backup.
        assertEquals(SyncActivity.REQUEST_ACCOUNT_PICKER, answer(calendar, account(ACCOUNT)).requestCode);
        until(() -> backups().size() == 1);
        settle();

        // From here the auth shadow requires consent, so the next sync starts a consent screen.
        // After grantConsent, answering that screen with RESULT_OK and no data lets the sync go on
        // and upload a second backup.
        ShadowGoogleAuthUtil.requireConsent();
        Utils.savePrefs("SAVE_TIME", "20990101000000");                     // a change to back up
        Thread.sleep(1100);
        calendar.findViewById(R.id.sync_layout).performClick();
        settle();
        ShadowGoogleAuthUtil.grantConsent();
        assertEquals(SyncActivity.REQUEST_AUTHORIZATION_SYNC, answer(calendar, null).requestCode);
        until(() -> backups().size() == 2);
        settle();
    }

    @Test
    public void mobileDataSettingGovernsTheRestoreScreenAndTheNetworkReceiver() throws Exception {
        Utils.savePrefs("isIntro", true);
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        Utils.savePrefs("SYNC_USE_DATA", true);                             // as the Settings switch writes it
        // The only network is mobile data.
        network(ConnectivityManager.TYPE_MOBILE);
        server.createFile(server.createFolder(server.createFolder(null, "Habitx"), "backup"), "habitx.20250101000000", "20250101000000", new byte[]{1});
        Activity calendar = AppHost.launch();
        Activity restore = AppHost.start(new Intent(calendar, RestoreSyncGDrive.class).putExtra("mode", 1));
        until(() -> ((ListView) restore.findViewById(R.id.gdriveList)).getAdapter() != null);   // listed over mobile data
        // With SYNC_USE_DATA on, the intro_05 error panel stays hidden.
        assertFalse(restore.findViewById(R.id.intro_05).getVisibility() == View.VISIBLE);

        NetworkUtils.syncStatus = "sync";                                   // while a sync runs, the network drops
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast reaches the app's connectivity receiver with no active network; with a
        // sync marked as running, it sets the status back to ready and shows sync_16 as a toast.
        calendar.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals("ready", NetworkUtils.syncStatus);
        assertTrue(toast().contains(calendar.getString(R.string.sync_16)));
    }
}
