/*
 * Holds one event's id, title, color, time range and all-day flag, plus a separate display range,
 * behind read-only getters; only toString does work, rendering begin and end as short date-times
 * for logs.
 */
package com.sollenia.android.calendar.calendar.model;

import java.text.DateFormat;
import java.util.Date;

public class CalendarEvent {

    private int id;
    private String title;
    private int color;
    private long begin;
    private long end;
    private boolean allDay;
    private long displayBegin;
    private long displayEnd;

    /**
     * begin, end, displayBegin and displayEnd are stored exactly as given; no ordering between
     * them is checked.
     */
    public CalendarEvent(int id, String title, int color, long begin, long end, boolean allDay, long displayBegin, long displayEnd) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.begin = begin;
        this.end = end;
        this.allDay = allDay;
        this.displayBegin = displayBegin;
        this.displayEnd = displayEnd;
    }

    public long getBegin() {
        return begin;
    }

    public int getColor() {
        return color;
    }

    public long getEnd() {
        return end;
    }

    public int getId() {
        return id;
    }

    public long getDisplayBegin() {
        return displayBegin;
    }

    public long getDisplayEnd() {
        return displayEnd;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public String toString() {
        // new Date treats begin and end as epoch milliseconds, and the short format follows the
        // default locale and time zone, so the text differs between devices.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String beginDate = format.format(new Date(begin));
        String endDate = format.format(new Date(end));

        // color is printed as eight hex digits, so a negative int such as -1 shows as 0xffffffff.
        return String.format("Event { begin = %s, allDay = %s, title = '%s', color = 0x%08x, end = %s}",
                beginDate, allDay, title, color, endDate);
    }
}
