/*
 * Plain JUnit test of DaySummary.summarize, which groups events by CalendarDay within a time
 * range, orders each day's colours by total hours and keeps the earliest begin of a timed event.
 * The helpers build local times in May 2026, and each event passes the same begin and end twice to
 * the constructor.
 */
package com.sollenia.android.calendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarEvent;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class DaySummaryTest {
    private static final long HOUR = 3600000L;

    private static long at(int day, int hour) {
        Calendar c = new CalendarDay(new CalendarMonth(2026, Calendar.MAY), day).toCalendar();
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    private static CalendarEvent event(int color, long begin, long hours, boolean allDay) {
        return new CalendarEvent(color, "e", color, begin, begin + hours * HOUR, allDay, begin, begin + hours * HOUR);
    }

    @Test
    public void groupsByDayOrdersColoursByHoursAndKeepsEarliestTimedBegin() {
        // The range ends at day 3 at 00:00, so the event on day 3 at 09:00 falls outside it and
        // only two days are summarised.
        long start = at(1, 0);
        long end = at(3, 0);
        Map<CalendarDay, DaySummary> map = DaySummary.summarize(Arrays.asList(
                event(1, at(1, 9), 1, false),
                event(2, at(1, 10), 3, false),
                event(1, at(1, 8), 1, false),
                event(3, at(1, 0), 24, true),
                event(4, at(2, 0), 24, true),
                event(5, at(3, 9), 1, false)), start, end);

        assertEquals(2, map.size());
        DaySummary first = map.get(new CalendarDay(new CalendarMonth(2026, Calendar.MAY), 1));
        // Colour 3 has 24 hours, colour 2 has 3 hours and colour 1 has 1 + 1 = 2 hours, giving the
        // order 3, 2, 1.
        assertEquals(Arrays.asList(3, 2, 1), first.getColorsByHours());
        // The 08:00 event is the earliest timed one; the all-day event at 00:00 does not count as
        // a begin.
        assertEquals(at(1, 8), first.getBegin());
        // a day with only all-day events has events but no begin
        DaySummary second = map.get(new CalendarDay(new CalendarMonth(2026, Calendar.MAY), 2));
        assertEquals(Arrays.asList(4), second.getColorsByHours());
        assertFalse(second.hasBegin());
    }
}
