package com.garvevik.utils;

import android.content.Context;
import android.database.Cursor;
import android.icu.util.ChineseCalendar;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * The app's folders and small file helpers. DirPath must run before any field is read; the three
 * directory Strings end with "/" because callers append file names to them.
 */
public class PathUtils {

    /** Local database backups, named habitx.yyyyMMddHHmmss. */
    public static String DIRECTORY_BACKUP;
    /** Staging folder of the habitxdb copy that Drive backup and restore move; emptied after use. */
    public static String DIRECTORY_DATABASE;
    /** Scratch folder of the JSON export and import. */
    public static String DIRECTORY_TEMP;
    /** The live database file. */
    public static File DATA_DIRECTORY_DATABASE;

    public static void DirPath(Context context) {
        File external = context.getExternalFilesDir(null);
        File base = external != null ? external : context.getFilesDir();
        DIRECTORY_BACKUP = base.getAbsolutePath() + "/backup/";
        DIRECTORY_DATABASE = context.getCacheDir().getAbsolutePath() + "/database/";
        DIRECTORY_TEMP = context.getCacheDir().getAbsolutePath() + "/temp/";
        DATA_DIRECTORY_DATABASE = context.getDatabasePath("habitxdb");
    }

    public static void CreateFolder() {
        createDirectory(DIRECTORY_BACKUP);
        createDirectory(DIRECTORY_DATABASE);
        createDirectory(DIRECTORY_TEMP);
    }

    public static File createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /** Deletes what the folder holds, sub-folders included, and keeps the folder. */
    public static void cleanDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory())
                cleanDirectory(file);
            file.delete();
        }
    }

    public static boolean DeleteFile(String path) {
        return new File(path).delete();
    }

    /** The display name of a content Uri, else its last path segment. */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) result = cursor.getString(index);
                }
            }
        }
        if (result == null) result = uri.getLastPathSegment();
        return result;
    }

    /** The extension with its dot, such as ".jsn"; "" when the name has none. */
    public static String getExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Korea's public holidays from ten years back to ten years ahead, as ":name_yyyy-MM-dd" segments
     * after an empty first one. The lunar ones (Seollal, Buddha's Birthday, Chuseok) come from the
     * lunisolar calendar, which the platform has from Android 7.
     */
    public static String getKoreaHolidays() {
        StringBuilder sb = new StringBuilder();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String[][] solar = {{"New Year's Day", "01-01"}, {"Independence Movement Day", "03-01"},
                {"Children's Day", "05-05"}, {"Memorial Day", "06-06"}, {"Liberation Day", "08-15"},
                {"National Foundation Day", "10-03"}, {"Hangul Day", "10-09"}, {"Christmas Day", "12-25"}};
        for (int y = year - 10; y <= year + 10; y++) {
            for (String[] day : solar)
                sb.append(':').append(day[0]).append('_').append(y).append('-').append(day[1]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appendLunar(sb, "Seollal", y, 1, 1, -1, 3);
                appendLunar(sb, "Buddha's Birthday", y, 4, 8, 0, 1);
                appendLunar(sb, "Chuseok", y, 8, 15, -1, 3);
            }
        }
        return sb.toString();
    }

    /** Days from (lunar month/day + first) on, count of them, in the Gregorian year y. */
    private static void appendLunar(StringBuilder sb, String name, int y, int month, int day, int first, int count) {
        ChineseCalendar lunar = new ChineseCalendar();
        // extended year of the Chinese calendar: Gregorian year + 2637
        lunar.set(ChineseCalendar.EXTENDED_YEAR, y + 2637);
        lunar.set(ChineseCalendar.MONTH, month - 1);
        lunar.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        lunar.set(ChineseCalendar.DAY_OF_MONTH, day);
        Calendar solar = Calendar.getInstance();
        solar.setTimeInMillis(lunar.getTimeInMillis());
        solar.add(Calendar.DAY_OF_MONTH, first);
        for (int i = 0; i < count; i++) {
            sb.append(':').append(name).append('_').append(String.format(Locale.US, "%1$tY-%1$tm-%1$td", solar));
            solar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
