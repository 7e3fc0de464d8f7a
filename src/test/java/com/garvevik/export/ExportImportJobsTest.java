package com.garvevik.export;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 23 and 24: the export folder, the export on exit and the import, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportJobsTest {

    /**
     * The device's shared storage as the system's document pickers serve it: the external storage
     * provider's authority, Uris and document ids ("primary:Documents/x"), backed by a folder of the
     * run. DocumentFile and DocumentsContract reach it by query, call and openFile as on a device.
     */
    public static class Storage extends ContentProvider {
        public static final String AUTHORITY = "com.android.externalstorage.documents";
        static File base;

        /** Registers the provider over a fresh folder; returns the folder. */
        public static File install() throws IOException {
            base = Files.createTempDirectory("storage").toFile();
            Robolectric.setupContentProvider(Storage.class, AUTHORITY);
            return base;
        }

        /** The Uri that the folder picker returns for a folder under the storage root. */
        public static Uri tree(String path) {
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
        }

        /** The Uri that the file picker returns for a file under the storage root. */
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
            String id = DocumentsContract.getDocumentId(uri);
            List<String> ids = new ArrayList<>();
            if ("children".equals(uri.getLastPathSegment())) {
                String[] names = file(id).list();
                if (names != null) for (String name : names) ids.add(child(id, name));
            } else if (file(id).exists()) {
                ids.add(id);
            }
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{
                    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE});
            for (String each : ids) {
                File f = file(each);
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, each).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE);
            }
            return c;
        }

        /** DocumentsContract.createDocument / deleteDocument. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            if ("android:createDocument".equals(method)) {
                String newId = child(id, extras.getString(Document.COLUMN_DISPLAY_NAME));
                File f = file(newId);
                try {
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) f.mkdirs();
                    else f.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, newId));
            } else if ("android:deleteDocument".equals(method)) {
                file(id).delete();
            }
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
