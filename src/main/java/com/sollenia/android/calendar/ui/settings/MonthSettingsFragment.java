/*
 * Loads the month grid settings from XML. When the first-day-of-week choice changes, it sends an
 * analytics event whose label pairs the new choice with the locale's default first day.
 */
package com.sollenia.android.calendar.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.sollenia.android.calendar.R;

import java.util.Calendar;

public class MonthSettingsFragment extends BaseSettingsFragment {

    @Override
    CharSequence getScreenTitle() {
        return getString(R.string.grid_settings);
    }

    @Override
    protected void createPreferences(Bundle bundle) {
        addPreferencesFromResource(R.xml.settings_month);

        findPreferenceById(R.string.PREF_FIRST_DAY_OF_WEEK).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                // The new value arrives as a numeric string and is paired with the current
                // locale's first day. For example, choosing "2" in a Sunday-first locale sends
                // "mon (sun)". Returning true lets the new value be saved.
                int localeDay = Calendar.getInstance().getFirstDayOfWeek();
                int newDay = Integer.parseInt((String) newValue);
                String label = String.format("%s (%s)", dayName(newDay), dayName(localeDay));
                trackEvent("FirstDayOfWeek", label);
                return true;
            }
        });
    }

    /**
     * Maps the Calendar day constants SUNDAY through SATURDAY to short names. A value of 0 gives
     * "def", and any other value gives "unk".
     */
    private String dayName(int day) {
        switch (day) {
            case 0:
                return "def";
            case Calendar.SUNDAY:
                return "sun";
            case Calendar.MONDAY:
                return "mon";
            case Calendar.TUESDAY:
                return "tue";
            case Calendar.WEDNESDAY:
                return "wed";
            case Calendar.THURSDAY:
                return "thu";
            case Calendar.FRIDAY:
                return "fri";
            case Calendar.SATURDAY:
                return "sat";
            default:
                return "unk";
        }
    }

    @Override
    String getScreenName() {
        return "/settings/month";
    }

}
