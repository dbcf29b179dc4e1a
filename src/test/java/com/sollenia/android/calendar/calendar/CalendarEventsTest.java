/*
 * Robolectric test of CalendarEvents.getEvents reading instance rows that are inserted into the
 * calendar provider through WidgetTestSupport's ctx, addEvent and at helpers. It checks how a
 * timed event crossing midnight is split, where an all-day event lands in local time, and which
 * colour each piece takes.
 */
package com.sollenia.android.calendar.calendar;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.net.Uri;

import com.sollenia.android.calendar.calendar.model.CalendarEvent;
import com.sollenia.android.calendar.widget.WidgetTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Provider rows become one piece per day; an all-day event (stored in UTC) stays on its date. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest extends WidgetTestSupport {

    @Test
    public void eventsAreCutIntoDaysAndAllDayEventsKeepTheirDate() {
        addEvent(1, 1, 0, 20, 34, "Night");          // today 20:00 to tomorrow 10:00
        // an all-day event is stored from UTC midnight to UTC midnight of its date
        Calendar date = Calendar.getInstance();
        // The holiday is put two days ahead so it does not touch the night event's days.
        date.add(Calendar.DAY_OF_MONTH, 2);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, so the UTC calendar holds exactly
        // midnight of the local date.
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        ContentValues v = new ContentValues();
        v.put("event_id", 4);
        v.put("calendar_id", 1);
        v.put("begin", utc.getTimeInMillis());
        // 86400000 ms is one day, so the event ends at the next UTC midnight.
        v.put("end", utc.getTimeInMillis() + 86400000L);
        v.put("allDay", 1);
        v.put("title", "Holiday");
        v.put("calendar_color", 0xFF00AA00);
        v.put("eventColor", 0xFFAA0000);
        ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/instances"), v);

        // The window runs from day 0 at 00:00 to day 5 at 00:00.
        List<CalendarEvent> events = CalendarEvents.getEvents(ctx, at(0, 0), at(5, 0), null, false, 750);
        // Night is cut at midnight into two pieces (20:00 to 00:00, then 00:00 to 10:00), and the
        // holiday adds a third.
        assertEquals(3, events.size());
        CalendarEvent first = events.get(0);
        assertEquals(at(0, 20), first.getBegin());
        assertEquals(at(1, 0), first.getEnd());
        assertFalse(first.isAllDay());
        assertEquals(at(1, 0), events.get(1).getBegin());
        assertEquals(at(1, 10), events.get(1).getEnd());
        // The after-midnight piece is expected to be flagged all-day, while its display end keeps
        // the real 10:00.
        assertTrue(events.get(1).isAllDay());
        assertEquals(at(1, 10), events.get(1).getDisplayEnd());
        CalendarEvent holiday = events.get(2);
        assertEquals(at(2, 0), holiday.getBegin());
        assertEquals(at(3, 0), holiday.getEnd());
        assertTrue(holiday.isAllDay());
        // The event's own colour wins over calendar_color; the night event from addEvent has
        // colour 0xFF3366CC.
        assertEquals(0xFFAA0000, holiday.getColor());
        assertEquals(0xFF3366CC, first.getColor());
    }
}
