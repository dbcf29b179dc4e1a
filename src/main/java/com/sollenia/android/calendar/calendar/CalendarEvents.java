/*
 * Reads event instances from the Android calendar provider for a time window, splits each into
 * per-day CalendarEvent pieces, and opens the system calendar at an event or a day. getEvents
 * picks a source (a fixed in-memory test cursor, or a provider query sorted by day that falls back
 * to an unsorted one if it throws IllegalArgumentException). It passes rows one at a time through
 * readNextEvents, keeps the pieces that start inside the window, sorts them by begin and trims the
 * list. Rows are read by column position, so the projection in queryEventCursor and the test
 * cursor's columns must keep the same order. Provider access depends on the READ_CALENDAR check,
 * and launching intents depends on the trial state.
 */
package com.sollenia.android.calendar.calendar;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.calendar.model.CalendarEvent;
import com.sollenia.android.calendar.calendar.model.CalendarInfo;
import com.sollenia.android.calendar.helper.CalendarUtils;
import com.sollenia.android.calendar.helper.PermissionHelper;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.ui.DialogActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarEvents {
    /**
     * Unsorted variant, used by getEvents only after the sorted query has thrown.
     */
    private static Cursor queryProviderEvents(Context context, long begin, long end, Set<String> notDisplayedCalendars) {
        return queryEventCursor(context, begin, end, notDisplayedCalendars, false);
    }

    public static Cursor queryEventCursor(Context context, long begin, long end, Set<String> excludeCalendarIds, boolean sort) {
        // readNextEvents reads these by index: 0 id, 2 begin, 3 allDay, 4 title, 5 end, 6 calendar
        // color and, when EVENT_COLOR is non-null, 7 event color, so reordering this list breaks
        // parsing.
        String[] projection = CalendarContract.Instances.EVENT_COLOR != null ?
                new String[]{
                        "event_id",
                        "calendar_id",
                        "begin",
                        "allDay",
                        "title",
                        "end",
                        CalendarContract.Instances.CALENDAR_COLOR,
                        CalendarContract.Instances.EVENT_COLOR} :
                new String[]{
                        "event_id",
                        "calendar_id",
                        "begin",
                        "allDay",
                        "title",
                        "end",
                        CalendarContract.Instances.CALENDAR_COLOR};
        // Orders by start day, then all-day before timed instances within a day, then by begin;
        // getEvents relies on this order to stop reading early.
        String sortOrder = sort ? "startDay ASC, allDay DESC, begin ASC " : null;

        Uri.Builder instanceBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end millis as path segments, so the provider returns
        // the instances of recurring events that fall in that range.
        ContentUris.appendId(instanceBuilder, begin);
        ContentUris.appendId(instanceBuilder, end);
        StringBuilder selection = new StringBuilder();
        // Drops instances whose own attendee status is 2, the provider's declined value.
        selection.append("selfAttendeeStatus!=2");
        if (excludeCalendarIds != null && excludeCalendarIds.size() > 0) {
            selection.append(" AND ");
            selection.append("calendar_id");
            selection.append(" NOT IN (");
            // Joins the ids with commas, so {"3","7"} yields " AND calendar_id NOT IN (3, 7)" in
            // set iteration order; a null or empty set adds no clause.
            Iterator<String> iterator = excludeCalendarIds.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                selection.append(id);
                if (iterator.hasNext()) {
                    selection.append(", ");
                }
            }

            selection.append(")");
        }
        // Without permission this returns an empty cursor with no rows, so callers loop zero times
        // instead of handling null.
        if (!hasCalendarPermission(context)) {
            return new MatrixCursor(new String[0]);
        }

        // The resolver may return null; getEvents checks for it before reading.
        return context.getContentResolver().query(instanceBuilder.build(), projection, selection.toString(), null, sortOrder);
    }

    private static CalendarInfo readCalendarInfo(Cursor cursor) {
        // Index 0 is _id and index 1 the display name, matching the projection in getCalendars.
        return new CalendarInfo(cursor.getInt(0), cursor.getString(1));
    }

    public static List<CalendarInfo> getCalendars(Context context) {
        String[] projection = new String[]{"_id", CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        List<CalendarInfo> infos = new ArrayList<>();
        if (!hasCalendarPermission(context)) {
            return infos;
        }
        // No selection, so every calendar the provider exposes is listed; the list is empty
        // without permission or when the cursor is null.
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI.buildUpon().build(), projection, null, null, null);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                CalendarInfo info = readCalendarInfo(cursor);
                infos.add(info);
            }

            cursor.close();
        }
        return infos;
    }

    /**
     * Returns at most maxDays pieces, not days: after sorting, the list is cut to maxDays entries,
     * and maxDays of zero or less yields an empty list. When testEvents is true, the fixed sample
     * rows replace the provider.
     */
    public static List<CalendarEvent> getEvents(Context context, long begin, long end, Set<String> excludeCalendarIds, boolean testEvents, int maxDays) {
        List<CalendarEvent> result = new ArrayList<>();

        Cursor cursor;
        boolean sort = false;
        if (testEvents) {
            cursor = testCursor(context);
            sort = true;
        } else {
            try {
                cursor = queryEventsSorted(context, begin, end, excludeCalendarIds);
                sort = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                cursor = queryProviderEvents(context, begin, end, excludeCalendarIds);
            }
        }
        if (cursor != null) {
            List<CalendarEvent> buffer = new ArrayList<>();
            int dayCount = 0;
            // Each pass consumes one cursor row, which may add several per-day pieces to buffer.
            while (readNextEvents(cursor, buffer)) {
                boolean expired = true;
                for (CalendarEvent e : buffer) {
                    // Pieces starting outside [begin, end) are dropped, such as the earlier days
                    // of an event that began before the window.
                    if (e.getBegin() < begin || e.getBegin() >= end) {
                        continue;
                    }
                    expired = false;
                    result.add(e);
                }
                buffer.clear();
                if (!expired) {
                    // dayCount counts rows that added at least one piece, not distinct calendar
                    // days.
                    dayCount++;
                }
                // The early stop is only taken on sorted input. For example, with maxDays 5 it
                // stops once 5 contributing rows have been read and at least 5 pieces kept.
                if (sort && dayCount >= maxDays && (result.size() >= maxDays)) {
                    break;
                }
            }
            cursor.close();
        }

        // The sort is still needed because pieces of multi-day rows interleave with later rows,
        // and fallback rows come unordered.
        sortByBegin(result);
        // Removes from the tail, so the earliest maxDays pieces remain.
        while (result.size() > maxDays) {
            result.remove(result.get(result.size() - 1));
        }

        return result;
    }

    public static void openEvent(Context context, int id, long begin, long end) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The beginTime and endTime extras carry the instance times alongside the event's content
        // URI.
        intent.setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id));
        intent.putExtra("beginTime", begin);
        intent.putExtra("endTime", end);
        launchIntent(context, intent);
    }

    public static void openDay(Context context, long day) {
        // Builds the provider's base URI plus /time/<day millis>; day is also passed as beginTime
        // along with a "VIEW" extra of "DAY".
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, day);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(builder.build());
        intent.putExtra("beginTime", day);
        intent.putExtra("VIEW", "DAY");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent(context, intent);
    }

    /**
     * Returns silently while the trial state is locked. If no activity can handle the intent, it
     * starts DialogActivity with code 2 instead.
     */
    private static void launchIntent(Context context, Intent intent) {
        TrialManager m = new TrialManager(context);
        if (m.getState().isLocked()) {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(DialogActivity.createIntent(context, 2));
        }
    }

    private static void sortByBegin(List<CalendarEvent> result) {
        // Sorts ascending by begin using explicit comparisons, so no long subtraction is involved;
        // Collections.sort is stable, so pieces with equal begins keep their order.
        Collections.sort(result, new Comparator<CalendarEvent>() {
            @Override
            public int compare(CalendarEvent e1, CalendarEvent e2) {
                long b1 = e1.getBegin();
                long b2 = e2.getBegin();
                return b1 < b2 ? -1 : b1 > b2 ? 1 : 0;
            }
        });
    }

    /**
     * Consumes one row and appends its per-day pieces to result; returns false only when the
     * cursor is exhausted, which ends the caller's loop.
     */
    private static boolean readNextEvents(Cursor cursor, List<CalendarEvent> result) {
        if (!cursor.moveToNext()) {
            return false;
        }
        int id = cursor.getInt(0);
        String title = cursor.getString(4);
        int calendarColor = cursor.getInt(6);
        // Falls back to the calendar color when the event-color column is absent or null, as in
        // test rows built with eventColor 0.
        int color = CalendarContract.Instances.EVENT_COLOR != null && !cursor.isNull(7) ? cursor.getInt(7) : calendarColor;
        long begin = cursor.getLong(2);
        long end = cursor.getLong(5);
        boolean allDay = cursor.getInt(3) > 0;

        // Truncates to whole seconds, e.g. 1,234,567 ms becomes 1,234,000.
        long dayBegin = begin - begin % 1000;
        long dayEnd = end - end % 1000;
        // All-day instances are read as UTC midnights; subtracting the local offset gives local
        // midnight, e.g. at UTC+2 it subtracts 7,200,000 ms.
        if (allDay) {
            dayBegin -= TimeZone.getDefault().getOffset(dayBegin);
            dayEnd -= TimeZone.getDefault().getOffset(dayEnd);
        }

        Calendar beginDay = Calendar.getInstance();
        beginDay.setTimeInMillis(dayBegin);
        Calendar endDay = Calendar.getInstance();
        endDay.setTimeInMillis(dayEnd);

        // singleDay stays true only if the loop below never runs.
        boolean singleDay = true;
        boolean first = true;
        //add event per each day in interval
        while (CalendarUtils.compareDays(endDay, beginDay) > 0) {
            // Each pass cuts a piece from dayBegin to the next day boundary. The first piece keeps
            // the real start and is all-day only if the event is; later pieces are marked all-day.
            // For example, Mon 22:00 to Wed 02:00 gives Mon 22:00–Tue 00:00, then Tue 00:00–Wed
            // 00:00, then a tail from Wed 00:00.
            singleDay = false;
            CalendarUtils.clearTime(beginDay);
            beginDay.add(Calendar.DAY_OF_MONTH, 1);

            CalendarEvent e = new CalendarEvent(
                    id,
                    title,
                    color,
                    dayBegin,
                    beginDay.getTimeInMillis(),
                    allDay || !first,
                    begin,
                    end);
            result.add(e);

            // The next piece starts where this one ended.
            dayBegin = beginDay.getTimeInMillis();
            first = false;
        }

        // A tail piece is always added for a single-day event. For a multi-day event it is added
        // only if the end is not exactly on the boundary, so an all-day event from Mon 00:00 to
        // Tue 00:00 yields just the Mon piece.
        if (singleDay || dayBegin != dayEnd) {
            CalendarEvent e = new CalendarEvent(
                    id,
                    title,
                    color,
                    dayBegin,
                    dayEnd,
                    allDay || !singleDay,
                    begin,
                    end);
            result.add(e);
        }
        return true;
    }

    /**
     * Places the event on the given day of the current month at the given hour. A duration of 24
     * marks it all-day, and begin and end are shifted forward by the local offset to mimic
     * provider UTC midnights, which readNextEvents shifts back.
     */
    private static Object[] buildTestRow(int day, int time, int duration, String title, int calendarColor, int eventColor) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, time);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long begin = c.getTimeInMillis();
        c.add(Calendar.HOUR_OF_DAY, duration);
        long end = c.getTimeInMillis();
        // For example, day 15, time 0, duration 24 spans local midnight to the next midnight and
        // becomes all-day.
        boolean allDay = duration == 24;

        if (allDay) {
            begin += TimeZone.getDefault().getOffset(begin);
            end += TimeZone.getDefault().getOffset(end);
        }

        // Matches the column order in testCursor; ids are -1, and an eventColor of 0 is stored as
        // null so the calendar color is used.
        return new Object[]{
                -1,
                -1,
                begin,
                allDay ? 1 : 0,
                title,
                end,
                calendarColor,
                eventColor == 0 ? null : eventColor
        };
    }

    /**
     * The rows are fixed to days 1 to 30 of the current month regardless of today's date, with the
     * titled samples on days 15 and 16.
     */
    private static Cursor testCursor(Context context) {
        String[] columns = new String[]{
                "event_id",
                "calendar_id",
                "begin",
                "allDay",
                "title",
                "end",
                "calendar_color",
                "event_color"
        };
        MatrixCursor cursor = new MatrixCursor(columns);

        cursor.addRow(buildTestRow(1, 9, 1, "none", 0xFF9fc6e7, 0));
        cursor.addRow(buildTestRow(10, 10, 3, "none", 0xFF7bd148, 0));
        cursor.addRow(buildTestRow(10, 13, 2, "none", 0xFF9fc6e7, 0));

        cursor.addRow(buildTestRow(15, 0, 24, context.getString(R.string.test_event_all_day), 0xFF7bd148, 0));
        cursor.addRow(buildTestRow(15, 9, 1, context.getString(R.string.test_event_expired), 0xFF7bd148, 0));
        cursor.addRow(buildTestRow(15, 18, 1, context.getString(R.string.test_event_today), 0xFF7bd148, 0));
        cursor.addRow(buildTestRow(15, 19, 1, context.getString(R.string.test_event_another_today), 0xFF7bd148, 0));

        cursor.addRow(buildTestRow(16, 10, 2, context.getString(R.string.test_event_tomorrow), 0xFF7bd148, 0));
        cursor.addRow(buildTestRow(16, 12, 1, context.getString(R.string.test_event_tomorrow), 0xFF7bd148, 0xFF9fc6e7));

        cursor.addRow(buildTestRow(20, 9, 1, "none", 0xFF7bd148, 0));
        cursor.addRow(buildTestRow(30, 9, 1, "none", 0xFF9fc6e7, 0));

        return cursor;
    }

    /**
     * Sorted variant; getEvents catches an IllegalArgumentException thrown from here.
     */
    private static Cursor queryEventsSorted(Context context, long begin, long end, Set<String> excludeCalendarIds) {
        return queryEventCursor(context, begin, end, excludeCalendarIds, true);
    }

    public static boolean hasCalendarPermission(Context context) {
        // All provider reads in this class go through this check first.
        return PermissionHelper.isPermissionGranted(context, "android.permission.READ_CALENDAR");
    }
}
