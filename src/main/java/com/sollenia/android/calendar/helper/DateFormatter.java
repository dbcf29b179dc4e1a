/*
 * Formats epoch-millisecond times with SimpleDateFormat patterns in the default locale, "LLLL"
 * giving the stand-alone month name, and uses the locale's medium date style for formatMediumDate.
 */
package com.sollenia.android.calendar.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for the widget, in the default locale and time zone.
 */
public class DateFormatter {

    private static String format(String pattern, Date date) {
        // A new formatter per call, so no SimpleDateFormat instance is shared between callers or
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatMonthYear(Date date) {
        return format("LLLL yyyy", date);
    }

    public static String formatMonthYear(long time) {
        return formatMonthYear(new Date(time));
    }

    public static String formatWeekday(long time) {
        return format("EEEE", new Date(time));
    }

    public static String formatDayOfMonth(long time) {
        return format("d", new Date(time));
    }

    public static String formatMonthName(long time) {
        return format("LLLL", new Date(time));
    }

    public static String formatMediumDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
