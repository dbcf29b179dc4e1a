package com.sollenia.android.calendar.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;

import org.junit.Test;

import java.util.Calendar;

public class MonthGridTest {

    @Test
    public void sixWeeksStartingOnTheFirstWeekdayBeforeTheMonth() {
        // March 2026 starts on a Sunday, so each week start gives another leading gap.
        CalendarMonth march = new CalendarMonth(2026, Calendar.MARCH);
        for (int firstDay = Calendar.SUNDAY; firstDay <= Calendar.SATURDAY; firstDay++) {
            MonthGrid grid = new MonthGrid(march, firstDay);
            CalendarDay[] days = grid.getDays();
            // Six weeks of seven days, whatever the week start.
            assertEquals(42, days.length);
            Calendar first = days[0].toCalendar();
            assertEquals(firstDay, first.get(Calendar.DAY_OF_WEEK));
            // With Monday first, (1 + 7 - 2) % 7 = 6 days of February lead the 1st.
            int lead = (Calendar.SUNDAY + 7 - firstDay) % 7;
            // a month starting on the week's first day gets a whole leading week
            assertEquals(new CalendarDay(march, 1), days[lead == 0 ? 7 : lead]);
            assertEquals(first.getTimeInMillis(), grid.getStart());
            assertEquals(firstDay, grid.getWeekdays()[0]);
            // The last weekday is the one before the first, wrapping: Sunday first gives Saturday
            // (7), Monday first gives Sunday (1).
            assertEquals((firstDay + 5) % 7 + 1, grid.getWeekdays()[6]);
        }
    }

    @Test
    public void weekNumbers() {
        // January 2026: Thursday the 1st, so ISO week 1 is the row holding it.
        MonthGrid monday = new MonthGrid(new CalendarMonth(2026, Calendar.JANUARY), Calendar.MONDAY);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, monday.getWeekNumbers());
        // February 2026 starts on a Sunday: a whole leading week, rows ending on the Saturdays
        // Jan 31 (day of year 31) to Mar 7 (66)
        MonthGrid sunday = new MonthGrid(new CalendarMonth(2026, Calendar.FEBRUARY), Calendar.SUNDAY);
        // Each expected number is that Saturday's day of year divided by seven, rounded up: 31
        // gives 5, 66 gives 10.
        assertArrayEquals(new int[] {5, 6, 7, 8, 9, 10}, sunday.getWeekNumbers());
    }
}
