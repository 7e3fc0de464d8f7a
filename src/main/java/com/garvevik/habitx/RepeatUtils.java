/*
 * Generates dated copies of repeating habits. Each running repeat id maps to its latest stored
 * habit, whose rule string "kind;endDate;days" decides which dates get a new copy. autoSaveRepeat
 * catches every running repeat up to today and is skipped while its stored run date is today or
 * later; todaySaveRepeat and todayCreateRepeat act on one repeat, and previewRepeat builds unsaved
 * copies for any date. Every saved copy goes through SaveRepeatHabit, which inserts the row,
 * schedules its reminder alarm and records a save timestamp. Dates are compared as local-midnight
 * calendars and stored as yyyy-MM-dd strings.
 */
package com.garvevik.habitx;

import android.content.Context;
import android.text.TextUtils;

import com.garvevik.alarm.AlarmReceiver;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RepeatUtils {
    /**
     * Used for toast text, string resources and alarm scheduling.
     */
    Context context;
    
    public RepeatUtils(Context c) {
        context = c;
    }
    
    
    /**
     * Walks forward from each repeat's latest habit date towards today, creating the missing
     * copies that its rule allows.
     */
    public void autoSaveRepeat() {
        
        // The stored value is the date of the last completed run, so a second call on the same day
        // returns here; when the preference is absent, the fallback is an earlier date, so the
        // first run proceeds.
        if (isAutoSaveRepeat(Utils.pref.getString("autoSaveRepeat", "2023-11-01")))
            return;
    
        // Truncated to midnight so it compares exactly with dates parsed as "yyyy-MM-dd 00:00".
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        long today = todayCal.getTimeInMillis();
        
        String rule;
        String[] ruleList;
        String repeat;
        for (String repeatId : Utils.db.getRunningRepeatList()) {
            Habit repeatHabit = Utils.db.getLastRepeatHabit(repeatId);
            if (repeatHabit == null)
                continue;
            
            rule = repeatHabit.getRule();
            if (TextUtils.isEmpty(rule) || rule.equals("0"))
                continue;
            
            // Missing fields default to "0", so a rule "D" behaves like "D;0;0"; for "W;0;2,4" the
            // kind is weekly, there is no end date, and the days are Calendar.DAY_OF_WEEK values 2
            // and 4 (Monday and Wednesday).
            ruleList = rule.split(";");
            repeat = ruleList[0];
            String endDate = (ruleList.length > 1) ? ruleList[1] : "0";
            String days = (ruleList.length > 2) ? ruleList[2] : "0";
    
            // An end date of "0" becomes a far-future sentinel, so open-ended repeats never fall
            // past their end.
            Calendar repeatDate = calendarFromFormat(endDate.equals("0") ? "2100-12-31 00:00" : endDate + " 00:00");
            Calendar repeatFrom = calendarFromFormat(repeatHabit.getDate() + " 00:00");
            
            // Also skips when the latest habit is already dated today, since the loops below only
            // run while today is after repeatFrom.
            if (today > repeatDate.getTimeInMillis() || today < repeatFrom.getTimeInMillis())
                continue;
            
            switch (repeat) {
                case "D": // 매일
                    // Creates one copy for each day after the latest habit up to and including
                    // today; if that habit is two days old, the loop saves yesterday and then
                    // today, then stops because repeatFrom equals today.
                    while (today > repeatFrom.getTimeInMillis()) {
                        repeatFrom.add(Calendar.DAY_OF_MONTH, 1);
                        SaveRepeatHabit(repeatHabit, calendarToString(repeatFrom), increaseEndDate(repeatHabit, repeatFrom));
                    }
                    break;
                case "W": // 요일
                    // Saves only the first matching weekday and then leaves the loop, so at most
                    // one copy is made per call; the next run starts from that new latest habit.
                    // Because the date is advanced before each save, a saved date never passes
                    // today.
                    while (today > repeatFrom.getTimeInMillis()) {
                        repeatFrom.add(Calendar.DAY_OF_MONTH, 1);
                        if (isByDay(repeatFrom, days)) {
                            SaveRepeatHabit(repeatHabit, calendarToString(repeatFrom), increaseEndDate(repeatHabit, repeatFrom));
                            break;
                        }
                    }
                    break;
                case "M": // 일자
                    while (today > repeatFrom.getTimeInMillis()) {
                        repeatFrom.add(Calendar.DAY_OF_MONTH, 1);
                        // Same one-copy stepping as the weekly case, matched on day of month,
                        // where "32" stands for the last day of the month.
                        if (isByDays(repeatFrom, days)) {
                            SaveRepeatHabit(repeatHabit, calendarToString(repeatFrom), increaseEndDate(repeatHabit, repeatFrom));
                            break;
                        }
                    }
                    break;
            }
        }
        
        // Written after all repeats are processed, so calls later the same day return early at the
        // preference check.
        Utils.savePrefs("autoSaveRepeat", calendarToString(Calendar.getInstance()));
    }
    
    /**
     * Handles a single repeat for today only: nothing happens when its latest habit is already
     * dated today or later, when the rule is empty or "0", or when today lies outside the rule's
     * window or does not match its days.
     */
    public void todaySaveRepeat(Habit todayHabit) {
        Habit repeatHabit = Utils.db.getLastRepeatHabit(todayHabit.getRepeat());
        if (repeatHabit == null)
            return;
        
        if (isAutoSaveRepeat(repeatHabit.getDate()))
            return;
    
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        long today = todayCal.getTimeInMillis();
        
        String rule = repeatHabit.getRule();
        if (TextUtils.isEmpty(rule) || rule.equals("0"))
            return;
        
        String[] ruleList = rule.split(";");
        String repeat = ruleList[0];
        String endDate = (ruleList.length > 1) ? ruleList[1] : "0";
        String days = (ruleList.length > 2) ? ruleList[2] : "0";
    
        Calendar repeatDate = calendarFromFormat(endDate.equals("0") ? "2100-12-31 00:00" : endDate + " 00:00");
        Calendar repeatFrom = calendarFromFormat(repeatHabit.getDate() + " 00:00");
            
        if (today > repeatDate.getTimeInMillis() || today < repeatFrom.getTimeInMillis())
            return;
            
        if (today > repeatFrom.getTimeInMillis()) {
            switch (repeat) {
                case "D": // 매일
                    // The end date is moved so the copy keeps the same start-to-end span as the
                    // habit it is copied from.
                    SaveRepeatHabit(repeatHabit, calendarToString(todayCal), increaseEndDate(repeatHabit, todayCal));
                    break;
                case "W": // 요일
                    if (isByDay(todayCal, days)) {
                        SaveRepeatHabit(repeatHabit, calendarToString(todayCal), increaseEndDate(repeatHabit, todayCal));
                    }
                    break;
                case "M": // 일자
                    if (isByDays(todayCal, days)) {
                        SaveRepeatHabit(repeatHabit, calendarToString(todayCal), increaseEndDate(repeatHabit, todayCal));
                    }
                    break;
            }
        }
    }
    
    /**
     * Unlike todaySaveRepeat, ignores the rule, its end date and its days, and creates today's
     * copy whenever the latest habit is dated before today; a repeat with no stored habit only
     * shows a message.
     */
    public void todayCreateRepeat(Habit todayHabit) {
        Habit repeatHabit = Utils.db.getLastRepeatHabit(todayHabit.getRepeat());
        if (repeatHabit == null) {
            Utils.showToast(context, context.getString(R.string.habit_075));
            return;
        }
        
        if (isAutoSaveRepeat(repeatHabit.getDate()))
            return;
        
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        SaveRepeatHabit(repeatHabit, calendarToString(todayCal), increaseEndDate(repeatHabit, todayCal));
    }
    
    /**
     * month is zero-based, as Calendar.MONTH expects. Returns in-memory copies for every running
     * repeat whose rule matches that date; nothing is written to the database and no alarm is set.
     */
    public ArrayList<Habit> previewRepeat(int year, int month, int dayOfMonth) {
        ArrayList<Habit> previewList = new ArrayList<>();
        
        Calendar previewCal = Calendar.getInstance();
        previewCal.set(Calendar.YEAR, year);
        previewCal.set(Calendar.MONTH, month);
        previewCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        previewCal.set(Calendar.HOUR_OF_DAY, 0);
        previewCal.set(Calendar.MINUTE, 0);
        previewCal.set(Calendar.SECOND, 0);
        previewCal.set(Calendar.MILLISECOND, 0);
        long preview = previewCal.getTimeInMillis();
        
        for (String repeatId : Utils.db.getRunningRepeatList()) {
            Habit repeatHabit = Utils.db.getLastRepeatHabit(repeatId);
            if (repeatHabit == null)
                continue;
        
            String rule = repeatHabit.getRule();
            if (TextUtils.isEmpty(rule) || rule.equals("0"))
                continue;
        
            String[] ruleList = rule.split(";");
            String repeat = ruleList[0];
            String endDate = (ruleList.length > 1) ? ruleList[1] : "0";
            String days = (ruleList.length > 2) ? ruleList[2] : "0";
        
            Calendar repeatDate = calendarFromFormat(endDate.equals("0") ? "2100-12-31 00:00" : endDate + " 00:00");
            Calendar repeatFrom = calendarFromFormat(repeatHabit.getDate() + " 00:00");
        
            // A date before the latest habit's date is excluded, so only that date and later dates
            // can produce previews.
            if (preview > repeatDate.getTimeInMillis() || preview < repeatFrom.getTimeInMillis())
                continue;
            
            Habit previewHabit = null;
            switch (repeat) {
                case "D":
                    previewHabit = previewRepeatHabit(repeatHabit, calendarToString(previewCal), increaseEndDate(repeatHabit, previewCal));
                    break;
                case "W":
                    if (isByDay(previewCal, days)) {
                        previewHabit = previewRepeatHabit(repeatHabit, calendarToString(previewCal), increaseEndDate(repeatHabit, previewCal));
                    }
                    break;
                case "M":
                    if (isByDays(previewCal, days)) {
                        previewHabit = previewRepeatHabit(repeatHabit, calendarToString(previewCal), increaseEndDate(repeatHabit, previewCal));
                    }
                    break;
            }
            if (previewHabit != null)
                previewList.add(previewHabit);
        }
        return previewList;
    }

    /**
     * Builds the same field copy as SaveRepeatHabit but keeps the latest habit's id, because no
     * database row exists yet to supply a new one.
     */
    private Habit previewRepeatHabit(Habit repeatHabit, String date, String endDate) {
        Habit previewHabit = new Habit();
        previewHabit.setId(repeatHabit.getId());
        previewHabit.setStatus(0);
        previewHabit.setTitle(repeatHabit.getTitle());
        previewHabit.setDate(date);
        previewHabit.setEndDate(endDate);
        previewHabit.setTime(repeatHabit.getTime());
        previewHabit.setReminder(repeatHabit.getReminder());
        previewHabit.setRepeat(repeatHabit.getRepeat());
        previewHabit.setRule(repeatHabit.getRule());
        previewHabit.setCategory(repeatHabit.getCategory());
        previewHabit.setPoint(repeatHabit.getPoint());
        previewHabit.setNote(repeatHabit.getNote());
        previewHabit.setItems(replaceItems(repeatHabit.getItems()));
        previewHabit.setFavorite(repeatHabit.getFavorite());
        return previewHabit;
    }
    
    /**
     * input is a comma list of Calendar.DAY_OF_WEEK numbers (1 is Sunday, 7 is Saturday). "0"
     * matches every day, and a list with an entry that cannot be parsed counts as a match, because
     * the exception path returns true.
     */
    public static boolean isByDay(Calendar cal, String input) {
        if (input.equals("0"))
            return true;
        
        try {
            String[] weeks = input.split(",");
            for (String w : weeks) {
                if (Integer.parseInt(w) == cal.get(Calendar.DAY_OF_WEEK))
                    return true;
            }
        } catch (Exception e) {
            return true;
        }
        
        return false;
    }
    
    /**
     * input is a comma list of day-of-month numbers; "32" matches the last day, so in a 30-day
     * month day 30 matches "32". On other days "32" falls through to the numeric test, which no
     * day equals. An entry that cannot be parsed makes every day match.
     */
    public static boolean isByDays(Calendar cal, String input) {
        if (input.equals("0"))
            return true;
        
        try {
            String[] days = input.split(",");
            
            for (String d : days) {
                if (d.equals("32") && cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                    return true;
                
                if (Integer.parseInt(d) == cal.get(Calendar.DAY_OF_MONTH))
                    return true;
            }
        } catch (Exception e) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Keeps the latest habit's length: if its date and end date are 6 days apart, a copy dated on
     * day X gets an end date of X plus 6. An end date of "0" stays "0".
     */
    private String increaseEndDate(Habit repeatHabit, Calendar dateCal) {
        
        if (!repeatHabit.getEndDate().equals("0")) {
    
            Date date1 = null, date2 = null;
            long diff;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                date1 = dateFormat.parse(repeatHabit.getDate());
                date2 = dateFormat.parse(repeatHabit.getEndDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            diff = date2.getTime() - date1.getTime();
            // rounded: a span across a clock change is an hour short or long of whole days
            long day = Math.round(diff / (24 * 60 * 60 * 1000.0));
            // Cloned so the caller's calendar, which may be the stepping loop's cursor, is not
            // moved.
            Calendar endCal = (Calendar) dateCal.clone();
            endCal.add(Calendar.DAY_OF_MONTH, (int) day);
            return calendarToString(endCal);
        }
        
        return "0";
    }
    
    /**
     * True when date is today or later, compared by whole days.
     */
    private boolean isAutoSaveRepeat(String date) {
        
        Date lastDate = null;
        Date todayDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar todayCal = Calendar.getInstance();
        
        try {
            lastDate = dateFormat.parse(date);
            // Formatting and then parsing today drops its time of day, so a date string equal to
            // today compares as equal instead of earlier.
            todayDate = dateFormat.parse(dateFormat.format(todayCal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return lastDate.getTime() >= todayDate.getTime();
    }
    
    /**
     * If parsing fails, the calendar keeps the current time set by Calendar.getInstance.
     */
    private Calendar calendarFromFormat(String str) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            cal.setTime(format.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }
    
    private String calendarToString(Calendar cal) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(cal.getTime());
    }
    
    /**
     * The new row keeps the latest habit's content, but gets status 0 and an id assigned by the
     * database. The row is read back by that id so the alarm is keyed to it.
     */
    private void SaveRepeatHabit(Habit repeatHabit, String date, String endDate) {
        Habit habit = new Habit();
        habit.setStatus(0);
        habit.setTitle(repeatHabit.getTitle());
        habit.setDate(date);
        habit.setEndDate(endDate);
        habit.setTime(repeatHabit.getTime());
        habit.setReminder(repeatHabit.getReminder());
        habit.setRepeat(repeatHabit.getRepeat());
        habit.setRule(repeatHabit.getRule());
        habit.setCategory(repeatHabit.getCategory());
        habit.setPoint(repeatHabit.getPoint());
        habit.setNote(repeatHabit.getNote());
        habit.setItems(replaceItems(repeatHabit.getItems()));
        habit.setFavorite(repeatHabit.getFavorite());
        
        long id = Utils.db.CreateHabit(habit);
        
        saveReminder(Utils.db.getHabit(id));
        
        // Marks the data as changed by storing a timestamp and setting Utils.isSave.
        saveTime();
    }
    
    /**
     * The class [0,1] matches '0', ',' or '1' between ∀ marks, so every such marker becomes ∀0∀
     * and the copy starts with all its items set to 0.
     */
    private String replaceItems(String items) {
        return items.replaceAll("∀[0,1]∀", "∀0∀");
    }
    // alarm
    private void saveReminder(Habit habit) {
        // A reminder of "0" means no alarm.
        if (habit.getReminder().equals("0"))
            return;
        
        Calendar cal = setCalendar(habit);
        AlarmReceiver alarm = new AlarmReceiver();
    
        alarm.setAlarm(context, cal, habit.getId());
    }
    
    /**
     * Reminder codes "05", "10", "20" and "30" move the alarm that many minutes earlier and "1h"
     * one hour earlier; for example, 08:00 with "10" gives 07:50. Any other code leaves the alarm
     * at the habit's own time.
     */
    private Calendar setCalendar(Habit habit) {
        Calendar calendar = calendarFromFormat(habit.getDate()+ " " + habit.getTime());
        String reminder = habit.getReminder();
        switch (reminder) {
            case "05":
                calendar.add(Calendar.MINUTE, -5);
                break;
            case "10":
                calendar.add(Calendar.MINUTE, -10);
                break;
            case "20":
                calendar.add(Calendar.MINUTE, -20);
                break;
            case "30":
                calendar.add(Calendar.MINUTE, -30);
                break;
            case "1h":
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
        }

        return calendar;
    }
    
    private void saveTime() {
        // Second-precision local timestamp, stored under SAVE_TIME.
        SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = timeStamp.format(new Date());
        Utils.savePrefs("SAVE_TIME", time);
        Utils.isSave = true;
    }
}
