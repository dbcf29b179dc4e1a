/*
 * Multi-select of the seven weekdays, listed in locale order from the locale's first day. Each day
 * is stored as its Calendar day number, 1 for Sunday through 7 for Saturday. The summary lists the
 * selected day names in list order, separated by commas, or a fixed "none" text when nothing is
 * selected. It is rebuilt on bind and after the dialog closes.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sollenia.android.calendar.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Set;

// which days of the week to highlight as weekends
public class HighlightWeekendsPreference extends MultiSelectListPreference {

    public HighlightWeekendsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    public HighlightWeekendsPreference(Context context) {
        super(context);
        populateEntries();
    }

    private void populateEntries() {
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        String[] days = new DateFormatSymbols().getWeekdays();
        String[] entries = new String[days.length - 1]; // first array element is always empty
        String[] entryValues = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Unlike the first-day list, every day keeps its real number here, so stored values
            // stay the same when the locale's first day changes. For example, with Sunday (1)
            // first, i = 6 gives 7.
            int dayOfWeek = ((firstDayOfWeek + i - 1) % 7) + 1;
            entries[i] = days[dayOfWeek];
            entryValues[i] = String.valueOf(dayOfWeek);
        }
        setEntries(entries);
        setEntryValues(entryValues);
    }

    private void updateSummary() {
        Set<String> selected = getSelected();
        if (selected.size() > 0) {
            CharSequence[] entries = getEntries();
            CharSequence[] entryValues = getEntryValues();

            StringBuilder sb = new StringBuilder();
            // Walks the entries rather than the set, so day names come out in the order shown. For
            // example, with Monday first, selecting Saturday and Sunday gives "Saturday, Sunday".
            for (int i = 0; i < entries.length; i++) {
                String value = entryValues[i].toString();
                if (selected.contains(value)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(entries[i]);
                }
            }

            setSummary(sb.toString());
        } else {
            setSummary(getContext().getString(R.string.highlight_weekends_none));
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
