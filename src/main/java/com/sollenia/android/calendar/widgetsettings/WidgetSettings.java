/*
 * Holds one widget's runtime state, persisted in a SharedPreferences file named from the widget
 * id, plus its lazily loaded WidgetOptions. The constructor loads the layout, navigation month,
 * timeout and flags. initialize marks a new widget as created, and save and getOptions refuse to
 * run before that. setNow fixes the active date and clears the cached event list and month grid,
 * which refreshEvents rebuilds for the active month or agenda period.
 */
package com.sollenia.android.calendar.widgetsettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarEvent;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;
import com.sollenia.android.calendar.model.MonthGrid;
import com.sollenia.android.calendar.widget.WidgetLayout;

import java.util.Calendar;
import java.util.List;

public class WidgetSettings
{
    private Context context;
    private int widgetId;
    private SharedPreferences prefs;
    private long created;
    private int saleIndex;
    private boolean permissionWarningHidden;

    private WidgetLayout layout;
    private CalendarMonth activeMonth;
    private long interactionTimeout;
    private long now;

    private CalendarDay activeDate;
    private MonthGrid weekRange;
    private List<CalendarEvent> events;
    private WidgetOptions options;

    WidgetSettings(Context context, int widgetId)
    {
        // Holding the application context means this object keeps no reference to the short-lived
        // context it was given.
        this.context = context.getApplicationContext();
        validateWidgetId(widgetId);
        this.widgetId = widgetId;
        prefs = getPrefs(this.context, widgetId);
        loadState();
    }

    public static SharedPreferences getPrefs(Context context, int widgetId)
    {
        return context.getSharedPreferences(prefsName(widgetId), Context.MODE_PRIVATE);
    }

    public static void validateWidgetId(int widgetId)
    {
        if (!isValidId(widgetId))
        {
            throw new IllegalArgumentException("widget id is invalid");
        }
    }

    public static boolean isCreated(Context context, int widgetId)
    {
        // save writes the "created" key, so a widget counts as created once it has been
        // initialized and saved.
        return getPrefs(context, widgetId).contains("created");
    }

    private void checkInitialized()
    {
        // A created value of 0 means initialize has not run and nothing was loaded from storage.
        if (created == 0)
        {
            throw new IllegalStateException("widget is not initialized");
        }
    }

    private static String prefsName(int widgetId)
    {
        return "widget_" + widgetId;
    }

    private static boolean isValidId(int widgetId)
    {
        return widgetId != 0;
    }

    private void loadState()
    {
        created = prefs.getLong("created", 0);
        layout = WidgetLayout.fromCode(prefs.getInt("layout", WidgetLayout.MONTH_AGENDA.getCode()));
        // When "activeYear" is missing, activeMonth stays null and getActiveMonth follows the
        // month of the active date.
        setActiveMonth(prefs.contains("activeYear") ?
                new CalendarMonth(prefs.getInt("activeYear", 0), prefs.getInt("activeMonth", 0)) :
                null);
        interactionTimeout = prefs.getLong("interactionTimeout", 0);
        saleIndex = prefs.getInt("dontShowSaleIndex", 0);
        permissionWarningHidden = prefs.getBoolean("dontShowPermissionWarning", false);
        // Until a real time is stored, now is 0 and the active date is the day that contains time
        // 0 in the default time zone.
        setNow(prefs.getLong("now", 0));
    }

    public CalendarMonth getActiveMonth()
    {
        return activeMonth != null ? activeMonth : getActiveDate().getMonth();
    }

    private void setActiveMonth(CalendarMonth activeMonth)
    {
        this.activeMonth = activeMonth;
    }

    public void setSaleIndex(int saleIndex)
    {
        this.saleIndex = saleIndex;
    }

    /**
     * Changing the time clears events and weekRange, and they stay null until refreshEvents runs
     * again.
     */
    public void setNow(long now)
    {
        this.now = now;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        activeDate = new CalendarDay(cal);
        events = null;
        weekRange = null;
    }

    public void initialize(WidgetLayout layout)
    {
        if (created != 0)
        {
            throw new IllegalStateException(String.format("already initialized (widgetId = %s)", widgetId));
        }

        // This check comes after the created check, so a second call fails with "already
        // initialized" even when layout is null.
        if (layout == null) throw new IllegalStateException(String.format("layout not set (widgetId = %s)", widgetId));

        this.layout = layout;

        // This is set only in memory; save must follow before isCreated reports true.
        created = System.currentTimeMillis();
    }

    public boolean isPermissionWarningHidden()
    {
        return permissionWarningHidden;
    }

