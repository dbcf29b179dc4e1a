/*
 * Pairs a CalendarMonth with a day of the month and converts to and from java.util.Calendar,
 * building on the month's own calendar. Value equality on both parts lets instances act as map or
 * set keys.
 */
package com.sollenia.android.calendar.calendar.model;

import java.util.Arrays;
import java.util.Calendar;

public class CalendarDay {

    private int day;
    private CalendarMonth month;

    public CalendarDay(CalendarMonth month, int day) {
        this.month = month;
        this.day = day;
    }

    public CalendarDay(Calendar calendar) {
        // Takes the year and month through CalendarMonth and the day from DAY_OF_MONTH; the time
        // of day is dropped.
        this(new CalendarMonth(calendar), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public Calendar toCalendar() {
        Calendar calendar = month.toCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar;
    }

    public int getDay() {
        return day;
    }

    public CalendarMonth getMonth() {
        return month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CalendarDay.class != o.getClass()) return false;

        CalendarDay that = (CalendarDay) o;

        // A null month is tolerated here: two days with null months and the same day number
        // compare equal.
        return day == that.day && (month == that.month || (month != null && month.equals(that.month)));
    }

    @Override
    public int hashCode() {
        // Boxes day so both fields hash through one array, matching the fields compared in equals.
        return Arrays.hashCode(new Object[]{month, day});
    }
}
