package com.garvevik.sync;

import com.garvevik.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Copies the live database to the staging file PathUtils.DIRECTORY_DATABASE + "habitxdb" (for a
 * Drive upload) and puts a staged copy back in place of the live database (after a download or a
 * pick from the local backups). HabitDBHelper keeps write-ahead logging off, so the live file holds
 * every committed row. After restoreDb the caller must reopen the database
 * (HabitDBHelper.reInstance): the open connection still reads the replaced file until then.
 */
public class DbExportRestore {
    private static final String STAGING_NAME = "habitxdb";
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    /** Copies the live database to the staging file; false if there is none or the copy fails. */
    public static synchronized boolean exportDb() {
        File live = PathUtils.DATA_DIRECTORY_DATABASE;
        if (live == null || !live.isFile()) return false;
        File dir = PathUtils.createDirectory(PathUtils.DIRECTORY_DATABASE);
        return copyReplacing(live, new File(dir, STAGING_NAME));
    }

    /**
     * Replaces the live database with the staging file. The staged file must be an SQLite database;
     * otherwise, or if the copy fails, the live database is left as it was.
     */
    public static synchronized boolean restoreDb() {
        File staged = new File(PathUtils.DIRECTORY_DATABASE + STAGING_NAME);
        File live = PathUtils.DATA_DIRECTORY_DATABASE;
        if (live == null || !isSQLiteFile(staged)) return false;
        File parent = live.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        if (!copyReplacing(staged, live)) return false;
        // Journal files of the old database must not be replayed onto the restored one.
        for (String suffix : new String[]{"-journal", "-wal", "-shm"})
            new File(live.getPath() + suffix).delete();
        return true;
    }

    private static boolean isSQLiteFile(File file) {
        if (!file.isFile() || file.length() < 512) return false;
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) return false;
                read += n;
            }
        } catch (IOException e) {
            return false;
        }
        return Arrays.equals(header, SQLITE_HEADER);
    }

    /**
     * Copies from into a temporary file next to to and renames it over to, so that to is either
     * the old or the complete new file.
     */
    private static boolean copyReplacing(File from, File to) {
        File temp = new File(to.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            out.flush();
            ((FileOutputStream) out).getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
        if (temp.length() != from.length() || !temp.renameTo(to)) {
            temp.delete();
            return false;
        }
        return true;
    }
}
