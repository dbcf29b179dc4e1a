/*
 * Lists every calendar from CalendarEvents as a multi-select of calendar ids, but stores the
 * opposite set: the ids the user unchecked. persistSet and restoreSet convert through complement,
 * so the dialog works with shown calendars while the stored string names hidden ones. The restored
 * set is rebuilt from the current entry list, so a calendar added after the hidden list was saved
 * comes back checked.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.calendar.model.CalendarInfo;
import com.sollenia.android.calendar.widgetsettings.StringSets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store a list of calendars that are not to be shown
 */
public class CalendarsPreference extends MultiSelectListPreference {

    public CalendarsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    public CalendarsPreference(Context context) {
        super(context);
        populateEntries();
    }

    // returns a set with the values that we *don't* have in our set
    private Set<String> complement(Set<String> set) {
        // Only ids in the current entry values can appear in the result. For example, entries
        // {1,2,3} and set {2} give {1,3}.
        Set<String> output = new HashSet<String>();
        for (int i = 0; i < getEntryValues().length; i++) {
            String calendarId = getEntryValues()[i].toString();
            if (!set.contains(calendarId)) {
                output.add(calendarId);
            }
        }
        return output;
    }

    private void populateEntries() {
        List<CalendarInfo> calendars = CalendarEvents.getCalendars(getContext());

        String[] entries = new String[calendars.size()];
        String[] entryValues = new String[calendars.size()];

        for (int i = 0; i < entries.length; i++) {
            CalendarInfo calendar = calendars.get(i);
            entryValues[i] = String.valueOf(calendar.getId());
            entries[i] = calendar.getTitle();
        }

        setEntries(entries);
        setEntryValues(entryValues);

        // Every calendar starts checked. This selection is also what onSetInitialValue passes in
        // as the defaults to restoreSet.
        HashSet<String> selected = new HashSet<String>();
        Collections.addAll(selected, entryValues);

        setSelected(selected);
    }

    @Override
    protected void persistSet(Set<String> values) {
        if (values != null) {
            persistString(StringSets.join(complement(values)));
        } else {
            persistString(null);
        }
    }

    @Override
    protected Set<String> restoreSet(Set<String> defaults) {
        // initialize from stored state
        String val = getPersistedString(null);
        // A missing or empty stored string means no calendar is hidden, so the defaults are
        // returned unchanged.
        if (!TextUtils.isEmpty(val)) {
            return complement(StringSets.split(val));
        }
        return defaults;
    }
}
