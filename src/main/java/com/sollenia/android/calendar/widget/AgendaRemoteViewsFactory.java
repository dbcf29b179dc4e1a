/*
 * Builds the rows of one widget's agenda list. onDataSetChanged computes a snapshot and parks it
 * as pending; getCount adopts that snapshot as current, and getViewAt renders rows from the
 * current one. A snapshot holds the rows shown first (running or expired events, or a "no events"
 * text) and a window into the settings' event list, which the scans assume is ordered by begin
 * time. The factory's own monitor guards the hand-off between the pending and current snapshots. A
 * row is either plain text or an event row; clicking an event row fills in the event's id and
 * display range.
 */
package com.sollenia.android.calendar.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.calendar.model.CalendarEvent;
import com.sollenia.android.calendar.helper.BitmapTinter;
import com.sollenia.android.calendar.helper.DateFormatter;
import com.sollenia.android.calendar.widgetsettings.WidgetOptions;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private WidgetSettings widgetSettings;
    /**
     * The snapshot that rows are rendered from. Only getCount replaces it, so views drawn between
     * two getCount calls all come from the same snapshot.
     */
    private AgendaData currentData;
    /**
     * Snapshot built by the latest onDataSetChanged, waiting for the next getCount to adopt it.
     */
    private AgendaData pendingData;

    /**
     * The device's locale time format, resolved once at construction and used for event start
     * times.
     */
    private DateFormat timeFormat;

    AgendaRemoteViewsFactory(Context context, int widgetId) {
        this.context = context;

        widgetSettings = WidgetSettingsCache.getOrLoad(this.context, widgetId);

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Today's window runs from the active date (todayBegin) to one day later (todayEnd), and the
     * "next days" period ends N days after todayEnd. For example, if the active date is midnight
     * on the 10th and N is 3, todayEnd is midnight on the 11th and the period ends at midnight on
     * the 14th.
     */
    private AgendaData buildData() {
        AgendaData ret = new AgendaData();


        Calendar cal = widgetSettings.getActiveDate().toCalendar();

        ret.todayBegin = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_MONTH, 1);

        ret.todayEnd = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_MONTH, widgetSettings.getOptions().getNextDaysEventsPeriod());
        long nextDaysPeriodEnd = cal.getTimeInMillis();

        ret.topItems = new ArrayList<>();

        ret.events = widgetSettings.getEvents();

        // If the settings hold no event list yet, events are loaded once here so the window
        // indices below have a list to index.
        if (ret.events == null) {
            widgetSettings.refreshEvents();
            ret.events = widgetSettings.getEvents();
        }

        ret.eventsFirstIndex = 0;
        ret.eventsAfterLastIndex = ret.events.size();

        // Current month: events of today that have already begun become leading rows, and the
        // window then starts at the first event that begins after now.
        if (widgetSettings.isActiveMonthCurrent()) {
            // Empty-window default, kept if no event begins after now.
            ret.eventsFirstIndex = ret.events.size();

            // Expired-events option: 0 adds each of today's expired events inline, 1 collapses
            // them into one leading row, and any other value only counts them.
            boolean showExpiredToday = widgetSettings.getOptions().getExpiredEvents() == 0;
            CalendarEvent lastExpiredToday = null;
            int countExpiredToday = 0;

            for (int i = 0; i < ret.events.size(); i++) {
                CalendarEvent event = ret.events.get(i);

                // Events that begin before todayBegin are skipped and never appear in this mode.
                if (event.getBegin() < ret.todayBegin)
                    continue;

                // The first event that has not begun yet ends the scan. This break is only correct
                // because events are ordered by begin time.
                if (event.getBegin() > widgetSettings.getNow()) {
                    ret.eventsFirstIndex = i;
                    break;
                }

                // An event that has begun and is still running is current. An end time equal to
                // now counts as expired.
                if (event.getEnd() > widgetSettings.getNow()) {
                    //current event
                    ret.topItems.add(new EventItem(ret, event));
                } else {
                    //expired
                    countExpiredToday++;
                    if (showExpiredToday) {
                        ret.topItems.add(new EventItem(ret, event));
                    }
                    lastExpiredToday = event;
                }
            }

            // With option 1, three expired events produce one text row carrying the count 3 at
            // position 0. Exactly one expired event produces that event's own row instead.
            if (countExpiredToday > 0 && widgetSettings.getOptions().getExpiredEvents() == 1) {
                //Show at first place
                ret.topItems.add(0, countExpiredToday == 1 ? new EventItem(ret, lastExpiredToday) : new TextItem(context.getString(R.string.expired_events_today, countExpiredToday), true));
            }

            //Find end of 'next' days period
            for (int i = ret.eventsFirstIndex; i < ret.events.size(); i++) {
                // The window ends at the first event beginning at or after the period end. If
                // there is none, eventsAfterLastIndex keeps events.size().
                if (ret.events.get(i).getBegin() >= nextDaysPeriodEnd) {
                    ret.eventsAfterLastIndex = i;
                    break;
                }
            }
        } else {
            //Other month
            cal = widgetSettings.getActiveMonth().toCalendar();
            // Other month: the window covers events whose begin falls in [month start, next month
            // start).
            long monthBegin = cal.getTimeInMillis();

            cal.add(Calendar.MONTH, 1);
            long monthEnd = cal.getTimeInMillis();

            // Empty-window default, kept if no event begins at or after the month start.
            ret.eventsFirstIndex = ret.events.size();

            for (int i = 0; i < ret.events.size(); i++) {
                if (ret.events.get(i).getBegin() >= monthBegin) {
                    ret.eventsFirstIndex = i;
                    break;
                }
            }

            ret.eventsAfterLastIndex = ret.eventsFirstIndex;

            // Scans backward for the last event that begins before the month end. Stopping at
            // eventsFirstIndex keeps the window from inverting. For example, if the events in the
            // month sit at indices 4 to 7, first is 4 and after-last is 8.
            for (int i = ret.events.size() - 1; i >= ret.eventsFirstIndex; i--) {
                if (ret.events.get(i).getBegin() < monthEnd) {
                    ret.eventsAfterLastIndex = i + 1;
                    break;
                }
            }

            // A month with no events still gets one text row naming the month and year.
            if (ret.eventsAfterLastIndex - ret.eventsFirstIndex < 1) {
                String s = DateFormatter.formatMonthYear(monthBegin);
                ret.topItems.add(new TextItem(context.getString(R.string.no_events_month, s), true));
            }
        }

        // Only the agenda layout asks getViewAt to put the settings image in the first two rows.
        ret.needSettingsBtnSpacing = widgetSettings.getLayout() == WidgetLayout.AGENDA;

        return ret;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Built outside the lock, so getCount and getViewAt are not blocked while events load;
        // only the hand-off below is synchronized.
        AgendaData data = buildData();
        synchronized (this) {
            pendingData = data;
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        synchronized (this) {
            // The pending snapshot is adopted here rather than in onDataSetChanged, so a reported
            // count and the getViewAt calls that follow it refer to one snapshot.
            if (pendingData != null) {
                currentData = pendingData;
                pendingData = null;
            }

            // Before the first snapshot exists, one placeholder row is reported, and getViewAt
            // returns null for it.
            if (currentData == null)
                return 1; //Loading

            return currentData.count();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {

        AgendaData data;
        synchronized (this) {
            data = currentData;
        }
        // No snapshot adopted yet (the placeholder row).
        if (data == null)
            return null;


        // Positions beyond the snapshot's count return null instead of indexing past the event
        // window.
        if (data.count() <= position) {
            return null;
        }

        Item item = data.get(position);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_item);
        rv.setTextViewText(R.id.agendaTextView, item.text());

        WidgetOptions options = widgetSettings.getOptions();

        // Rows where isPrimary is true (not today, or already ended) take the secondary text
        // color; the others take the primary color.
        rv.setTextColor(R.id.agendaTextView, item.isPrimary() ? options.getSecondaryTextColor() : options.getPrimaryTextColor());

        float scale = widgetSettings.getOptions().getTextScale();
        // setTextViewTextSize needs API 16. For example, a 14 px dimension at scale 1.5 gives 21
        // px; older devices keep the layout's size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            rv.setTextViewTextSize(R.id.agendaTextView, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_agenda) * scale);

        // The first two rows of a snapshot flagged needSettingsBtnSpacing show the settings image
        // in their padding view. Every other row sets that view to GONE so it takes no space.
        if (position < 2 && data.needSettingsBtnSpacing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (widgetSettings.getOptions().getTextSize() != 0) {
                    // When a text size option is set, the image is decoded scaled by the same
                    // factor as the row text.
                    Bitmap bmp = BitmapTinter.decodeTintedBitmap(context, R.drawable.settings, 0, scale);
                    rv.setImageViewBitmap(R.id.settingsBtnPaddingImageView, bmp);
                } else
                    rv.setImageViewResource(R.id.settingsBtnPaddingImageView, R.drawable.settings);
            } else
                rv.setImageViewResource(R.id.settingsBtnPaddingImageView, R.drawable.settings);

            rv.setViewVisibility(R.id.settingsBtnPaddingImageView, View.VISIBLE);
        } else
            rv.setViewVisibility(R.id.settingsBtnPaddingImageView, View.GONE);


        // Only event rows get a fill-in intent. Its extras merge into the list's click template,
        // and the key names match those performAction reads for "cal_app_event".
        if (item instanceof EventItem) {
            Intent intent = new Intent();
            EventItem eventItem = (EventItem) item;
            CalendarEvent evt = eventItem.event;
            intent.putExtra("eventId", evt.getId());
            intent.putExtra("eventBeginDate", evt.getDisplayBegin());
            intent.putExtra("eventEndDate", evt.getDisplayEnd());
            rv.setOnClickFillInIntent(R.id.agendaItemRoot, intent);
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_item);
        view.setTextViewText(R.id.agendaTextView, context.getString(R.string.loading));

        int clr = widgetSettings.getOptions().getSecondaryTextColor();

        // The loading text keeps the secondary color's RGB and reduces its alpha to 30%. For
        // example, alpha 255 becomes round(76.5) = 77.
        view.setTextColor(R.id.agendaTextView, (Math.round(Color.alpha(clr) * 0.3f) << 24) | (clr & 0x00FFFFFF));

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions. They are declared unstable because rows shift whenever a new
        // snapshot is adopted.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private interface Item {
        String text();

        boolean isPrimary();
    }

    private class TextItem implements Item {
        boolean primary;
        String text;

        TextItem(String text, boolean isPrimary) {
            this.text = text;
            this.primary = isPrimary;
        }

        @Override
        public String text() {
            return text;
        }

        @Override
        public boolean isPrimary() {
            return primary;
        }
    }

    private class EventItem implements Item {
        private CalendarEvent event;
        private boolean today;
        private boolean past;

        EventItem(AgendaData data, CalendarEvent event) {
            this.event = event;

            // today means the event begins in [todayBegin, todayEnd). past means the settings' now
            // is strictly after the event's end.
            today = event.getBegin() >= data.todayBegin && event.getBegin() < data.todayEnd;
            past = widgetSettings.getNow() > event.getEnd();
        }

        @Override
        public String text() {
            StringBuilder sb = new StringBuilder();
            // The text is built in parts. Events not on today get a bracketed medium-date prefix,
            // and timed events then get their start time, giving for example "[date] 09:30 Title".
            // All-day events on today show only the title.
            if (!today) {
                String dateString = DateFormatter.formatMediumDate(event.getBegin());
                sb.append("[")
                        .append(dateString)
                        .append("]")
                        .append(" ");
            }

            if (!event.isAllDay()) {
                sb.append(timeFormat.format(new java.util.Date(event.getBegin())))
                        .append(" ");
            }

            sb.append(event.getTitle());

            return sb.toString();
        }

        @Override
        public boolean isPrimary() {
            // True for events that are not on today or that have already ended.
            return !today || past;
        }
    }

    /**
     * A snapshot's rows are topItems followed by events[eventsFirstIndex, eventsAfterLastIndex).
     */
    private class AgendaData {
        List<Item> topItems; //items preceding calendar events
        List<CalendarEvent> events;
        int eventsFirstIndex;
        int eventsAfterLastIndex;
        long todayBegin;
        long todayEnd;
        boolean needSettingsBtnSpacing;

        int count() {
            // Reduces to topItems.size() + eventsAfterLastIndex - eventsFirstIndex. For example, 1
            // top item, 10 events, first 3 and after-last 7 give 1 + 10 - 3 - 3 = 5.
            return topItems.size() + events.size() - eventsFirstIndex - (events.size() - eventsAfterLastIndex);
        }

        Item get(int position) {
            if (position < topItems.size())
                return topItems.get(position);

            // Positions after the top rows map into the event window. For example, with one top
            // row and a first index of 3, position 2 gives event 4. A new EventItem is made on
            // each call, so today and past use the settings' now at render time.
            CalendarEvent event = events.get(eventsFirstIndex + position - topItems.size());
            return new EventItem(this, event);
        }

        public String toString() {
            return "Data{" +
                    "topItems.size=" + topItems.size() +
                    ", events.size=" + events.size() +
                    ", eventsFirstIndex=" + eventsFirstIndex +
                    ", eventsAfterLastIndex=" + eventsAfterLastIndex +
                    ", todayBegin=" + todayBegin +
                    ", todayEnd=" + todayEnd +
                    ", needSettingsBtnSpacing=" + needSettingsBtnSpacing +
                    '}';
        }
    }
}
