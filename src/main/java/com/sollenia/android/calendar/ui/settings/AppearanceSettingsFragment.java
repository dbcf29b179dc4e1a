/*
 * Builds the appearance settings screen and keeps its basic and advanced categories in step with
 * the license state. When unlicensed, every option except the background setting is disabled with
 * the locked summary, and the background setting is limited to opacity. A separate color entry
 * keyed widgetBackgroundColorFake is also inserted right after it. When licensed, that entry is
 * removed and every option is enabled again. Turning the advanced-options switch off resets every
 * other advanced option to its stored default.
 */
package com.sollenia.android.calendar.ui.settings;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.ui.settings.preferences.ColorPreference;
import com.sollenia.android.calendar.ui.settings.preferences.ColorPreferenceFragment;
import com.sollenia.android.calendar.ui.settings.preferences.LockablePreference;
import com.sollenia.android.calendar.ui.settings.preferences.TextSizeListPreference;
import com.sollenia.android.calendar.ui.settings.preferences.TextSizePreference;
import com.sollenia.android.calendar.widgetsettings.PrefsStore;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import net.xpece.android.support.preference.PreferenceCategory;

public class AppearanceSettingsFragment extends BaseSettingsFragment {
    /**
     * Shifts every child whose order is at or above newOrder up by one, then adds the preference
     * at newOrder. For example, children ordered 0, 1, 2 with newOrder 2 become 0, 1, 3, and the
     * new preference takes 2.
     */
    private void insertPreference(PreferenceGroup group, Preference preference, int newOrder) {
        for(int i = 0; i < group.getPreferenceCount(); ++i) {
            Preference p = group.getPreference(i);
            if(p.getOrder() >= newOrder) {
                p.setOrder(p.getOrder() + 1);
            }
        }

        preference.setOrder(newOrder);
        group.addPreference(preference);
    }

    protected void createPreferences(Bundle savedInstanceState) {
        this.addPreferencesFromResource(R.xml.settings_appearance);
        // On devices older than Jelly Bean, the text size option is removed from its parent group.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Preference textSizeOption = this.findPreferenceById(R.string.PREF_TEXT_SIZE);
            textSizeOption.getParent().removePreference(textSizeOption);
        }

        Preference advOption = this.findPreferenceById(R.string.PREF_ENABLE_ADV_OPTIONS);
        advOption.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isAdvEnabled = ((Boolean)newValue).booleanValue();
                // Only switching off triggers the reset. Each advanced option other than the
                // switch is set back to the default that the widget's PrefsStore holds for its
                // key. Every such option must be a LockablePreference, otherwise a
                // RuntimeException is thrown.
                if(!isAdvEnabled) {
                    PrefsStore prefs = WidgetSettingsCache.getOrLoad(getContext(), getWidgetId()).getOptions().getStore();
                    PreferenceGroup advCategory = (PreferenceCategory)AppearanceSettingsFragment.this.findPreferenceById(R.string.PREF_CAT_APPEARANCE_ADVANCED);

                    for(int i = 0; i < advCategory.getPreferenceCount(); ++i) {
                        Preference p = advCategory.getPreference(i);
                        if(!p.getKey().equals(preference.getKey())) {
                            if(!(p instanceof LockablePreference)) {
                                throw new RuntimeException("unexpected preference type");
                            }

                            LockablePreference lockable = (LockablePreference)p;
                            lockable.setValue(prefs.getDefaultInt(prefs.getKeyId(p.getKey())));
                        }
                    }
                }

                // Returning true lets the new value be saved in both directions.
                return true;
            }
        });
    }

    CharSequence getScreenTitle() { return this.getString(R.string.appearance); }
    String getScreenName() {
        return "/settings/appearance";
    }

    protected void onPurchaseChanged(TrialState state) {
        super.onPurchaseChanged(state);
        PreferenceCategory basicOptions = (PreferenceCategory)this.findPreference(this.getString(R.string.PREF_CAT_APPEARANCE_BASIC));
        PreferenceCategory advOptions = (PreferenceCategory)this.findPreference(this.getString(R.string.PREF_CAT_APPEARANCE_ADVANCED));
        ColorPreference bgPreference = (ColorPreference)this.findPreference(this.getString(R.string.PREF_WIDGET_BG_COLOR));
        Preference fakeBgPreference = this.findPreference("widgetBackgroundColorFake");
        if(state.isLicensed()) {
            bgPreference.setTitle(R.string.widget_background);
            bgPreference.setColorEnabled(true);
            // The null checks let this run repeatedly: the extra color entry is removed only when
            // present and added only when absent.
            if(fakeBgPreference != null) {
                basicOptions.removePreference(fakeBgPreference);
            }

            int i;
            Preference pref;
            for(i = 0; i < basicOptions.getPreferenceCount(); ++i) {
                pref = basicOptions.getPreference(i);
                pref.setEnabled(true);
                pref.setSummary(null);
                this.setPurchaseListener(pref, false);
            }

            String advOptionsKey = this.getString(R.string.PREF_ENABLE_ADV_OPTIONS);

            // The switch that enables advanced options gets its own summary back; every other
            // advanced option has its summary cleared.
            for(i = 0; i < advOptions.getPreferenceCount(); ++i) {
                pref = advOptions.getPreference(i);
                pref.setEnabled(true);
                if(advOptionsKey.equals(pref.getKey())) {
                    pref.setSummary(R.string.enable_advanced_options_summary);
                } else {
                    pref.setSummary(null);
                }

                this.setPurchaseListener(pref, false);
            }
        } else {
            bgPreference.setTitle(R.string.widget_background_opacity);
            bgPreference.setColorEnabled(false);
            if(fakeBgPreference == null) {
                ColorPreference fakePreference = new ColorPreference(this.getContext());
                fakePreference.setKey("widgetBackgroundColorFake");
                fakePreference.setTitle(R.string.widget_background);
                fakePreference.setIcon(null);
                // Ordered one past the background preference, so it appears directly below it;
                // insertPreference shifts the later entries.
                this.insertPreference(basicOptions, fakePreference, bgPreference.getOrder() + 1);
                this.setPurchaseListener(fakePreference, true);
            }

            String bgColorKey = this.getString(R.string.PREF_WIDGET_BG_COLOR);

            int index;
            for(index = 0; index < basicOptions.getPreferenceCount(); ++index) {
                Preference basicPref = basicOptions.getPreference(index);
                // Only the real background preference stays enabled so opacity can still be set.
                // The extra color entry has a different key, so it is locked like the rest.
                if(!bgColorKey.equals(basicPref.getKey())) {
                    basicPref.setEnabled(false);
                    basicPref.setSummary(R.string.locked_pref_summary);
                    this.setPurchaseListener(basicPref, true);
                }
            }

            for(index = 0; index < advOptions.getPreferenceCount(); ++index) {
                Preference advPref = advOptions.getPreference(index);
                advPref.setEnabled(false);
                advPref.setSummary(R.string.locked_pref_summary);
                this.setPurchaseListener(advPref, true);
            }
        }

    }

    /**
     * Color preferences open ColorPreferenceFragment and text size preferences open
     * TextSizeListPreference; anything else falls back to the base class.
     */
    protected Class<? extends DialogFragment> getDialogFragmentClass(Preference preference) {
        return preference instanceof ColorPreference?ColorPreferenceFragment.class:(preference instanceof TextSizePreference?TextSizeListPreference.class:super.getDialogFragmentClass(preference));
    }
}