    public int getSaleIndex()
    {
        return saleIndex;
    }

    public List<CalendarEvent> getEvents()
    {
        return events;
    }

    public long getInteractionTimeout()
    {
        return interactionTimeout;
    }

    public WidgetLayout getLayout()
    {
        return layout;
    }

    public MonthGrid getWeekRange()
    {
        return weekRange;
    }

    public long getNow()
    {
        return now;
    }

    public SharedPreferences getPrefs()
    {
        return prefs;
    }

    public String getPrefsName()
    {
        return prefsName(widgetId);
    }

    public WidgetOptions getOptions()
    {
        // Uses double-checked creation, and checkInitialized throws inside the lock if the widget
        // was never initialized.
        if (options == null)
        {
            synchronized (this)
            {
                if (options == null)
                {
                    checkInitialized();
                    options = new WidgetOptions(context, prefs);
                }
            }
        }
        return options;
    }

    public CalendarDay getActiveDate()
    {
        return activeDate;
    }

    public int getWidgetId()
    {
        return widgetId;
    }

    public void moveToCurrentMonth()
    {
        setActiveMonth(getActiveDate().getMonth());
    }

    public void moveToNextMonth()
    {
        setActiveMonth(getActiveMonth().nextMonth());
    }

    public void moveToPreviousMonth()
    {
        setActiveMonth(getActiveMonth().previousMonth());
    }

    public boolean isActiveMonthCurrent()
    {
        return getActiveDate().getMonth().equals(getActiveMonth());
    }

    /**
     * Reads the options field directly, so getOptions must have run first, as it does in
     * refreshEvents. A stored 0 takes the first day from the Calendar returned by the active
     * month's toCalendar.
     */
    private int firstDayOfWeek()
    {
        int firstDayOfWeek = options.getFirstDayOfWeek();
        if (firstDayOfWeek == 0)
        {
            firstDayOfWeek = getActiveMonth().toCalendar().getFirstDayOfWeek();
        }
        return firstDayOfWeek;
    }

    public void refreshEvents()
    {
        long start, end;
        int nextDays = getOptions().getNextDaysEventsPeriod();
        // Agenda-only layouts fetch from the active date forward. With a period of 30, the range
        // ends 31 days later.
        if (layout.showsAgenda() && !layout.showsMonth())
        {
            Calendar cal = getActiveDate().toCalendar();
            start = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, nextDays + 1);
            end = cal.getTimeInMillis();
        }
        else
        {
            weekRange = new MonthGrid(getActiveMonth(), firstDayOfWeek());
            // trim one day from each end of the grid range
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(weekRange.getStart());
            cal.add(Calendar.DATE, 1);
            start = cal.getTimeInMillis();
            cal.setTimeInMillis(weekRange.getEnd());
            cal.add(Calendar.DATE, -1);
            end = cal.getTimeInMillis();

            // When an agenda is shown alongside the current month, the end moves out to the agenda
            // period if that reaches past the grid.
            if (layout.showsAgenda() && isActiveMonthCurrent())
            {
                cal = getActiveDate().toCalendar();
                cal.add(Calendar.DAY_OF_MONTH, nextDays + 1);
                //get max end
                end = Math.max(end, cal.getTimeInMillis());
            }
        }

        events = CalendarEvents.getEvents(context,
                start, end,
                getOptions().getExcludedCalendars(),
                getOptions().isShowTestEvents(),
                750
        );
    }

    public void reloadOptions()
    {
        getOptions().reload();
    }

    public void extendInteractionTimeout()
    {
        // 120000 ms is two minutes from now; the new value is stored only by the next save.
        interactionTimeout = System.currentTimeMillis() + 120000L;
    }

    @SuppressLint("NewApi")
    public void save()
    {
        checkInitialized();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("layout", layout.getCode());
        editor.putLong("created", created);
        // These are always written, so after the next load activeMonth is no longer null and stops
        // following the current date.
        editor.putInt("activeYear", getActiveMonth().getYear());
        editor.putInt("activeMonth", getActiveMonth().getMonth());
        editor.putLong("interactionTimeout", interactionTimeout);
        editor.putInt("dontShowSaleIndex", saleIndex);
        editor.putBoolean("dontShowPermissionWarning", permissionWarningHidden);
        editor.putLong("now", now);
        // Where Editor.apply is missing, the NoSuchMethodError falls back to the synchronous
        // commit.
        try
        {
            editor.apply();
        }
        catch (NoSuchMethodError e)
        {
            editor.commit();
        }
    }

    public void hidePermissionWarning()
    {
        this.permissionWarningHidden = true;
    }
}
