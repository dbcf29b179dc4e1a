/*
 * Holds a calendar's numeric id and title, with a toString for logging.
 */
package com.sollenia.android.calendar.calendar.model;

public class CalendarInfo {
    private int id;
    private String title;
    public CalendarInfo(int id, String title) {
        this.id = id;
        this.title = title;
    }
    public int getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return String.format("Calendar {id = %s, title = '%s'}", id, title);
    }
}
