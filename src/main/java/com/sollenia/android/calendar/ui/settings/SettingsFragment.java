/*
 * Main settings screen. It loads preferences from XML, binds subscreen items to their fragments,
 * tracks analytics for calendar exclusion and rate-it clicks, and opens the FAQ, feedback and
 * license screens. Calendar permission changes decide whether clicking the calendars item opens
 * its picker or the permission dialog. Purchase changes rewrite the license item's title and
 * warning, and the selected layout code hides whichever of the month and agenda subscreens it does
 * not use. Unlocking through the build info item adds a debug tools entry under the other
 * category.
 */
package com.sollenia.android.calendar.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.MarketLauncher;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.ui.DaysLeftFormatter;
import com.sollenia.android.calendar.ui.FAQActivity;
import com.sollenia.android.calendar.ui.LicenseInfoActivity;
import com.sollenia.android.calendar.ui.Toasts;
import com.sollenia.android.calendar.ui.dialogs.FeedbackDialogFactory;
import com.sollenia.android.calendar.ui.settings.preferences.BuildInfoPreference2;
import com.sollenia.android.calendar.ui.settings.preferences.CalendarsPreference;

import java.util.Set;

public class SettingsFragment extends BaseSettingsFragment {

    @Override
    CharSequence getScreenTitle() {
        return getString(R.string.settings_title);
    }

    @Override
    protected void createPreferences(Bundle bundle) {
        addPreferencesFromResource(R.xml.settings);

        findPreferenceById(R.string.PREF_EXCLUDED_CALENDARS).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                CalendarsPreference calendarsPreference = (CalendarsPreference) p;
                String val;
                int count = 0;

                int totalCount = calendarsPreference.getEntryValues().length;
                if (newValue != null) {
                    count = totalCount - ((Set<String>) newValue).size();
                }

                if (count == totalCount) {
                    val = "all";
                } else if (count > 10) {
                    val = "10+";
                } else {
                    val = String.valueOf(count);
                }

                trackEventWithLabel("Calendars", "excluded", val);
                return true;
            }
        });

        // Each subscreen key opens the given fragment class when clicked.
        bindSubscreen(R.string.PREF_SCR_APPEARANCE,
                AppearanceSettingsFragment.class);

        bindSubscreen(R.string.PREF_SCR_MONTH_SETTINGS,
                MonthSettingsFragment.class);

        bindSubscreen(R.string.PREF_SCR_AGENDA_SETTINGS,
                AgendaSettingsFragment.class);

        bindSubscreen(R.string.PREF_SCR_MORE_SETTINGS,
                MoreSettingsFragment.class);

        findPreferenceById(R.string.PREF_RATE_IT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // The event is tracked before the market is opened.
                trackEvent("Goto market (widget)", "rate it");
                MarketLauncher.open(getContext());
                return true;
            }
        });

        findPreferenceById(R.string.PREF_FAQ).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FAQActivity.start(getContext(), R.layout.faq_settings, true, getScreenName());
                return true;
            }
        });

        findPreferenceById(R.string.PREF_SEND_FEEDBACK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The feedback dialog gets "settings" as its source and is shown without a
                // fragment tag.
                FeedbackDialogFactory.newInstance("settings").show(getFragmentManager(), null);
                return true;
            }
        });

        ((BuildInfoPreference2) findPreferenceById(R.string.PREF_BUILD_INFO)).setOnUnlockListener(new BuildInfoPreference2.OnUnlockListener() {
            @Override
            public void onUnlock(Preference preference) {
                // Each unlock appends another debug tools item, then shows the toast and sends the
                // analytics event.
                addDebugToolsPreference();
                Toasts.showToast(getContext(), "Debug tools unlocked");
                AnalyticsTracker2.getInstance().event("Misc", "Debug tools unlocked", null).send();
            }
        });
    }

    @Override
    protected void onCalendarPermissionChanged(boolean granted) {
        // Base handling runs first. The calendars item is then switched between its own picker
        // behavior and a permission prompt.
        super.onCalendarPermissionChanged(granted);

        CalendarsPreference calendarsPreference = (CalendarsPreference) findPreferenceById(R.string.PREF_EXCLUDED_CALENDARS);
        if (granted) {
            // Once granted, clicks fall through to the preference's own behavior and the
            // calendar list is loaded.
            calendarsPreference.setOnPreferenceClickListener(null);
            calendarsPreference.loadCalendars();
        } else {
            calendarsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // While not granted, a click is intercepted and routed to the permission dialog
                    // instead of opening the picker.
                    getSettingsActivity().showPermissionDialog(false);
                    return true;
                }

            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The item is created in code, appended to the end of the other category, and opens
     * DebugToolsFragment when clicked.
     */
    private void addDebugToolsPreference() {
        Preference p = new net.xpece.android.support.preference.Preference(getContext());
        p.setTitle("Debug tools");
        PreferenceCategory category = (PreferenceCategory) findPreferenceById(R.string.PREF_CAT_OTHER);
        category.addPreference(p);

        bindSubscreenClick(p, DebugToolsFragment.class);
    }

    @Override
    protected void onPurchaseChanged(TrialState trialState) {
        // A licensed state gets a fixed title and no warning widget. A trial shows the formatted
        // days left in the title, with the warning at 1 or 2 days. Zero or fewer days gives the
        // expired title with the warning. The summary is the same in every case.
        super.onPurchaseChanged(trialState);

        Preference licInfo = findPreferenceById(R.string.PREF_LICENSE_INFO);
        licInfo.setSummary(R.string.lic_info_pref_summary);

        if (trialState.isLicensed()) {
            licInfo.setTitle(R.string.lic_info_licensed_title);
            licInfo.setWidgetLayoutResource(0);
        } else {
            int daysLeft = trialState.getDaysLeft();
            boolean soon = false;

            if (daysLeft > 0) {
                String daysLeftNotice = DaysLeftFormatter.formatDaysLeft(getContext(), daysLeft);
                licInfo.setTitle(getString(R.string.lic_info_trial_title, daysLeftNotice));

                soon = daysLeft < 3;
            } else {
                licInfo.setTitle(R.string.lic_info_expired_title);
                soon = true;
            }

            licInfo.setWidgetLayoutResource(soon ? R.layout.license_warning : 0);
        }

        // This method runs on each purchase change, so the click listener is attached only when
        // none is set yet.
        if (licInfo.getOnPreferenceClickListener() == null) {
            licInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LicenseInfoActivity.start(getContext(), "screen_settings");
                    return true;
                }
            });
        }
    }

    @Override
    protected void selectValue(int layoutCode) {
        super.selectValue(layoutCode);

        // Visibility follows bits of the layout code. The month item shows when 0x08 or 0x10 is
        // set, and the agenda item when 0x08 or 0x20 is set, so a code of 0x08 shows both and 0x10
        // shows only the month item.
        boolean grid = (layoutCode & 0x18) != 0;
        findPreferenceById(R.string.PREF_SCR_MONTH_SETTINGS).setVisible(grid);

        boolean agenda = (layoutCode & 0x28) != 0;
        findPreferenceById(R.string.PREF_SCR_AGENDA_SETTINGS).setVisible(agenda);
    }

    @Override
    String getScreenName() {
        return "/settings";
    }

}
