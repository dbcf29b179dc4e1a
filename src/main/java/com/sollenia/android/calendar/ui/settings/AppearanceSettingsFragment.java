package com.sollenia.android.calendar.ui.settings;

import android.graphics.drawable.Drawable;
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
     * Moves every child whose order is at or after newOrder down by one, then adds the new
     * preference at newOrder. Example: orders 0,1,2 with newOrder 1 become 0,2,3, and the new item
     * takes 1.
     */
    private void insertPreference(PreferenceGroup group, Preference preference, int newOrder) {
        for(int i = 0; i < group.W(); ++i) {
            Preference p = group.j(i);
            if(p.w() >= newOrder) {
                p.f(p.w() + 1);
            }
        }

        preference.f(newOrder);
        group.c(preference);
    }

    protected void createPreferences(Bundle savedInstanceState) {
        this.d(R.xml.settings_appearance);
        // The text size option is removed below API 16.
        if(Build.VERSION.SDK_INT < 16) {
            Preference advOption1 = this.findPreferenceById(R.string.PREF_TEXT_SIZE);
            advOption1.x().e(advOption1);
        }

        Preference advOption = this.findPreferenceById(R.string.PREF_ENABLE_ADV_OPTIONS);
        advOption.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning advanced options off resets every other advanced preference to its
                // stored default. Turning them on changes nothing.
                boolean isAdvEnabled = ((Boolean)newValue).booleanValue();
                if(!isAdvEnabled) {
                    PrefsStore prefs = WidgetSettingsCache.getOrLoad(o(), getWidgetId()).getOptions().getPrefsStore();
                    PreferenceGroup advCategory = (PreferenceCategory)AppearanceSettingsFragment.this.findPreferenceById(R.string.PREF_CAT_APPEARANCE_ADVANCED);

                    for(int i = 0; i < advCategory.W(); ++i) {
                        Preference p = advCategory.j(i);
                        if(!p.t().equals(preference.t())) {
                            if(!(p instanceof LockablePreference)) {
                                // Every sibling in the advanced category must be a
                                // LockablePreference, because that type is required to reset the
                                // value.
                                throw new RuntimeException("unexpected preference type");
                            }

                            LockablePreference lockable = (LockablePreference)p;
                            lockable.setValue(prefs.getDefaultInt(prefs.getKeyId(p.t())));
                        }
                    }
                }

                return true;
            }
        });
    }

    CharSequence getScreenTitle() { return this.a(R.string.appearance); }
    String getScreenName() {
        return "/settings/appearance";
    }

    protected void onPurchaseChanged(TrialState state) {
        super.onPurchaseChanged(state);
        PreferenceCategory basicOptions = (PreferenceCategory)this.a(this.a(R.string.PREF_CAT_APPEARANCE_BASIC));
        PreferenceCategory advOptions = (PreferenceCategory)this.a(this.a(R.string.PREF_CAT_APPEARANCE_ADVANCED));
        ColorPreference bgPreference = (ColorPreference)this.a(this.a(R.string.PREF_WIDGET_BG_COLOR));
        Preference fakeBgPreference = this.a("widgetBackgroundColorFake");
        // Licensed users get the real color picker, and the fake entry is removed. Unlicensed
        // users get an opacity-only picker, plus a locked fake color entry placed right after it.
        if(state.isLicensed()) {
            bgPreference.h(R.string.widget_background);
            bgPreference.setColorEnabled(true);
            if(fakeBgPreference != null) {
                basicOptions.e(fakeBgPreference);
            }

            int i;
            Preference pref;
            for(i = 0; i < basicOptions.W(); ++i) {
                pref = basicOptions.j(i);
                pref.d(true);
                pref.a((CharSequence)null);
                this.setPurchaseListener(pref, false);
            }

            String advOptionsKey = this.a(R.string.PREF_ENABLE_ADV_OPTIONS);

            for(i = 0; i < advOptions.W(); ++i) {
                pref = advOptions.j(i);
                pref.d(true);
                if(advOptionsKey.equals(pref.t())) {
                    pref.g(R.string.enable_advanced_options_summary);
                } else {
                    // The advanced options toggle keeps its own summary, and the other options
                    // have theirs cleared.
                    pref.a((CharSequence)null);
                }

                this.setPurchaseListener(pref, false);
            }
        } else {
            bgPreference.h(R.string.widget_background_opacity);
            bgPreference.setColorEnabled(false);
            // Inserted only if not already present, because this method runs on every license
            // change.
            if(fakeBgPreference == null) {
                ColorPreference fakePreference = new ColorPreference(this.o());
                fakePreference.d("widgetBackgroundColorFake");
                fakePreference.h(R.string.widget_background);
                fakePreference.a((Drawable)null);
                this.insertPreference(basicOptions, fakePreference, bgPreference.w() + 1);
                this.setPurchaseListener(fakePreference, true);
            }

            String bgColorKey = this.a(R.string.PREF_WIDGET_BG_COLOR);

            int index;
            for(index = 0; index < basicOptions.W(); ++index) {
                Preference basicPref = basicOptions.j(index);
                // The background preference stays enabled when unlicensed, because the opacity
                // setting is still allowed.
                if(!bgColorKey.equals(basicPref.t())) {
                    basicPref.d(false);
                    basicPref.g(R.string.locked_pref_summary);
                    this.setPurchaseListener(basicPref, true);
                }
            }

            for(index = 0; index < advOptions.W(); ++index) {
                Preference advPref = advOptions.j(index);
                advPref.d(false);
                advPref.g(R.string.locked_pref_summary);
                this.setPurchaseListener(advPref, true);
            }
        }

    }

    /**
     * Color and text size preferences open their own dialog fragments. All others use the base
     * class choice.
     */
    protected Class<? extends DialogFragment> getDialogFragmentClass(Preference preference) {
        return preference instanceof ColorPreference?ColorPreferenceFragment.class:(preference instanceof TextSizePreference?TextSizeListPreference.class:super.getDialogFragmentClass(preference));
    }
}
