/*
 * Multi-select list of the device calendars that stores the calendars the user has not selected,
 * as one joined string, and converts to and from the selected set on every read and write. Entries
 * are loaded from the calendar provider when the preference is built. Because only exclusions are
 * stored, a calendar that appears later reads back as selected.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.calendar.model.CalendarInfo;
import com.sollenia.android.calendar.helper.PermissionHelper;
import com.sollenia.android.calendar.widgetsettings.StringSets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarsPreference extends MultiSelectPreference {
    public CalendarsPreference(Context context) {
        super(context);
        loadCalendars();
    }

    public CalendarsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCalendars();
    }

    /**
     * Complement of the given set within the current entry values; ids in the given set that are
     * no longer entries are ignored. With entries 1, 2, 3 and the set {2}, the result is {1, 3}.
     */
    private Set<String> getUnselectedCalendars(Set<String> selectedCalendars) {
        Set<String> resultSet = new HashSet<String>();
        for (int i = 0; i < getEntryValues().length; i++) {
            String entryValue = getEntryValues()[i].toString();
            if (!selectedCalendars.contains(entryValue)) {
                resultSet.add(entryValue);
            }
        }
        return resultSet;
    }

    @Override
    protected void onClick() {
        boolean permsOk = PermissionHelper.hasCalendarPermission(getContext());
        if (permsOk) {
            super.onClick();
        }
    }

    @Override
    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        // An empty or missing stored string returns defaultReturnValue rather than a computed
        // selection.
        String str = getPersistedString(null);
        if (!TextUtils.isEmpty(str)) {
            Set<String> unselectedCalendars = StringSets.split(str);
            Set<String> selectedCalendars = getUnselectedCalendars(unselectedCalendars);
            return selectedCalendars;
        }
        return defaultReturnValue;
    }

    @Override
    public boolean persistStringSet(Set<String> values) {
        // A null set persists a null string; otherwise selecting 1 and 3 of entries 1, 2, 3 stores
        // just 2.
        String str = null;
        if (values != null) {
            Set<String> unselectedCalendars = getUnselectedCalendars(values);
            str = StringSets.join(unselectedCalendars);
        }
        return persistString(str);
    }

    public void loadCalendars() {
        // Measured before setEntries: only a preference that had no entries yet starts with every
        // calendar selected.
        boolean defaultValues = (getEntries() == null || getEntries().length == 0);

        List<CalendarInfo> calendars = CalendarEvents.getCalendars(getContext());
        int calendarCount = calendars.size();
        String[] values = new String[calendarCount];
        String[] entries = new String[calendarCount];
        for (int i = 0; i < calendarCount; i++) {
            CalendarInfo calendar = calendars.get(i);
            values[i] = String.valueOf(calendar.getId());
            entries[i] = calendar.getTitle();
        }
        setEntries(entries);
        setEntryValues(values);

        if (defaultValues) {
            HashSet<String> allCalendars = new HashSet<String>();
            Collections.addAll(allCalendars, values);
            setValues(allCalendars);
        }
    }
}
