/*
 * Carries one habit row as a mutable bean with a getter and a setter for each column and no logic.
 * Every text column, dates and time included, is held as a String exactly as it was set, and the
 * three flag columns are plain ints. Nothing is checked or converted, so the code that writes rows
 * and the code that reads them must agree on the formats.
 */
package com.garvevik.sqlite.table;

/**
 * One row of the habit table: one occurrence of a habit on one day. The int fields start at 0, so a
 * new habit is open (status 0), not crowned and not a favourite.
 */
public class Habit {

    private int id;
    private String title;
    /**
     * date, endDate and time are unparsed strings. Comparing or sorting them works only as well as
     * the format the writer used.
     */
    private String date;
    private String endDate;
    private String time;
    private String reminder;
    private String repeat;
    private String rule;
    private String category;
    /**
     * point is text, not a number, so a caller must parse it before doing arithmetic on it.
     */
    private String point;
    private String note;
    private String items;
    /**
     * favorite, status and crown accept any int. No setter limits them to 0 or 1, so the callers
     * must keep to the values they allow.
     */
    private int favorite;
    private int status;
    private int crown;

    public Habit() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReminder() {
        return reminder;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCrown() {
        return crown;
    }

    public void setCrown(int crown) {
        this.crown = crown;
    }
}
