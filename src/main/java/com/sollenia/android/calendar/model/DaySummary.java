/*
 * Groups per-day event pieces by the calendar day of their begin and, for each day, totals hours
 * per color and tracks the earliest start among timed pieces. summarize keeps only events whose
 * begin lies in [start, end), creates one summary per day on that day's first event, and feeds
 * each event to addEvent. Readers should check hasEvents and hasBegin first, because
 * getColorsByHours and getBegin throw otherwise.
 */
package com.sollenia.android.calendar.model;

import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaySummary {
    /**
     * Maps a color to the total hours of pieces with that color.
     */
    private Map<Integer, Float> hours = new HashMap<>();
    /**
     * 0 means that no timed piece has been seen yet.
     */
    private long begin = 0;

    private DaySummary() {
    }

    public static Map<CalendarDay, DaySummary> summarize(List<CalendarEvent> events, long start, long end) {
        Calendar calendar = Calendar.getInstance();
        Map<CalendarDay, DaySummary> result = new HashMap<>();
        for (CalendarEvent event : events) {
            if (event.getBegin() >= start && event.getBegin() < end) {
                calendar.setTimeInMillis(event.getBegin());
                CalendarDay day = new CalendarDay(calendar);
                DaySummary summary = result.get(day);
                if (summary == null) {
                    summary = new DaySummary();
                    result.put(day, summary);
                }
                summary.addEvent(event);
            }
        }
        return result;
    }

    private void addEvent(CalendarEvent event) {
        addHours(event);
        updateBegin(event);
    }

    private void updateBegin(CalendarEvent event) {
        // All-day pieces are ignored; otherwise it keeps the smallest begin seen.
        if (!event.isAllDay() && (begin == 0 || begin > event.getBegin())) {
            begin = event.getBegin();
        }
    }

    private void addHours(CalendarEvent event) {
        Float h = hours.get(event.getColor());
        if (h == null) {
            h = 0.0f;
        }
        // Converts millis to hours, e.g. a 90-minute piece of 5,400,000 ms adds 1.5; all-day
        // pieces add their full span.
        h += (event.getEnd() - event.getBegin()) / 3600000.0f;
        hours.put(event.getColor(), h);
    }

    public long getBegin() {
        if (!hasBegin()) {
            throw new RuntimeException("no begin date");
        }
        return begin;
    }

    public List<Integer> getColorsByHours() {
        if (!hasEvents()) {
            throw new RuntimeException("no events");
        }
        List<Integer> colors = new ArrayList<>(hours.keySet());
        // Sorts by descending total, e.g. red 3.0 and blue 1.5 give [red, blue].
        Collections.sort(colors, new Comparator<Integer>() {
            @Override
            public int compare(Integer color1, Integer color2) {
                return hours.get(color1).compareTo(hours.get(color2)) * -1;
            }
        });
        return colors;
    }

    public boolean hasBegin() {
        return begin != 0;
    }

    public boolean hasEvents() {
        return !hours.isEmpty();
    }
}
