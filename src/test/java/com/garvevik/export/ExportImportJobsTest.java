package com.garvevik.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garvevik.nav.SettingsScreenJobsTest.answer;
import static com.garvevik.nav.SettingsScreenJobsTest.back;
import static com.garvevik.nav.SettingsScreenJobsTest.click;
import static com.garvevik.nav.SettingsScreenJobsTest.dialog;
import static com.garvevik.nav.SettingsScreenJobsTest.open;
import static com.garvevik.nav.SettingsScreenJobsTest.saveHabit;
import static com.garvevik.nav.SettingsScreenJobsTest.startApp;
import static com.garvevik.nav.SettingsScreenJobsTest.text;
import static com.garvevik.nav.SettingsScreenJobsTest.toast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.activity.ComponentActivity;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.intro.IntroActivity;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 23 and 24: export folder, export on exit, import from Settings and the intro; path forms. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportJobsTest {

    static File storage;

    @Before
    public void start() throws IOException {
        startApp();
        storage = Storage.install();
        new File(storage, "Documents").mkdirs();
    }

    /** Every habit as the export writes it: all fields, ids included. */
    static String allHabits() {
        return new ExportData(RuntimeEnvironment.getApplication()).toJSonObject(Utils.db.getAllHabitList()).toString();
    }

    static File[] waitFor(File dir) {
        for (int i = 0; i < 40 && (dir.list() == null || dir.list().length == 0); i++) AppHost.idle();
        AppHost.idle();
        return dir.listFiles();
    }

    /** A new device: no habits, no settings. */
    static void freshDevice() {
        Utils.db.close();
        RuntimeEnvironment.getApplication().deleteDatabase("habitxdb");
        Utils.pref.edit().clear().commit();
        AppHost.app();
    }

    @Test
    public void job23_exportFolderThenExportOnExit_andTheIntroRestoresIt() throws Exception {
        saveHabit("Read", 2, "21:00", "20240101000000", "D;0;0");
        saveHabit("Stretch", 0, "0", "", "");
        for (int i = 0; i < 11; i++) // older local backups; the exit keeps the newest 10
            new File(PathUtils.DIRECTORY_BACKUP, "habitx.2024010100000" + (i % 10) + i).createNewFile();
        Activity calendar = AppHost.launch(); // makes the missed daily entries: a change to save on exit
        String before = allHabits();
        Activity settings = open(calendar, R.id.nav_settings);

        click(settings, R.id.sync_export);
        Dialog folder = dialog();
        assertEquals("No folder selected", text(folder.findViewById(R.id.export_path)));
        click(folder, R.id.toolbar_close); // closed without a folder: export stays off
        assertFalse(Utils.pref.getBoolean("SYNC_EXPORT", false));

        click(settings, R.id.sync_export);
        folder = dialog();
        click(folder, R.id.export_button);
        answer(settings, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(Storage.tree("Documents"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals("Internal storage: Documents/Habitx/backup/", text(folder.findViewById(R.id.export_path)));
        assertEquals(1, settings.getContentResolver().getPersistedUriPermissions().size());
        click(folder, R.id.toolbar_close);
        assertTrue(Utils.pref.getBoolean("SYNC_EXPORT", false));
        assertEquals(Storage.tree("Documents").toString(), Utils.pref.getString("EXPORT_URI", ""));
        back(calendar, settings);

        // exit: Back, then "Exit" in the closing dialog
        ((ComponentActivity) calendar).getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        click(dialog(), R.id.positive);
        assertTrue(calendar.isFinishing());
        File[] exported = waitFor(new File(storage, "Documents/Habitx/backup"));
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().matches("habitx_\\d{14}\\.jsn"));
        String[] local = new File(PathUtils.DIRECTORY_BACKUP).list();
        Arrays.sort(local);
        assertEquals(10, local.length);
        assertFalse(Arrays.asList(local).contains("habitx.20240101000000"));
        assertTrue(local[9].startsWith("habitx.20") && !local[9].startsWith("habitx.2024"));

        // a new device restores the file from the intro
        freshDevice();
        Activity intro = AppHost.launch();
        assertEquals(IntroActivity.class, intro.getClass());
        click(intro, R.id.restore_device);
        answer(intro, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Storage.document("Documents/Habitx/backup/" + exported[0].getName())));
        waitFor(new File(PathUtils.DIRECTORY_TEMP));
        assertEquals(CalendarActivity.class, AppHost.follow(intro).getClass());
        assertEquals(before, allHabits());
    }

    @Test
    public void job24_importFromSettings_keepsIdsAndAddsOnlyWhatIsMissing() throws Exception {
        saveHabit("Read", 1, "21:00", "", "");
        saveHabit("Stretch", 0, "0", "", "");
        new File(storage, "Documents/Habitx/backup").mkdirs();
        Utils.savePrefs("EXPORT_URI", Storage.tree("Documents/Habitx/backup").toString());
        new ExportData(RuntimeEnvironment.getApplication()).createJsonFile();
        File jsn = waitFor(new File(storage, "Documents/Habitx/backup"))[0];
        String before = allHabits();
        Utils.db.deleteHabit(Utils.db.getAllHabitList().get(0)); // a new row would get id 3, not 1

        Activity calendar = AppHost.launch();
        Activity settings = open(calendar, R.id.nav_settings);
        for (String added : new String[]{"1", "0"}) { // the same file again adds nothing
            click(settings, R.id.restore_storage);
            answer(settings, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Storage.document("Documents/Habitx/backup/" + jsn.getName())));
            waitFor(new File(PathUtils.DIRECTORY_TEMP));
            assertEquals(added + " habits imported.", toast());
            assertEquals(before, allHabits());
        }

        back(calendar, settings);
        assertTrue(text(calendar).contains("Stretch"));
    }


    @Test
    public void exportFolderPathForms_shownAndUsedAlike() throws Exception {
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        SettingsExportDialog dialog = new SettingsExportDialog(settings);
        dialog.show();
        File jsn = new File(PathUtils.DIRECTORY_TEMP, "habitx_20240305093000.jsn");
        Files.write(jsn.toPath(), new byte[]{1, 2, 3});
        File landed = new File(storage, "Documents/Habitx/backup/" + jsn.getName());
        for (String picked : new String[]{"Documents", "Documents/Habitx", "Documents/Habitx/backup"}) {
            new File(storage, picked).mkdirs();
            Utils.savePrefs("EXPORT_URI", Storage.tree(picked).toString());
            dialog.setTextExportPath(Storage.tree(picked).toString());
            assertEquals("Internal storage: Documents/Habitx/backup/", dialog.getPathStr());
            assertTrue(dialog.isValidPath());
            new ExportData(settings).exportBackup(jsn.getPath()); // goes where the dialog said
            assertEquals(3, landed.length());
            landed.delete();
        }
        dialog.setTextExportPath("");
        assertFalse(dialog.isValidPath());
    }

    /**
     * Shared storage as the system's pickers serve it: the external storage provider's authority,
     * Uris and ids ("primary:Documents/x") over a folder of the run, reached by query/call/openFile.
     */
    public static class Storage extends ContentProvider {
        public static final String AUTHORITY = "com.android.externalstorage.documents";
        static File base;

        public static File install() throws IOException {
            base = Files.createTempDirectory("storage").toFile();
            Robolectric.setupContentProvider(Storage.class, AUTHORITY);
            return base;
        }

        /** What the folder picker and the file picker return for a path under the storage root. */
        public static Uri tree(String path) {
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
        }

        public static Uri document(String path) {
            return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
        }

        private static File file(String id) {
            return new File(base, id.substring("primary:".length()));
        }

        private static String child(String parentId, String name) {
            return (parentId.endsWith(":") ? parentId : parentId + "/") + name;
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if ("media".equals(uri.getAuthority())) { // the media store: a sound's title
                MatrixCursor m = new MatrixCursor(projection);
                m.newRow().add("title", "Chime");
                return m;
            }
            String id = DocumentsContract.getDocumentId(uri);
            List<String> ids = new ArrayList<>();
            if ("children".equals(uri.getLastPathSegment())) {
                String[] names = file(id).list();
                if (names != null) for (String name : names) ids.add(child(id, name));
            } else if (file(id).exists()) {
                ids.add(id);
            }
            MatrixCursor c = new MatrixCursor(projection != null ? projection
                    : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE});
            for (String each : ids)
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, each).add(Document.COLUMN_DISPLAY_NAME, file(each).getName())
                        .add(Document.COLUMN_MIME_TYPE, file(each).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return c;
        }

        /** DocumentsContract.createDocument / deleteDocument. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            if ("android:deleteDocument".equals(method)) file(id).delete();
            if (!"android:createDocument".equals(method)) return out;
            String newId = child(id, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                if (!Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) file(newId).createNewFile();
                else file(newId).mkdirs();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, newId));
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
