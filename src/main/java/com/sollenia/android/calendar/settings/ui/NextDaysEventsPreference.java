/*
 * List preference for how many days ahead events are shown. It offers 0, 3, 7, 30, 90 and 365 and
 * stores the chosen number as a string. 0 is labelled as disabled, both in the list and in the
 * summary; other values use a format string with the day count. The summary is refreshed on bind
 * and after the dialog closes.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.sollenia.android.calendar.R;

/**
 * Select for how many upcoming days events are shown
 */
public class NextDaysEventsPreference extends ListPreference {

    public NextDaysEventsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    public NextDaysEventsPreference(Context context) {
        super(context);
        populateEntries();
    }

    private String labelFor(int days) {
        if (days == 0) {
            return getContext().getString(R.string.next_days_events_disable);
        }

        return getContext().getString(R.string.next_days_events_entry, days);
    }

    private void populateEntries() {
        int[] options = new int[] { 0, 3, 7, 30, 90, 365 };
        String[] entries = new String[options.length];
        String[] entryValues = new String[options.length];

        for (int i = 0; i < options.length; i++) {
            int opt = options[i];

            entries[i] = labelFor(opt);
            entryValues[i] = String.valueOf(opt);
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    private void updateSummary() {
        // Any value above zero gets the day-count summary, so a stored number outside the offered
        // list still shows. A value that is not a number makes parseInt throw.
        int val = Integer.parseInt(getValue());
        if (val > 0) {
            setSummary(getContext().getString(R.string.next_days_events_summary, val));
        } else {
            setSummary(getContext().getString(R.string.next_days_events_disable));
        }
    }

    @Override
    protected void onBindView(View view) {
        updateSummary();
        super.onBindView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        updateSummary();
    }
}
