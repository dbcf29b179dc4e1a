/*
 * Lays out a fixed 6×7 grid of days for a month view, starting before the date from
 * month.toCalendar(), along with a week number per row and the weekday order for column headers.
 * The constructor computes everything; start is the first cell and end is the day after the last
 * cell.
 */
package com.sollenia.android.calendar.model;

import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;

import java.util.Calendar;

public class MonthGrid {

    private CalendarDay[] days;
    private int[] weekNumbers;
    private long end;
    private int[] weekdays;
    private long start;

    public MonthGrid(CalendarMonth month, int firstDayOfWeek) {
        Calendar calendar = month.toCalendar();
        // Counts how many days that date falls after the week start, e.g. a Monday start (2) and a
        // Wednesday date (4) give (4+7-2)%7 = 2.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 7 - firstDayOfWeek) % 7;
        // a month beginning on the first day of the week still gets a whole leading week
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }
        calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
        start = calendar.getTimeInMillis();
        weekNumbers = new int[6];
        // Always 42 cells, with 1 to 7 leading days before the date.
        days = new CalendarDay[6 * 7];
        for (int i = 0; i < days.length; i++) {
            days[i] = new CalendarDay(calendar);
            if (firstDayOfWeek == Calendar.MONDAY) {
                // The Thursday column gives (dayOfYear + 6) / 7, e.g. day 1 gives 1 and day 8
                // gives 2.
                if (i % 7 == 3) {
                    // week number taken from the Thursday of the week
                    weekNumbers[i / 7] = (calendar.get(Calendar.DAY_OF_YEAR) - 4 + 10) / 7;
                }
            } else {
                if (i % 7 == 6) {
                    // With other week starts, the last cell of each row gives ceil(dayOfYear / 7),
                    // e.g. day 10 gives 2.
                    weekNumbers[i / 7] = (int) Math.ceil(calendar.get(Calendar.DAY_OF_YEAR) / 7.0f);
                }
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Exclusive end: midnight of the day after the 42nd cell.
        end = calendar.getTimeInMillis();
        weekdays = new int[7];
        for (int i = 0; i < weekdays.length; i++) {
            // Maps each column to a Calendar weekday constant, e.g. with firstDayOfWeek 2, column
            // 0 is 2 and column 6 is ((2+6-1)%7)+1 = 1.
            weekdays[i] = ((firstDayOfWeek + i - 1) % 7) + 1;
        }
    }

    public long getStart() {
        return start;
    }

    public CalendarDay[] getDays() {
        return days;
    }

    public long getEnd() {
        return end;
    }

    public int[] getWeekdays() {
        return weekdays;
    }

    public int[] getWeekNumbers() {
        return weekNumbers;
    }
}
