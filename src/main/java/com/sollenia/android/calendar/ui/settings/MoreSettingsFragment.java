/*
 * Loads the "more" settings from XML and makes the export and import items open their dialogs for
 * this fragment's widget id.
 */
package com.sollenia.android.calendar.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.sollenia.android.calendar.R;

public class MoreSettingsFragment extends BaseSettingsFragment {
    @Override
    CharSequence getScreenTitle() {
        return getString(R.string.more);
    }

    @Override
    protected void createPreferences(Bundle bundle) {
        addPreferencesFromResource(R.xml.settings_more);

        findPreferenceById(R.string.PREF_EXPORT_SETTINGS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // getWidgetId() is read when the item is clicked, not when the listener is set.
                // The dialog is shown through the fragment manager with no tag.
                SettingsExportDialog.newInstance(getWidgetId()).show(getFragmentManager(), null);
                return true;
            }
        });

        findPreferenceById(R.string.PREF_IMPORT_SETTINGS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                ImportSettingsDialog.newInstance(getWidgetId()).show(getFragmentManager(), null);
                return true;
            }
        });
    }

    @Override
    String getScreenName() {
        return "/settings/more";
    }
}
