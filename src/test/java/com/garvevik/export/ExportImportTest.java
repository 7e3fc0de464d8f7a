/*
 * Robolectric tests of the export settings dialog, the backup written when the calendar is exited,
 * and restoring or importing a JSON backup, with each document picker answered by the test itself.
 * Before each test the app is started and DocumentsStandIn.install() supplies a storage root, so
 * every exported file can be checked on disk under it. allHabits snapshots the whole database in
 * export form, and a test takes it before the data leaves and compares it after the data comes
 * back. waitFor polls a folder until something lands in it, and freshDevice wipes the database and
 * preferences between the export and restore halves of a test.
 */
package com.garvevik.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garvevik.nav.SettingsScreenTest.answer;
import static com.garvevik.nav.SettingsScreenTest.back;
import static com.garvevik.nav.SettingsScreenTest.click;
import static com.garvevik.nav.SettingsScreenTest.dialog;
import static com.garvevik.nav.SettingsScreenTest.open;
import static com.garvevik.nav.SettingsScreenTest.saveHabit;
import static com.garvevik.nav.SettingsScreenTest.startApp;
import static com.garvevik.nav.SettingsScreenTest.text;
import static com.garvevik.nav.SettingsScreenTest.toast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.host.DocumentsStandIn;
import com.garvevik.habitx.R;
import com.garvevik.intro.IntroActivity;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Export folder, export on exit, import from Settings and the intro; path forms. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    static File storage;

    @Before
    public void start() throws IOException {
        startApp();
        storage = DocumentsStandIn.install();
        // Tests pick the tree "Documents", so the folder must already exist for the picked tree to
        // resolve on disk.
        new File(storage, "Documents").mkdirs();
    }

    /** Every habit as the export writes it: all fields, ids included. */
    static String allHabits() {
        // Serializing through ExportData means a single assertEquals on two such strings compares
        // every row, every field and their order at once.
        return new ExportData(RuntimeEnvironment.getApplication()).toJSonObject(Utils.db.getAllHabitList()).toString();
    }

    static File[] waitFor(File dir) {
        // Idles at most 40 times while the folder is missing (list() gives null) or empty, then
        // once more so a write that has just started can finish. The result can still be empty, or
        // null if the folder never appeared.
        for (int i = 0; i < 40 && (dir.list() == null || dir.list().length == 0); i++) AppHost.idle();
        AppHost.idle();
        return dir.listFiles();
    }

    /** A new device: no habits, no settings. */
    static void freshDevice() {
        // The database is closed before its file "habitxdb" is deleted, and the preferences are
        // cleared with commit so the change is written at once. With no preferences left, the next
        // launch opens IntroActivity, as the first test asserts.
        Utils.db.close();
        RuntimeEnvironment.getApplication().deleteDatabase("habitxdb");
        Utils.pref.edit().clear().commit();
        AppHost.app();
    }

    @Test
    public void exportFolderThenExportOnExit_andTheIntroRestoresIt() throws Exception {
        saveHabit("Read", 2, "21:00", "20240101000000", "D;0;0");
        saveHabit("Stretch", 0, "0", "", "");
        // Names are "habitx.2024010100000" + (i % 10) + i: i=0 gives "habitx.20240101000000", the
        // lowest, and i=10 gives "habitx.2024010100000010", the next lowest. With the file written
        // on exit there are 12, so the two lowest are removed.
        for (int i = 0; i < 11; i++) // older local backups; the exit keeps the newest 10
            new File(PathUtils.DIRECTORY_BACKUP, "habitx.2024010100000" + (i % 10) + i).createNewFile();
        Activity calendar = AppHost.launch(); // makes the missed daily entries: a change to save on exit
        // The snapshot is taken after the launch, so the daily entries it filled in are part of
        // what must come back from the backup.
        String before = allHabits();
        Activity settings = open(calendar, R.id.nav_settings);

        click(settings, R.id.sync_export);
        Dialog folder = dialog();
        assertEquals("No folder selected", text(folder.findViewById(R.id.export_path)));
        click(folder, R.id.toolbar_close); // closed without a folder: export stays off
        assertFalse(Utils.pref.getBoolean("SYNC_EXPORT", false));

        click(settings, R.id.sync_export);
        folder = dialog();
        // The export button fires ACTION_OPEN_DOCUMENT_TREE; answer returns the Documents tree
        // with read and write grant flags, which the dialog persists as exactly one permission.
        click(folder, R.id.export_button);
        answer(settings, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(DocumentsStandIn.tree("Documents"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Although only "Documents" was picked, the shown path ends in Habitx/backup/: the export
        // goes into that subfolder below the pick.
        assertEquals("Internal storage: Documents/Habitx/backup/", text(folder.findViewById(R.id.export_path)));
        assertEquals(1, settings.getContentResolver().getPersistedUriPermissions().size());
        click(folder, R.id.toolbar_close);
        assertTrue(Utils.pref.getBoolean("SYNC_EXPORT", false));
        // The preference keeps the tree that was picked, not the backup subfolder under it.
        assertEquals(DocumentsStandIn.tree("Documents").toString(), Utils.pref.getString("EXPORT_URI", ""));
        back(calendar, settings);

        // exit: Back, then "Exit" in the closing dialog
        ((ComponentActivity) calendar).getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        // positive is the closing dialog's Exit button; finishing the calendar this way is what
        // triggers both the export and the local backup.
        click(dialog(), R.id.positive);
        assertTrue(calendar.isFinishing());
        // The export is polled for on disk instead of being assumed to exist as soon as finish()
        // returns.
        File[] exported = waitFor(new File(storage, "Documents/Habitx/backup"));
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().matches("habitx_\\d{14}\\.jsn"));
        String[] local = new File(PathUtils.DIRECTORY_BACKUP).list();
        Arrays.sort(local);
        // 11 old backups plus the one made on exit, trimmed to the newest 10; sorting puts the
        // newest name last.
        assertEquals(10, local.length);
        assertFalse(Arrays.asList(local).contains("habitx.20240101000000"));
        // The last name is the backup written on exit: it carries the current time, so it starts
        // "habitx.20" but not "habitx.2024" like the seeded ones.
        assertTrue(local[9].startsWith("habitx.20") && !local[9].startsWith("habitx.2024"));

        // a new device restores the file from the intro
        freshDevice();
        Activity intro = AppHost.launch();
        assertEquals(IntroActivity.class, intro.getClass());
        // restore_device fires ACTION_OPEN_DOCUMENT, answered with the file exported above.
        click(intro, R.id.restore_device);
        answer(intro, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(DocumentsStandIn.document("Documents/Habitx/backup/" + exported[0].getName())));
        // The restore is polled for through DIRECTORY_TEMP; only once that folder has an entry
        // does follow move on to the next activity.
        waitFor(new File(PathUtils.DIRECTORY_TEMP));
        assertEquals(CalendarActivity.class, AppHost.follow(intro).getClass());
        // An equal string shows that ids and every field came back, including the entries made at
        // launch.
        assertEquals(before, allHabits());
    }

    @Test
    public void importFromSettings_keepsIdsAndAddsOnlyWhatIsMissing() throws Exception {
        saveHabit("Read", 1, "21:00", "", "");
        saveHabit("Stretch", 0, "0", "", "");
        new File(storage, "Documents/Habitx/backup").mkdirs();
        // Here the URI already points at the backup folder itself; the third test shows it
        // resolves to the same place as picking Documents.
        Utils.savePrefs("EXPORT_URI", DocumentsStandIn.tree("Documents/Habitx/backup").toString());
        new ExportData(RuntimeEnvironment.getApplication()).createJsonFile();
        // The first file listed is the only one, since the folder was empty before createJsonFile.
        File jsn = waitFor(new File(storage, "Documents/Habitx/backup"))[0];
        String before = allHabits();
        Utils.db.deleteHabit(Utils.db.getAllHabitList().get(0)); // a new row would get id 3, not 1

        Activity calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);
        for (String added : new String[]{"1", "0"}) { // the same file again adds nothing
            // restore_storage is Settings' import; each pass opens the same file and waits for
            // DIRECTORY_TEMP as the intro restore does.
            click(settings, R.id.restore_storage);
            answer(settings, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(DocumentsStandIn.document("Documents/Habitx/backup/" + jsn.getName())));
            waitFor(new File(PathUtils.DIRECTORY_TEMP));
            // Pass one brings back only the deleted row ("1 habits imported."), pass two finds
            // every row present ("0 habits imported.").
            assertEquals(added + " habits imported.", toast());
            // Equal to the snapshot after both passes: the restored row kept id 1, and nothing was
            // duplicated the second time.
            assertEquals(before, allHabits());
        }

        back(calendar, settings);
        // After returning, the calendar's text still lists the habit that stayed in the database
        // during the import.
        assertTrue(text(calendar).contains("Stretch"));
    }


    @Test
    public void exportFolderPathForms_shownAndUsedAlike() throws Exception {
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // The dialog is driven directly through its methods, without a picker result.
        SettingsExportDialog dialog = new SettingsExportDialog(settings);
        dialog.show();
        File jsn = new File(PathUtils.DIRECTORY_TEMP, "habitx_20240305093000.jsn");
        // Three bytes are enough to check through the file length that the whole file was copied.
        Files.write(jsn.toPath(), new byte[]{1, 2, 3});
        File landed = new File(storage, "Documents/Habitx/backup/" + jsn.getName());
        // Each of the three picks, from the parent down to the backup folder itself, must resolve
        // to the same backup folder.
        for (String picked : new String[]{"Documents", "Documents/Habitx", "Documents/Habitx/backup"}) {
            new File(storage, picked).mkdirs();
            Utils.savePrefs("EXPORT_URI", DocumentsStandIn.tree(picked).toString());
            // Both the stored preference and the dialog's text are set, so the displayed path and
            // the actual export are checked against the same pick.
            dialog.setTextExportPath(DocumentsStandIn.tree(picked).toString());
            assertEquals("Internal storage: Documents/Habitx/backup/", dialog.getPathStr());
            assertTrue(dialog.isValidPath());
            new ExportData(settings).exportBackup(jsn.getPath()); // goes where the dialog said
            assertEquals(3, landed.length());
            // Deleted so the next pick cannot pass on a copy left by the previous one.
            landed.delete();
        }
        dialog.setTextExportPath("");
        // An empty path, as when no folder was chosen, is rejected.
        assertFalse(dialog.isValidPath());
    }
}
