/*
 * Stores the app's habit and cover records in one local SQLite file and hands them out as Habit
 * and Cover objects. A single helper and its writable connection live in static fields:
 * getInstance or reInstance must run before anything else, because nearly every method reads that
 * static connection. Writes map a Habit through setValuesHabit into ContentValues. Queries that
 * return habits select whole rows and map each one back through getColumnHabit, closing the cursor
 * before they return. Dates, end dates, times and reminders are stored as text, and the string '0'
 * is handled as its own case apart from parsable values. Most filters compare DATE() or TIME()
 * against the device's local today.
 */
package com.garvevik.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garvevik.sqlite.table.Cover;
import com.garvevik.sqlite.table.Habit;

import java.util.ArrayList;

public class HabitDBHelper extends SQLiteOpenHelper {

    /**
     * Shared helper returned by getInstance; it stays null until the first call and is replaced by
     * reInstance.
     */
    private static HabitDBHelper instance;
    /**
     * Writable connection used by all instance methods except deleteCover. Because it is static,
     * any HabitDBHelper object, even one built with the public constructor, works only after
     * getInstance or reInstance has opened it; otherwise the first query throws a
     * NullPointerException.
     */
    private static SQLiteDatabase db;

    /**
     * Builds the helper and opens its database only on the first call; later calls return that
     * same helper and ignore ctx.
     */
    public static HabitDBHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new HabitDBHelper(ctx);
            // Opening here runs onCreate for a new file and then onOpen, so the tables exist and
            // write-ahead logging is off before any query runs.
            db = instance.getWritableDatabase();
        }
        return instance;
    }

    /**
     * Always builds a fresh helper and connection, closing the old connection first if there is
     * one. References to the old helper keep working afterwards, because their queries go through
     * the static db, which now points at the new connection.
     */
    public static HabitDBHelper reInstance(Context ctx) {
        if (instance != null) {
            // Closing before reopening leaves only one connection open on the file.
            db.close();
            instance = null;
        }
        instance = new HabitDBHelper(ctx);
        db = instance.getWritableDatabase();
        return instance;
    }

    /**
     * Path of the file behind the open connection; it needs getInstance or reInstance to have run
     * first.
     */
    public static String getDatabasePath() {
        return db.getPath();
    }

    /**
     * Android calls onUpgrade when this is raised above the version stored in the file; onUpgrade
     * is empty, so existing tables would keep their current columns.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "habitxdb";

    private static final String TABLE_HABIT = "habit";
    private static final String TABLE_COVER = "cover";

    private static final String COLUMN_HABIT_ID = "habit_id";
    private static final String COLUMN_HABIT_TITLE = "habit_title";
    private static final String COLUMN_HABIT_DATE = "habit_date";
    private static final String COLUMN_HABIT_END_DATE = "habit_end_date";
    private static final String COLUMN_HABIT_TIME = "habit_time";
    private static final String COLUMN_HABIT_REMINDER = "habit_reminder";
    private static final String COLUMN_HABIT_REPEAT = "habit_repeat";
    private static final String COLUMN_HABIT_RULE = "habit_rule";
    private static final String COLUMN_HABIT_CATEGORY = "habit_category";
    private static final String COLUMN_HABIT_POINT = "habit_point";
    private static final String COLUMN_HABIT_NOTE = "habit_note";
    private static final String COLUMN_HABIT_ITEMS = "habit_items";
    private static final String COLUMN_HABIT_DODO = "habit_dodo";
    private static final String COLUMN_HABIT_FAVORITE = "habit_favorite";
    private static final String COLUMN_HABIT_STATUS = "habit_status";
    private static final String COLUMN_HABIT_CROWN = "habit_crown";

    private static final String COLUMN_COVER_ID = "cover_id";
    private static final String COLUMN_COVER_IMAGE = "cover_image";
    private static final String COLUMN_COVER_NAME = "cover_name";

    /**
     * habit_id as INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert without it gets the
     * next free id. Dates, times, reminder, repeat and point are TEXT; the flag columns are
     * INTEGER.
     */
    private static final String CREATE_TABLE_HABIT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HABIT + "(" +
            COLUMN_HABIT_ID + " INTEGER PRIMARY KEY," +
            COLUMN_HABIT_TITLE + " TEXT," +
            COLUMN_HABIT_DATE + " TEXT," +
            COLUMN_HABIT_END_DATE + " TEXT," +
            COLUMN_HABIT_TIME + " TEXT," +
            COLUMN_HABIT_REMINDER + " TEXT," +
            COLUMN_HABIT_REPEAT + " TEXT," +
            COLUMN_HABIT_RULE + " TEXT," +
            COLUMN_HABIT_CATEGORY + " TEXT," +
            COLUMN_HABIT_POINT + " TEXT," +
            COLUMN_HABIT_NOTE + " TEXT," +
            COLUMN_HABIT_ITEMS + " TEXT," +
            COLUMN_HABIT_DODO + " INTEGER," +
            COLUMN_HABIT_FAVORITE + " INTEGER," +
            COLUMN_HABIT_STATUS + " INTEGER," +
            COLUMN_HABIT_CROWN + " INTEGER" + ")";

    /**
     * cover_id is also the rowid alias, but CreateCover always supplies it explicitly.
     */
    private static final String CREATE_TABLE_COVER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_COVER + "(" +
            COLUMN_COVER_ID + " INTEGER PRIMARY KEY," +
            COLUMN_COVER_IMAGE + " TEXT," +
            COLUMN_COVER_NAME + " TEXT" + ")";

    /**
     * Only registers the name and version; the file is not opened until getWritableDatabase runs
     * in getInstance or reInstance.
     */
    public HabitDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file has no schema version yet. The drops clear any tables already
     * present in such a file, so both tables start empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HABIT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COVER);
        // IF NOT EXISTS cannot skip creation here, because the drops just removed both tables.
        db.execSQL(CREATE_TABLE_HABIT);
        db.execSQL(CREATE_TABLE_COVER);
    }

    /**
     * Empty, so a version bump leaves existing tables and rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs on every open, after onCreate when the file is new.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // With write-ahead logging off, SQLite uses a rollback journal, so committed changes land
        // in the main file named by getDatabasePath and not in a separate -wal file.
        db.disableWriteAheadLogging();
    }

    /**
     * A new habit (id 0) gets its habit_id from SQLite; an imported one keeps the id it had in the
     * backup. insert returns the new row id, or -1 on failure.
     */
    public long CreateHabit(Habit habit) { // add habit
        ContentValues values = setValuesHabit(habit);
        // A positive id that already exists violates the primary key, and insert then returns -1
        // without overwriting the row.
        if (habit.getId() > 0) values.put(COLUMN_HABIT_ID, habit.getId());
        return db.insert(TABLE_HABIT, null, values);
    }

    /**
     * Rewrites every mapped column of the row matching habit.getId(). The id itself never changes,
     * because setValuesHabit leaves it out. Returns false when no row has that id, for example a
     * habit not yet inserted that still has id 0.
     */
    public boolean updateHabit(Habit habit) { // update habit
        ContentValues values = setValuesHabit(habit);
        long _id = habit.getId();
        int result = db.update(TABLE_HABIT, values, COLUMN_HABIT_ID + " = ?", new String[]{String.valueOf(_id)});
        return result != 0;
    }

    /**
     * Deletes by id alone, ignoring the habit's other fields; false means no row had that id.
     */
    public boolean deleteHabit(Habit habit) { // delete habit
        long _id = habit.getId();
        int result = db.delete(TABLE_HABIT, COLUMN_HABIT_ID + " = ?", new String[]{String.valueOf(_id)});
        return result != 0;
    }

    /**
     * The long id is written straight into the SQL as a number; the result is null when no row
     * matches.
     */
    public Habit getHabit(long id) { // get habit
        String HABIT_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_ID + " = " + id;
        Cursor c = db.rawQuery(HABIT_SELECT_QUERY, null);
        Habit habit = null;
        // moveToFirst is false for an empty result, which leaves habit null.
        if (c != null && c.moveToFirst()) {
            habit = getColumnHabit(c);
        }
        // The cursor is closed on both paths, so the returned habit holds copied values, not a
        // live cursor.
        if (c != null) c.close();
        return habit;
    }

    /**
     * Returns every habit ordered by id, or an empty list when the table is empty.
     */
    public ArrayList<Habit> getAllHabitList() { // 습관 목록 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String ALL_HABIT_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " ORDER BY " +
                COLUMN_HABIT_ID + " ASC";
        Cursor c = db.rawQuery(ALL_HABIT_SELECT_QUERY, null);
        // The do-while reads the current row before advancing, so it relies on moveToFirst having
        // succeeded; an empty result skips the loop.
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns habits whose start date falls in yearMonth and is not after local today, oldest
     * first. yearMonth must match strftime('%Y-%m') output, a four-digit year, a dash and a
     * two-digit month; any other form matches nothing. Rows with date '0' are excluded before
     * DATE() is applied, and future days of the month are left out, so a month after today returns
     * an empty list.
     */
    public ArrayList<Habit> getAllHabitListForYearMonth(String yearMonth) {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE (" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND strftime('%Y-%m', " + COLUMN_HABIT_DATE + ") = '" + yearMonth + "' ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Uses the same month filter as getAllHabitListForYearMonth, narrowed to one repeat name bound
     * as a parameter. String.valueOf turns a null name into the text "null", which matches only a
     * row storing exactly that text.
     */
    public ArrayList<Habit> getAllHabitListForYearMonthRepeat(String yearMonth, String name) {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE (" +
                COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND strftime('%Y-%m', " +
                COLUMN_HABIT_DATE + ") = '" + yearMonth + "' AND " +
                COLUMN_HABIT_REPEAT + " = ? ORDER BY DATE(" +
                COLUMN_HABIT_DATE + ") ASC";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns habits occurring on searchDate: rows starting that day, plus rows with an end date
     * whose range covers it. The start must also be today or earlier, so for a future searchDate
     * only ranges that began by today come back. The exact-match branch compares raw text, so
     * searchDate must use the same form as stored dates; the range branch compares DATE() values.
     */
    public ArrayList<Habit> getAllHabitListForDate(String searchDate) { // 검색 날짜 습관 가져오기 (종일, 오전, 오후)
        ArrayList<Habit> habit_list = new ArrayList<>();
        // Ranges that started before searchDate come first, ordered by earliest end date. Rows
        // starting on searchDate get the key '9', which sorts after date text beginning with any
        // lower digit, so they follow. Within each group, rows with time '0' precede timed rows,
        // which are ordered by TIME() ascending.
        String HABIT_DATE_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND " +
                "(" + COLUMN_HABIT_DATE + " = '" + searchDate + "' OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('" + searchDate + "') AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('" + searchDate + "'))) ORDER BY " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' AND " + COLUMN_HABIT_DATE + " != '" + searchDate + "' " +
                "THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(HABIT_DATE_SELECT_QUERY, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Same filter and ordering as the one-argument version, restricted to rows whose repeat equals
     * the bound name.
     */
    public ArrayList<Habit> getAllHabitListForDate(String searchDate, String name) { // 검색 날짜 습관 가져오기 (종일, 오전, 오후)
        ArrayList<Habit> habit_list = new ArrayList<>();
        String HABIT_DATE_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND " +
                "(" + COLUMN_HABIT_DATE + " = '" + searchDate + "' OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('" + searchDate + "') AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('" + searchDate + "'))) AND " +
                COLUMN_HABIT_REPEAT + " = ?" +
                " ORDER BY CASE WHEN " +
                COLUMN_HABIT_END_DATE + " != '0' AND " +
                COLUMN_HABIT_DATE + " != '" + searchDate + "' " +
                "THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(HABIT_DATE_SELECT_QUERY, new String[]{String.valueOf(name)});
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Counts rows whose stored date text equals date exactly. Unlike getDateHabitCount, it does
     * not count ranges that only cover the day.
     */
    public int getTodayAllHabitCount(String date) { // 오늘 습관 전체 개수
        String HABIT_TOTAL_SELECT_QUERY = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '" + date + "'";
        Cursor c = db.rawQuery(HABIT_TOTAL_SELECT_QUERY, null);
        // COUNT(*) returns exactly one row even when nothing matches, so moveToFirst always
        // succeeds and the count can be 0.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts the status 1 rows among those getTodayAllHabitCount counts, using the same exact-date
     * match, so for the same date it never exceeds that count.
     */
    public int getTodayHabitCompletedCount(String date) { // 오늘 습관 완료 개수
        String HABIT_COMPLETED_SELECT_QUERY = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '" + date + "' AND " +
                COLUMN_HABIT_STATUS + " = 1";
        Cursor c = db.rawQuery(HABIT_COMPLETED_SELECT_QUERY, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Returns timed habits starting on searchDate, earliest first. Rows with time '0' are
     * excluded, and so are ranges that only cover the day.
     */
    public ArrayList<Habit> getTimeHabitListForDate(String searchDate) { // 날짜 습관 가져오기 (오전, 오후)
        ArrayList<Habit> todo_list = new ArrayList<>();
        String HABIT_DATE_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '" + searchDate + "' AND " +
                COLUMN_HABIT_TIME + " != '0' " +
                " ORDER BY TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(HABIT_DATE_SELECT_QUERY, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                todo_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return todo_list;
    }

    /**
     * TIME('12:00') becomes 12:00:00, so a time of 11:59 lands here and 12:00 does not. A time
     * TIME() cannot parse yields NULL, fails the comparison and appears in neither this list nor
     * the afternoon one, though getTimeHabitListForDate still returns it.
     */
    public ArrayList<Habit> getAmTimeHabitListForDate(String searchDate) { // 오전
        ArrayList<Habit> todo_list = new ArrayList<>();
        String HABIT_DATE_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '" + searchDate + "' AND " +
                COLUMN_HABIT_TIME + " != '0' AND " +
                "TIME(" + COLUMN_HABIT_TIME + ") < TIME('12:00') " +
                "ORDER BY TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(HABIT_DATE_SELECT_QUERY, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                todo_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return todo_list;
    }

    /**
     * Covers 12:00:00 onward, inclusive; together with getAmTimeHabitListForDate it splits the
     * parsable timed rows of getTimeHabitListForDate.
     */
    public ArrayList<Habit> getPmTimeHabitListForDate(String searchDate) { // 오후
        ArrayList<Habit> todo_list = new ArrayList<>();
        String HABIT_DATE_SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '" + searchDate + "' AND " +
                COLUMN_HABIT_TIME + " != '0' AND " +
                "TIME(" + COLUMN_HABIT_TIME + ") >= TIME('12:00') " +
                "ORDER BY TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(HABIT_DATE_SELECT_QUERY, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                todo_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return todo_list;
    }

    /**
     * Returns completed habits that are over: either no end date and a start before today, or an
     * end date before today. The newest start comes first. Among equal starts, later end dates
     * come first, and '0' sorts below date text in descending order, so single-day rows follow
     * ranges. Untimed rows then precede timed ones.
     */
    public ArrayList<Habit> getAllHabitCompleted() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_STATUS + " = 1 AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns favorites that are still current: undated rows, rows starting today or later, or
     * ranges ending today or later. They are sorted by start date with undated rows keyed '9' so
     * they come last, then by end date the same way, then untimed before timed.
     */
    public ArrayList<Habit> getFavoriteHabitStatus() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_FAVORITE + " = 1 AND " +
                "((" + COLUMN_HABIT_DATE + " = '0' OR DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime'))) " +
                "ORDER BY CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns completed favorites that are over, with the same past-date test and ordering as
     * getAllHabitCompleted.
     */
    public ArrayList<Habit> getFavoriteHabitCompleted() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_STATUS + " = 1 AND " +
                COLUMN_HABIT_FAVORITE + " = 1 AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns status 0 favorites whose day or range has already passed, ordered like the completed
     * list.
     */
    public ArrayList<Habit> getFavoriteHabitPending() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_STATUS + " = 0 AND " +
                COLUMN_HABIT_FAVORITE + " = 1 AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns rows with any reminder value other than '0' that are still current, using the same
     * date test and ordering as getFavoriteHabitStatus.
     */
    public ArrayList<Habit> getReminderHabitStatus() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_REMINDER + " != '0' AND " +
                "((" + COLUMN_HABIT_DATE + " = '0' OR DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime'))) " +
                "ORDER BY CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns completed reminder rows that are over, using the past-date test and ordering of
     * getAllHabitCompleted.
     */
    public ArrayList<Habit> getReminderHabitCompleted() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_STATUS + " = 1 AND " +
                COLUMN_HABIT_REMINDER + " != '0' AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns status 0 reminder rows whose day or range is over, ordered newest start first.
     */
    public ArrayList<Habit> getReminderHabitPending() {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_STATUS + " = 0 AND " +
                COLUMN_HABIT_REMINDER + " != '0' AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns distinct repeat names, skipping null, empty and '0'. Dated rows rank ahead of rows
     * with date '0', then rank by date and time.
     */
    public ArrayList<String> getAllRepeatList() { // 주기 이름 목록
        ArrayList<String> name_list = new ArrayList<>();
        String REPEAT_LIST_QUERY = "SELECT DISTINCT " + COLUMN_HABIT_REPEAT + " FROM " + TABLE_HABIT +
                " WHERE (" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0')" +
                " ORDER BY CASE WHEN " +
                COLUMN_HABIT_DATE + " != '0' THEN 1 ELSE 2 END, " +
                "DATE(" + COLUMN_HABIT_DATE + ") ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor cursor = db.rawQuery(REPEAT_LIST_QUERY, null);
        if (cursor.moveToFirst()) {
            do {
                // The result holds only the habit_repeat column, so getColumnIndex finds it at
                // index 0.
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_HABIT_REPEAT));
                name_list.add(name);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return name_list;
    }

    /**
     * Returns distinct repeat names among rows with crown 0. A name whose rows all have another
     * crown value drops out here but stays in getAllRepeatList.
     */
    public ArrayList<String> getRunningRepeatList() { // 주기 이름 목록 (왕관X)
        ArrayList<String> name_list = new ArrayList<>();
        String REPEAT_LIST_QUERY = "SELECT DISTINCT " + COLUMN_HABIT_REPEAT + " FROM " + TABLE_HABIT +
                " WHERE " + COLUMN_HABIT_CROWN + " = 0 and " +
                COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0'" +
                " ORDER BY CASE WHEN " +
                COLUMN_HABIT_DATE + " != '0' THEN 1 ELSE 2 END, " +
                "DATE(" + COLUMN_HABIT_DATE + ") ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor cursor = db.rawQuery(REPEAT_LIST_QUERY, null);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_HABIT_REPEAT));
                name_list.add(name);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return name_list;
    }

    /**
     * Returns the latest-starting crown 0 row of the named repeat, or null. Passing '' or '0'
     * always yields null, because the guards exclude those values before the equality test.
     */
    public Habit getLastRepeatHabit(String name) { // 마지막 주기 습관 (왕관X)
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_CROWN + " = 0 AND " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC LIMIT 1";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        Habit habit = null;
        if (c != null && c.moveToFirst()) {
            habit = getColumnHabit(c);
        }
        if (c != null) c.close();
        return habit;
    }

    /**
     * Returns the earliest-starting row of the named repeat whatever its crown value, or null when
     * the name has no rows.
     */
    public Habit getFirstRepeatHabit(String name) { // 첫 반복 습관 가져오기 (왕관은 볼 수 있음)
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC LIMIT 1";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        Habit habit = null;
        if (c != null && c.moveToFirst()) {
            habit = getColumnHabit(c);
        }
        if (c != null) c.close();
        return habit;
    }

    /**
     * Returns every row of the named repeat, oldest start first, crowned rows included.
     */
    public ArrayList<Habit> getRepeatHabitList(String name) { // 주기 습관 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns every row that has a repeat name, dated rows ahead of rows with date '0', then
     * ordered by date and time.
     */
    public ArrayList<Habit> getAllRepeatHabitList() { // 모든 주기 습관 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT +
                " WHERE (" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0')" +
                " ORDER BY CASE WHEN " +
                COLUMN_HABIT_DATE + " != '0' THEN 1 ELSE 2 END, " +
                "DATE(" + COLUMN_HABIT_DATE + ") ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns the earliest status 1 row of the named repeat, or null when none is completed.
     */
    public Habit getFirstRepeatHabitStatus(String name) { // 첫 반복 습관(완료) 가져오기 (왕관은 볼 수 있음)
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) AND " +
                "(" + COLUMN_HABIT_STATUS + " = 1) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC LIMIT 1";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        Habit habit = null;
        if (c != null && c.moveToFirst()) {
            habit = getColumnHabit(c);
        }
        if (c != null) c.close();
        return habit;
    }

    /**
     * Returns every row of the named repeat, newest start first: the reverse order of
     * getRepeatHabitList.
     */
    public ArrayList<Habit> getRepeatHabitStatusList(String name) { // 반복 습관 가져오기 (모든 습관, 최신순)
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns rows of the named repeat that start on or after date. The test is inclusive, so a
     * row starting on date itself comes first. date passes through DATE(), so an unparsable value
     * becomes NULL and the list is empty.
     */
    public ArrayList<Habit> getSubsequentRepeatHabitList(String name, String date) { // 해당 습관 기준 이후 주기 습관 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('" + date + "') " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Sums the points of completed rows of the named repeat. TOTAL returns 0.0 instead of NULL
     * when nothing matches, and it reads the TEXT point values as numbers, with non-numeric text
     * counting as 0. Points "3" and "2.5" on two completed rows give 5.5. The result is boxed and
     * never null.
     */
    public Double getRepeatHabitTotalPoint(String name) { // 주기 습관 완료 포인트 합계
        String query = "SELECT TOTAL(" + COLUMN_HABIT_POINT + ") FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) AND " +
                "(" + COLUMN_HABIT_STATUS + " = 1)";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        // TOTAL, like COUNT, always produces one row, so moveToFirst is not checked.
        c.moveToFirst();
        double total = c.getDouble(0);
        c.close();
        return total;
    }

    /**
     * Returns the earliest crown 0 row of the named repeat, or null.
     */
    public Habit getFirstRepeatHabitRanking(String name) { // 첫 반복 습관 가져오기 (왕관X)
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) AND " +
                "(" + COLUMN_HABIT_CROWN + " = 0) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC LIMIT 1";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        Habit habit = null;
        if (c != null && c.moveToFirst()) {
            habit = getColumnHabit(c);
        }
        if (c != null) c.close();
        return habit;
    }

    /**
     * Returns the earliest row of the named repeat whose crown is exactly 1, or null.
     */
    public Habit getCrownFirstRepeatHabit(String name) { // 첫 반복 습관 가져오기 (왕관만)
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_CROWN + " = 1) AND " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") ASC LIMIT 1";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        Habit habit = null;
        if (c != null && c.moveToFirst()) {
            habit = getColumnHabit(c);
        }
        if (c != null) c.close();
        return habit;
    }

    /**
     * Returns every row with a repeat name that is still current, sorted like
     * getFavoriteHabitStatus.
     */
    public ArrayList<Habit> getRepeatHabitStatus() { // 반복 전체 (모두) 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "((" + COLUMN_HABIT_DATE + " = '0' OR DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime'))) " +
                "ORDER BY CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns completed rows with a repeat name that are over, newest start first.
     */
    public ArrayList<Habit> getRepeatHabitCompleted() { // 반복 전체 (완료) 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_STATUS + " = 1 AND " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns status 0 rows with a repeat name whose day or range is over, newest start first.
     */
    public ArrayList<Habit> getRepeatHabitPending() { // 반복 전체 (미완료) 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_STATUS + " = 0 AND " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Builds one list from two queries. The first gives every current row (undated, starting today
     * or later, or a range still running) in ascending order. The second appends every older row,
     * newest first. For parsable dates the second WHERE negates the first, so no row appears
     * twice; a row whose date DATE() cannot parse appears only if its range is still running.
     */
    public ArrayList<Habit> getAllHabitListByDashboard() { // 대시보드 전체 (모두) 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '0' OR " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime') OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime')) ORDER BY " +
                "CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN " +
                "DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        // Closing before c is reassigned releases the first cursor; after the reassignment nothing
        // refers to it.
        c.close();
        query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime') AND NOT " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime')) ORDER BY " +
                "DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns status 0 rows that are still current, ordered like getFavoriteHabitStatus.
     */
    public ArrayList<Habit> getAllHabitStatusByDashboard() { // 대시보드 습관 가져오기 (미완료)
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_STATUS + " = 0 AND " +
                "((" + COLUMN_HABIT_DATE + " = '0' OR DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime'))) " +
                "ORDER BY CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns completed rows in two parts: first those undated or starting today or later,
     * ascending; then those starting before today, newest first. The split looks only at the start
     * date, so a completed range that began earlier but is still running falls in the second part,
     * unlike in getAllHabitListByDashboard.
     */
    public ArrayList<Habit> getAllHabitCompletedByDashboard() { // 대시보드 습관 가져오기 (완료)
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_STATUS + " = 1 AND " +
                "(" + COLUMN_HABIT_DATE + " = '0' OR DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) ORDER BY " +
                "CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        // Within equal start dates this part orders end dates ascending, putting '0' ahead of real
        // end dates.
        query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_STATUS + " = 1 AND " +
                "(" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns status 0 rows whose day or range is over, newest start first, then later end dates,
     * then untimed before timed.
     */
    public ArrayList<Habit> getAllHabitPendingByDashboard() { // 대시보드 습관 가져오기 (미완료, 지난 습관)
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_STATUS + " = 0 AND " +
                "((" + COLUMN_HABIT_END_DATE + " == '0' AND " + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") < DATE('now', 'localtime'))) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Builds the same current-then-past list as getAllHabitListByDashboard, except that the past
     * part stops at 50 rows, newest first. The result is every current row plus at most 50 older
     * ones.
     */
    public ArrayList<Habit> getAllHabitListBySearch() { // 검색 습관 가져오기
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " = '0' OR " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime') OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime')) ORDER BY " +
                "CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime') AND NOT " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime')) ORDER BY " +
                "DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC LIMIT 50";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Returns null, not an empty list, for a null or empty title, so callers must handle both.
     * Matches come in the same current-then-past order as getAllHabitListByDashboard, with no
     * limit on the past part.
     */
    public ArrayList<Habit> fetchHabitByTitle(String title) {
        if (TextUtils.isEmpty(title)) return null;
        ArrayList<Habit> habit_list = new ArrayList<>();
        // Doubling single quotes keeps the title inside the SQL literal. A % or _ in the title
        // still acts as a LIKE wildcard, and SQLite's LIKE ignores case only for ASCII letters.
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_TITLE + " like '%" + title.replace("'", "''") + "%' AND " +
                "((" + COLUMN_HABIT_DATE + " = '0' OR DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) OR " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime'))) " +
                "ORDER BY CASE WHEN " + COLUMN_HABIT_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '9' END ASC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        // The past part uses the same negated running-range test as the dashboard list, so a habit
        // never appears in both parts.
        query = "SELECT * FROM " + TABLE_HABIT + " " + "WHERE " +
                COLUMN_HABIT_TITLE + " like '%" + title.replace("'", "''") + "%' AND " +
                "(" + COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") < DATE('now', 'localtime')) AND NOT " +
                "(" + COLUMN_HABIT_END_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('now', 'localtime')) " +
                "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, " +
                "CASE WHEN " + COLUMN_HABIT_END_DATE + " != '0' THEN DATE(" + COLUMN_HABIT_END_DATE + ") ELSE '0' END DESC, " +
                "CASE WHEN " + COLUMN_HABIT_TIME + " = '0' THEN 1 ELSE 2 END, " +
                "TIME(" + COLUMN_HABIT_TIME + ") ASC";
        c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Searches the items text. A non-empty query returns every matching row, while a null or empty
     * one returns the 50 newest rows that have any items. Rows are ordered newest start date
     * first, then later time first.
     */
    public ArrayList<Habit> fetchHabitTask(String query) {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String SELECT_QUERY;
        // TextUtils.isEmpty counts both null and "" as empty, so either one takes the limited
        // branch.
        if (!TextUtils.isEmpty(query)) {
            SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                    COLUMN_HABIT_ITEMS + " IS NOT NULL AND " +
                    COLUMN_HABIT_ITEMS + " != '' AND " +
                    COLUMN_HABIT_ITEMS + " like '%" + query.replace("'", "''") + "%' " +
                    "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, TIME(" + COLUMN_HABIT_TIME + ") DESC";
        } else {
            SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                    COLUMN_HABIT_ITEMS + " IS NOT NULL AND " +
                    COLUMN_HABIT_ITEMS + " != '' " +
                    "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, TIME(" +
                    COLUMN_HABIT_TIME + ") DESC LIMIT 50";
        }
        Cursor c = db.rawQuery(SELECT_QUERY, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Same search, ordering and 50-row fallback as fetchHabitTask, applied to the note column.
     */
    public ArrayList<Habit> fetchTodoNote(String query) {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String SELECT_QUERY;
        if (!TextUtils.isEmpty(query)) {
            SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                    COLUMN_HABIT_NOTE + " IS NOT NULL AND " +
                    COLUMN_HABIT_NOTE + " != '' AND " +
                    COLUMN_HABIT_NOTE + " like '%" + query.replace("'", "''") + "%' " +
                    "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, TIME(" + COLUMN_HABIT_TIME + ") DESC";
        } else {
            SELECT_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                    COLUMN_HABIT_NOTE + " IS NOT NULL AND " +
                    COLUMN_HABIT_NOTE + " != '' " +
                    "ORDER BY DATE(" + COLUMN_HABIT_DATE + ") DESC, TIME(" +
                    COLUMN_HABIT_TIME + ") DESC LIMIT 50";
        }
        Cursor c = db.rawQuery(SELECT_QUERY, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }

    /**
     * Counts every row, whatever its date or status.
     */
    public int getAllHabitCount() { // 전체 습관 개수
        String QUERY_SELECT_COUNT = "SELECT COUNT(*) FROM " + TABLE_HABIT;
        Cursor c = db.rawQuery(QUERY_SELECT_COUNT, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Uses the same filter as getAllHabitListForYearMonth, so it equals that list's size for the
     * same yearMonth.
     */
    public int getAllHabitCount(String yearMonth) {
        String QUERY_SELECT_COUNT = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE (" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND strftime('%Y-%m', " + COLUMN_HABIT_DATE + ") = '" + yearMonth + "'";
        Cursor c = db.rawQuery(QUERY_SELECT_COUNT, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts the status 1 rows among those getAllHabitCount(yearMonth) counts, with the same
     * filter, so it never exceeds that count.
     */
    public int getAllHabitStatusCount(String yearMonth) {
        String QUERY_SELECT_COUNT = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE (" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND strftime('%Y-%m', " + COLUMN_HABIT_DATE + ") = '" + yearMonth + "' AND " + COLUMN_HABIT_STATUS + " = 1";
        Cursor c = db.rawQuery(QUERY_SELECT_COUNT, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts status 1 rows across the whole table, future-dated ones included.
     */
    public int getAllHabitStatusCount() { // 전체 습관 완료 개수
        String QUERY_SELECT_COUNT = "SELECT COUNT(*) FROM " + TABLE_HABIT +
                " WHERE "
                + COLUMN_HABIT_STATUS + " = 1";
        Cursor c = db.rawQuery(QUERY_SELECT_COUNT, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts rows starting on selectedDate or whose range covers it. Unlike getAllHabitListForDate
     * there is no "start today or earlier" test, so for a future day this can exceed the size of
     * that list.
     */
    public int getDateHabitCount(String selectedDate) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_DATE + " != '0' AND " + "(" + COLUMN_HABIT_DATE + " = '" + selectedDate + "'" + " OR " + "(" + COLUMN_HABIT_END_DATE + " != '0'" + " AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('" + selectedDate + "') AND DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('" + selectedDate + "'))" + ")";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts the status 1 rows among those getDateHabitCount counts, using the same day test.
     */
    public int getDateHabitCompletedCount(String selectedDate) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_STATUS + " = 1" + " AND " + COLUMN_HABIT_DATE + " != '0' AND (" + COLUMN_HABIT_DATE + " = '" + selectedDate + "'" + " OR " + "(" + COLUMN_HABIT_END_DATE + " != '0'" + " AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('" + selectedDate + "') AND DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('" + selectedDate + "'))" + ")";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts rows dated up to today whose weekday matches. strftime('%w') gives one digit, 0 for
     * Sunday through 6 for Saturday, so weekday must be that digit as text, such as "3" for
     * Wednesday.
     */
    public int getWeekdayHabitCount(String weekday) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE (" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND strftime('%w', DATE(" + COLUMN_HABIT_DATE + ")) = '" + weekday + "'";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts the status 1 rows for the same weekday and date range as getWeekdayHabitCount.
     */
    public int getWeekdayStatusHabitCount(String weekday) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_STATUS + " = 1" + " AND " + "(" + COLUMN_HABIT_DATE + " != '0' AND DATE(" + COLUMN_HABIT_DATE + ") <= DATE('now', 'localtime')) AND strftime('%w', DATE(" + COLUMN_HABIT_DATE + ")) = '" + weekday + "'";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts rows with time '0' that start exactly on selectedDate; ranges that only cover the day
     * are not counted.
     */
    public int getTodayAllDayCount(String selectedDate) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_TIME + " = '0' AND " + COLUMN_HABIT_DATE + " != '0' AND " + COLUMN_HABIT_DATE + " = '" + selectedDate + "'";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts ranges that started strictly before selectedDate and end on or after it. A range
     * starting on selectedDate is left out here but counted by getCalendarEndDayCount.
     */
    public int getTodayEndDayCount(String selectedDate) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_END_DATE + " != '0' AND " + "DATE(" + COLUMN_HABIT_DATE + ") < DATE('" + selectedDate + "') AND " + "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('" + selectedDate + "')";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts ranges covering selectedDate, start day included. For a range running from the 3rd to
     * the 5th, selecting the 3rd gives 1 here and 0 in getTodayEndDayCount.
     */
    public int getCalendarEndDayCount(String selectedDate) {
        String query = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_END_DATE + " != '0' AND " + "DATE(" + COLUMN_HABIT_DATE + ") <= DATE('" + selectedDate + "') AND " + "DATE(" + COLUMN_HABIT_END_DATE + ") >= DATE('" + selectedDate + "')";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Counts rows of the named repeat; it is 0 for '', '0' or an unknown name.
     */
    public int getRepeatHabitCount(String name) { // 주기 습관 개수
        String QUERY_SELECT_COUNT = "SELECT COUNT(*) FROM " + TABLE_HABIT +
                " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?)";
        Cursor c = db.rawQuery(QUERY_SELECT_COUNT, new String[]{String.valueOf(name)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts the status 1 rows of the named repeat; paired with getRepeatHabitCount for the same
     * name, it gives done out of total.
     */
    public int getRepeatHabitStatusCount(String name) {
        String QUERY_SELECT_COUNT = "SELECT COUNT(*) FROM " + TABLE_HABIT +
                " WHERE " +
                "(" + COLUMN_HABIT_REPEAT + " is not null and " + COLUMN_HABIT_REPEAT + " != '' and " + COLUMN_HABIT_REPEAT + " != '0') AND " +
                "(" + COLUMN_HABIT_REPEAT + " = ?) AND " +
                "(" + COLUMN_HABIT_STATUS + " = 1)";
        Cursor c = db.rawQuery(QUERY_SELECT_COUNT, new String[]{String.valueOf(name)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Returns rows with a reminder value other than '0' that start today or later, earliest first.
     * Ranges that began before today are not included even while still running.
     */
    public ArrayList<Habit> getAllTodoBootReminder() { // 재부팅 알람
        ArrayList<Habit> todo_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_REMINDER + " != '0' AND (" +
                COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime')) ORDER BY " +
                "DATE(" + COLUMN_HABIT_DATE + ") ASC, TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(query, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                todo_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return todo_list;
    }

    /**
     * Counts exactly the rows getAllTodoBootReminder returns, since it uses the same filter.
     */
    public int getAllHabitReminderCount() { // 습관 알림 개수
        String REMINDER_SELECT_QUERY = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_REMINDER + " != '0'" + " AND (" +
                COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime'))";
        Cursor c = db.rawQuery(REMINDER_SELECT_QUERY, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Returns favorite rows starting today or later, ordered by date then time. Undated favorites
     * are excluded here, unlike in getFavoriteHabitStatus.
     */
    public ArrayList<Habit> getAllHabitFavorite() { // 습관 즐겨찾기 list
        ArrayList<Habit> todo_list = new ArrayList<>();
        String FAVORITE_LIST_QUERY = "SELECT * FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_FAVORITE + " = 1" + " AND (" +
                COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime'))" + " ORDER BY " +
                "DATE(" + COLUMN_HABIT_DATE + ") ASC, TIME(" + COLUMN_HABIT_TIME + ") ASC";
        Cursor c = db.rawQuery(FAVORITE_LIST_QUERY, null);
        if (c.moveToFirst()) {
            do {
                todo_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return todo_list;
    }

    /**
     * Counts exactly the rows getAllHabitFavorite returns.
     */
    public int getAllHabitFavoriteCount() { // 습관 즐겨찾기 개수
        String FAVORITE_SELECT_QUERY = "SELECT COUNT(*) FROM " + TABLE_HABIT + " WHERE " +
                COLUMN_HABIT_FAVORITE + " = 1" + " AND (" +
                COLUMN_HABIT_DATE + " != '0' AND " +
                "DATE(" + COLUMN_HABIT_DATE + ") >= DATE('now', 'localtime'))";
        Cursor c = db.rawQuery(FAVORITE_SELECT_QUERY, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    //----------------------------------------------------------------------------------------------

    private ContentValues setValuesHabit(Habit habit) {
        // Every mapped field except the id goes into values, so CreateHabit decides whether to add
        // the id and updateHabit never changes it.
        ContentValues values = new ContentValues();
        values.put(COLUMN_HABIT_TITLE, habit.getTitle());
        values.put(COLUMN_HABIT_DATE, habit.getDate());
        values.put(COLUMN_HABIT_END_DATE, habit.getEndDate());
        values.put(COLUMN_HABIT_TIME, habit.getTime());
        values.put(COLUMN_HABIT_REMINDER, habit.getReminder());
        values.put(COLUMN_HABIT_REPEAT, habit.getRepeat());
        values.put(COLUMN_HABIT_RULE, habit.getRule());
        values.put(COLUMN_HABIT_CATEGORY, habit.getCategory());
        values.put(COLUMN_HABIT_POINT, habit.getPoint());
        values.put(COLUMN_HABIT_NOTE, habit.getNote());
        values.put(COLUMN_HABIT_ITEMS, habit.getItems());
        values.put(COLUMN_HABIT_FAVORITE, habit.getFavorite());
        values.put(COLUMN_HABIT_STATUS, habit.getStatus());
        values.put(COLUMN_HABIT_CROWN, habit.getCrown());
        return values;
    }

    /**
     * Columns are read by name, so column order in the result does not matter, but the cursor must
     * contain all of them. getColumnIndex returns -1 for a missing column and the getter then
     * fails; the callers pass SELECT * cursors, which have every column.
     */
    private Habit getColumnHabit(Cursor c) {
        Habit habit = new Habit();
        habit.setId(c.getInt(c.getColumnIndex(COLUMN_HABIT_ID)));
        habit.setTitle(c.getString(c.getColumnIndex(COLUMN_HABIT_TITLE)));
        habit.setDate(c.getString(c.getColumnIndex(COLUMN_HABIT_DATE)));
        habit.setEndDate(c.getString(c.getColumnIndex(COLUMN_HABIT_END_DATE)));
        habit.setTime(c.getString(c.getColumnIndex(COLUMN_HABIT_TIME)));
        habit.setReminder(c.getString(c.getColumnIndex(COLUMN_HABIT_REMINDER)));
        habit.setRepeat(c.getString(c.getColumnIndex(COLUMN_HABIT_REPEAT)));
        habit.setRule(c.getString(c.getColumnIndex(COLUMN_HABIT_RULE)));
        habit.setCategory(c.getString(c.getColumnIndex(COLUMN_HABIT_CATEGORY)));
        habit.setPoint(c.getString(c.getColumnIndex(COLUMN_HABIT_POINT)));
        habit.setNote(c.getString(c.getColumnIndex(COLUMN_HABIT_NOTE)));
        habit.setItems(c.getString(c.getColumnIndex(COLUMN_HABIT_ITEMS)));
        habit.setFavorite(c.getInt(c.getColumnIndex(COLUMN_HABIT_FAVORITE)));
        habit.setStatus(c.getInt(c.getColumnIndex(COLUMN_HABIT_STATUS)));
        habit.setCrown(c.getInt(c.getColumnIndex(COLUMN_HABIT_CROWN)));
        return habit;
    }

    /**
     * Always writes the cover's own id, so the caller chooses the key; reusing an existing id
     * makes insert fail and return -1.
     */
    public long CreateCover(Cover cover) { // add cover
        ContentValues values = new ContentValues();
        values.put(COLUMN_COVER_ID, cover.getId());
        values.put(COLUMN_COVER_IMAGE, cover.getImage());
        values.put(COLUMN_COVER_NAME, cover.getName());
        return db.insert(TABLE_COVER, null, values);
    }

    /**
     * Updates only the image and name of the row with the cover's id; false when no row matched.
     */
    public boolean updateCover(Cover cover) { // update cover
        ContentValues values = new ContentValues();
        values.put(COLUMN_COVER_IMAGE, cover.getImage());
        values.put(COLUMN_COVER_NAME, cover.getName());
        int result = db.update(TABLE_COVER, values, COLUMN_COVER_ID + " = ?", new String[]{String.valueOf(cover.getId())});
        return result != 0;
    }

    /**
     * Unlike the other methods, this asks the helper itself for its writable database. On the
     * helper from getInstance, that is the same open connection held in the static field.
     */
    public boolean deleteCover(Cover cover) { // delete cover
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete(TABLE_COVER, COLUMN_COVER_ID + " = ?", new String[]{String.valueOf(cover.getId())});
        return result != 0;
    }

    /**
     * Returns null when no cover has this id. getCount is checked before reading, so the later
     * moveToFirst needs no test.
     */
    public Cover getCover(long id) { // get cover
        String COVER_SELECT_QUERY = "SELECT * FROM " + TABLE_COVER + " WHERE " + COLUMN_COVER_ID + " = " + id;
        Cursor c = db.rawQuery(COVER_SELECT_QUERY, null);
        Cover cover = null;
        // A null cursor and an empty one both lead to returning null, and an empty cursor is
        // closed first.
        if (c == null || c.getCount() == 0) {
            if (c != null) c.close();
            return cover;
        }
        c.moveToFirst();
        cover = new Cover();
        cover.setId(c.getInt(c.getColumnIndex(COLUMN_COVER_ID)));
        cover.setImage(c.getString(c.getColumnIndex(COLUMN_COVER_IMAGE)));
        cover.setName(c.getString(c.getColumnIndex(COLUMN_COVER_NAME)));
        c.close();
        return cover;
    }

    /**
     * There is no ORDER BY, so covers come in whatever order SQLite returns them; the list is
     * empty when the table is.
     */
    public ArrayList<Cover> getAllCover() { // get all cover
        ArrayList<Cover> cover_list = new ArrayList<>();
        String QUERY_SELECT_ALL = "SELECT * FROM " + TABLE_COVER;
        Cursor c = db.rawQuery(QUERY_SELECT_ALL, null);
        if (c.moveToFirst()) {
            do {
                Cover cover = new Cover();
                cover.setId(c.getInt(c.getColumnIndex(COLUMN_COVER_ID)));
                cover.setImage(c.getString(c.getColumnIndex(COLUMN_COVER_IMAGE)));
                cover.setName(c.getString(c.getColumnIndex(COLUMN_COVER_NAME)));
                cover_list.add(cover);
            } while (c.moveToNext());
        }
        c.close();
        return cover_list;
    }

    /**
     * habit_id is the primary key, so the list holds one habit or none; callers can test for
     * emptiness instead of null.
     */
    public ArrayList<Habit> getExistingHabits(int habitId) {
        ArrayList<Habit> habit_list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_HABIT + " WHERE " + COLUMN_HABIT_ID + " = " + habitId;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                habit_list.add(getColumnHabit(c));
            } while (c.moveToNext());
        }
        c.close();
        return habit_list;
    }
}
