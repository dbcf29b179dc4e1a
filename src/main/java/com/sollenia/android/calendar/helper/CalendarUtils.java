package com.sollenia.android.calendar.helper;

import java.util.Calendar;

public class CalendarUtils {

    /**
     * Compares the calendar dates only: above 0 when a's day is after b's, 0 on the same day.
     */
    public static int compareDays(Calendar a, Calendar b) {
        // Only the sign is meant; the size is a year or day-of-year difference. Each field is read
        // in its calendar's own time zone.
        int years = a.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (years != 0) {
            return years;
        }
        return a.get(Calendar.DAY_OF_YEAR) - b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Moves the calendar to the start (00:00:00.000) of its day.
     */
    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so afternoon times also go to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
