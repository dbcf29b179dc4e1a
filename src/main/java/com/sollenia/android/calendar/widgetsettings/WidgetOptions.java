/*
 * Holds a snapshot of one widget's display and event options, read through a WidgetPreferences
 * store built on the given SharedPreferences. The constructor creates the store and calls reload,
 * which copies every value into fields. The getters return those cached copies without touching
 * storage, so later preference writes become visible only after reload runs again. String
 * preferences that hold numbers are parsed to ints here, and the weekend highlight list is turned
 * into a set of Integers.
 */
package com.sollenia.android.calendar.widgetsettings;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollenia.android.calendar.R;

import java.util.HashSet;
import java.util.Set;

public class WidgetOptions
{
    private int widgetBgColor;
    private int widgetBorderColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int textSize;
    private int weekendTextColor;
    private int eventMarkColor;
    private int weekendBgColor;
    private int weekdayBgColor;
    private int todayBgColor;
    private int gridColor;
    private Set<String> excludedCalendars;
    private int widgetCornerRadius;
    private int firstDayOfWeek;
    private boolean showWeekNumbers;
    private boolean returnToCurrentMonth;
    private Set<Integer> highlightWeekends;
    private boolean hideTodayDate;
    private boolean showAgenda;
    private int agendaLinesCount;
    private int expiredEvents;
    private int nextDaysEventsPeriod;
    private boolean hideSettingsButton;
    private WidgetPreferences store;

    public WidgetOptions(Context context, SharedPreferences prefs)
    {
        // The store must exist before reload, because reload reads every field through it.
        store = new WidgetPreferences(context, prefs);
        reload();
    }

    public void reload()
    {
        // Kept exactly as StringSets.split returns it, so this is null whenever split yields null,
        // unlike the weekend set built below.
        excludedCalendars = StringSets.split(store.getString(R.string.PREF_EXCLUDED_CALENDARS));
        widgetBgColor = store.getInt(R.string.PREF_WIDGET_BG_COLOR);
        widgetBorderColor = store.getInt(R.string.PREF_WIDGET_BORDER_COLOR);
        primaryTextColor = store.getInt(R.string.PREF_TEXT_COLOR_PRIMARY);
        secondaryTextColor = store.getInt(R.string.PREF_TEXT_COLOR_SECONDARY);
        textSize = store.getInt(R.string.PREF_TEXT_SIZE);
        weekendTextColor = store.getInt(R.string.PREF_WEEKEND_TEXT_COLOR);
        eventMarkColor = store.getInt(R.string.PREF_EVENT_MARK_COLOR);
        weekendBgColor = store.getInt(R.string.PREF_WEEKEND_BG_COLOR);
        weekdayBgColor = store.getInt(R.string.PREF_WEEKDAY_BG_COLOR);
        todayBgColor = store.getInt(R.string.PREF_TODAY_BG_COLOR);
        gridColor = store.getInt(R.string.PREF_GRID_COLOR);
        widgetCornerRadius = store.getInt(R.string.PREF_WIDGET_CORNER_RADIUS);
        showTestEvents = store.getBoolean(R.string.PREF_SHOW_TEST_EVENTS);
        // This value and the expired-events and next-days values below are stored as strings and
        // parsed here. A non-numeric stored string makes Integer.parseInt throw
        // NumberFormatException, which aborts the rest of reload.
        firstDayOfWeek = Integer.parseInt(store.getString(R.string.PREF_FIRST_DAY_OF_WEEK));
        showWeekNumbers = store.getBoolean(R.string.PREF_SHOW_WEEK_NUMBERS);
        returnToCurrentMonth = store.getBoolean(R.string.PREF_RETURN_TO_CUR_MONTH);
        showAgenda = store.getBoolean(R.string.PREF_SHOW_AGENDA);
        agendaLinesCount = store.getInt(R.string.PREF_AGENDA_LINES_COUNT);
        expiredEvents = Integer.parseInt(store.getString(R.string.PREF_EXPIRED_EVENTS));
        nextDaysEventsPeriod = Integer.parseInt(store.getString(R.string.PREF_NEXT_DAYS_EVENTS_PERIOD));
        hideTodayDate = store.getBoolean(R.string.PREF_HIDE_TODAY_DATE);
        hideSettingsButton = store.getBoolean(R.string.PREF_HIDE_SETTINGS_BUTTON);

        // A fresh set is built on every reload, so a day removed from the preference does not
        // linger from the previous load. The set stays empty when the stored string splits to
        // null.
        highlightWeekends = new HashSet<>();
        Set<String> weekendValues = StringSets.split(store.getString(R.string.PREF_HIGHLIGHT_WEEKENDS));
        if (weekendValues != null) {
            for (String str : weekendValues) {
                highlightWeekends.add(Integer.parseInt(str));
            }
        }
    }

    public int getAgendaLinesCount() {
        return agendaLinesCount;
    }

    /**
     * Assigned in reload alongside the other options, even though it is declared down here.
     */
    private boolean showTestEvents;

    public int getEventMarkColor() {
        return eventMarkColor;
    }

    public Set<String> getExcludedCalendars() {
        return excludedCalendars;
    }

    public int getExpiredEvents() {
        return expiredEvents;
    }

    public int getFirstDayOfWeek()
    {
        return firstDayOfWeek;
    }

    public int getGridColor() {
        return gridColor;
    }

    /**
     * Exposes the underlying store, so callers can read or write preferences that are not cached
     * in this object.
     */
    public WidgetPreferences getStore() {
        return store;
    }

    /**
     * Returns the set built by reload itself, so a caller's changes to it affect this object until
     * the next reload replaces it.
     */
    public Set<Integer> getHighlightWeekends()
    {
        return highlightWeekends;
    }

    public int getNextDaysEventsPeriod() {
        return nextDaysEventsPeriod;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Each size step scales text by 12 percent, compounding. For example, textSize 0 gives 1.0, 2
     * gives 1.12 squared = 1.2544, and -1 gives about 0.893.
     */
    public float getTextScale() {
        return (float) Math.pow(1.12d, textSize);
    }

    public int getTodayBgColor() {
        return todayBgColor;
    }

    public int getWeekdayBgColor() {
        return weekdayBgColor;
    }

    public int getWeekendBgColor() {
        return weekendBgColor;
    }

    public int getWeekendTextColor() {
        return weekendTextColor;
    }

    public int getWidgetBgColor()
    {
        return widgetBgColor;
    }

    public int getWidgetBorderColor() {
        return widgetBorderColor;
    }

    public int getWidgetCornerRadius()
    {
        return widgetCornerRadius;
    }

    public boolean isHideSettingsButton() {
        return hideSettingsButton;
    }

    public boolean isHideTodayDate()
    {
        return hideTodayDate;
    }

    public boolean isReturnToCurrentMonth()
    {
        return returnToCurrentMonth;
    }

    public boolean isShowAgenda()
    {
        return showAgenda;
    }

    public boolean isShowTestEvents() {
        return showTestEvents;
    }

    public boolean isShowWeekNumbers() {
        return showWeekNumbers;
    }

}
