/*
 * Builds a seven-entry weekday list in locale order, starting from the locale's first day. That
 * first day is offered as the default, with value "0", and the other days carry their Calendar day
 * numbers. The summary shows the label of the chosen entry and is refreshed on bind and after the
 * dialog closes.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.sollenia.android.calendar.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

// Allow the user to select the first day of the week. 1 is Sunday (as per the Java Calendar definition); 0 is the locale's default
public class FirstDayOfWeekPreference extends ListPreference {

    public FirstDayOfWeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    public FirstDayOfWeekPreference(Context context) {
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
            // Rotates through 1..7 starting from the locale's first day. With Monday (2) first, i
            // = 0 gives 2 and i = 6 gives ((2 + 6 - 1) % 7) + 1 = 1, which is Sunday.
            int dayOfWeek = ((firstDayOfWeek + i - 1) % 7) + 1;
            if (dayOfWeek == firstDayOfWeek) {
                // The locale's own first day is stored as "0", so this choice follows the locale
                // if the locale's first day later changes.
                entries[i] = getContext().getString(R.string.first_day_of_week_def, days[dayOfWeek]);
                entryValues[i] = "0";
            } else {
                entries[i] = days[dayOfWeek];
                entryValues[i] = String.valueOf(dayOfWeek);
            }
        }
        setEntries(entries);
        setEntryValues(entryValues);
    }

    private void updateSummary() {
       setSummary(getEntry());
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        String persisted = super.getPersistedString(defaultReturnValue);
        // For example, if the locale starts the week on Monday, a stored "2" is not in the list,
        // because Monday now carries "0"; so "0" is returned.
        return findIndexOfValue(persisted) == -1 ? "0" : persisted;  // values not in the list fall back to the default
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
