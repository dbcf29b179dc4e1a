/*
 * List preference for the first day of the week, listing all seven weekdays starting at the
 * locale's own first day; that day is labelled as the default and stored as "0", the others as
 * their Calendar day number.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.sollenia.android.calendar.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import net.xpece.android.support.preference.ListPreference;

@SuppressWarnings("unused")
public class FirstDayOfWeekPreference extends ListPreference {

    public FirstDayOfWeekPreference(Context context) {
        this(context, null);
    }

    public FirstDayOfWeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    private void initEntries() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setMenuMode(2);
        }

        Calendar cal = Calendar.getInstance();
        int firstDayOfWeek = cal.getFirstDayOfWeek();
        String[] weekdayNames = new DateFormatSymbols().getWeekdays();

        // getWeekdays has an unused empty slot at index 0, so there are 7 days.
        int dayCount = weekdayNames.length - 1;
        String[] entries = new String[dayCount];
        String[] entryValues = new String[dayCount];

        for (int i = 0; i < entries.length; i++) {
            // Wraps around the week from the locale's first day: with Monday (2) first, i = 0
            // gives 2, i = 5 gives 7 (Saturday) and i = 6 gives (8 - 1) % 7 + 1 = 1 (Sunday).
            int value = ((firstDayOfWeek + i) - Calendar.SUNDAY) % 7 + Calendar.SUNDAY;
            if (value == firstDayOfWeek) {
                entries[i] = getContext().getString(R.string.first_day_of_week_def, weekdayNames[value]);
                entryValues[i] = "0";
            } else {
                entries[i] = weekdayNames[value];
                entryValues[i] = String.valueOf(value);
            }
        }

        setEntries(entries);
        setEntryValues(entryValues);

        setSummary("%s");
    }

    @Override
    protected String getPersistedString(String defaultValue) {
        // A stored value that matches no entry, such as the number of a day that has since become
        // the locale default and is listed as "0", reads back as "0".
        String value = super.getPersistedString(defaultValue);

        int ix = findIndexOfValue(value);
        if (ix == -1) {
            value = "0";
        }

        return value;
    }
}
