/*
 * Builds the agenda settings screen from its XML resource and locks the hide-today-date option
 * unless the app is licensed.
 */
package com.sollenia.android.calendar.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.license.TrialState;

public class AgendaSettingsFragment extends BaseSettingsFragment {
    protected void createPreferences(Bundle savedInstanceState) {
        this.addPreferencesFromResource(R.xml.settings_agenda);
    }

    CharSequence getScreenTitle() { return this.getString(R.string.agenda_settings); }
    String getScreenName() {
        return "/settings/agenda";
    }

    /**
     * When unlicensed, the option is disabled and shows the locked summary; when licensed, it is
     * enabled with its normal summary. Either way, setPurchaseListener gets the unlicensed flag.
     */
    protected void onPurchaseChanged(TrialState state) {
        super.onPurchaseChanged(state);
        Preference hideTodayDate = this.findPreferenceById(R.string.PREF_HIDE_TODAY_DATE);
        hideTodayDate.setEnabled(state.isLicensed());
        hideTodayDate.setSummary(state.isLicensed()?R.string.hide_today_date_summary:R.string.locked_pref_summary);
        this.setPurchaseListener(hideTodayDate, !state.isLicensed());
    }
}
