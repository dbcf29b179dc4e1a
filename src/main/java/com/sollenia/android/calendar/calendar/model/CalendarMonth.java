/*
 * Identifies a month by year and month index and derives neighboring months through
 * java.util.Calendar arithmetic, so year boundaries are left to Calendar. toCalendar is the shared
 * base: CalendarDay builds on it, and nextMonth and previousMonth round-trip through it.
 */
package com.sollenia.android.calendar.calendar.model;

import java.util.Arrays;
import java.util.Calendar;

public class CalendarMonth {

    private int year;
    private int month; //Calendar.MONTH values

    public CalendarMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public CalendarMonth(Calendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight on day 1 and two calls
        // for the same month give equal calendars.
        calendar.clear();
        calendar.set(year, month,1);
        return calendar;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public CalendarMonth nextMonth() {
        Calendar calendar = toCalendar();
        // Calendar carries the overflow: month 11 plus one becomes month 0 of the following year.
        calendar.add(Calendar.MONTH, 1);
        return new CalendarMonth(calendar);
    }

    public CalendarMonth previousMonth() {
        Calendar calendar = toCalendar();
        // Likewise month 0 minus one becomes month 11 of the previous year.
        calendar.add(Calendar.MONTH, -1);
        return new CalendarMonth(calendar);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CalendarMonth.class != o.getClass()) return false;

        CalendarMonth that = (CalendarMonth) o;

        return year == that.year && month == that.month;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[] {year, month});
    }

    @Override
    public String toString() {
        return String.format("Month {year = %s, month = %s}", getYear(), getMonth());
    }
}
