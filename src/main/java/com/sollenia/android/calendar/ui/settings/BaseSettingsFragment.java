/*
 * Base for each settings screen of one widget. onCreatePreferences2 loads the widget's settings by
 * the id in the fragment arguments, points the preference manager at that widget's preference
 * file, lets the subclass build its preferences through createPreferences, and then prunes the
 * preferences that do not apply to the widget's layout. Subscreens open as new fragments that
 * inherit the same widget id, and custom preference types get their own dialog fragments. On start
 * and resume the screen sets the activity title, sends a screen hit and passes the current license
 * state and calendar permission to overridable hooks.
 */
package com.sollenia.android.calendar.ui.settings;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.PermissionHelper;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.ui.PurchaseToUnlockActivity;
import com.sollenia.android.calendar.ui.settings.preferences.MultiSelectDialog;
import com.sollenia.android.calendar.ui.settings.preferences.MultiSelectPreference;
import com.sollenia.android.calendar.ui.settings.preferences.SeekBarDialog;
import com.sollenia.android.calendar.ui.settings.preferences.SeekBarPreference;
import com.sollenia.android.calendar.ui.settings.preferences.Unlockable;
import com.sollenia.android.calendar.widgetsettings.KeyRegistry;
import com.sollenia.android.calendar.widgetsettings.WidgetPreferences;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.util.LinkedList;
import java.util.List;

import net.xpece.android.support.preference.PreferenceDividerDecoration;
import net.xpece.android.support.preference.XpPreferenceFragment;

abstract public class BaseSettingsFragment extends XpPreferenceFragment implements SettingsActivity.Refreshable {

    /**
     * Stays null unless remote config turns on the purchase popup; it is built before
     * createPreferences runs, so subclass calls to setPurchaseListener during that step already
     * see it.
     */
    private Preference.OnPreferenceClickListener purchaseClickListener = null;
    /**
     * Set in onCreatePreferences2 and read by onStart and selectValue for the widget's layout and
     * options.
     */
    private WidgetSettings widgetConfig;

    public BaseSettingsFragment() {
    }

    protected void trackEvent(String category, String action) {
        trackEventWithLabel(category, action, null);
    }

    protected SettingsActivity getSettingsActivity() {
        return (SettingsActivity) getActivity();
    }

    protected abstract void createPreferences(Bundle savedInstanceState);

    /**
     * Reads the id that setWidgetId stored; a missing bundle, a missing key and
     * AppWidgetManager.INVALID_APPWIDGET_ID all end in an IllegalStateException, so the id must be
     * set before onCreatePreferences2 runs.
     */
    public int getWidgetId() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            int widgetId = bundle.getInt("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                return widgetId;
            }
        }
        throw new IllegalStateException("widget id not set");
    }

    /**
     * The click creates the subscreen by reflection, which needs a public no-argument constructor
     * in fragmentClass, copies this fragment's widget id into it and hands it to the
     * SettingsActivity; reflection failures are rethrown unchecked, and true marks the click as
     * handled.
     */
    protected void bindSubscreenClick(Preference preference, final Class<? extends BaseSettingsFragment> fragmentClass) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    BaseSettingsFragment fragment = fragmentClass.newInstance();
                    fragment.setWidgetId(getWidgetId());
                    ((SettingsActivity) getActivity()).showFragment(fragment);
                    return true;
                } catch (java.lang.InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Maps custom preference types to their dialog fragments; null for any other type sends
     * onDisplayPreferenceDialog to the library's default handling.
     */
    protected Class<? extends DialogFragment> getDialogFragmentClass(Preference preference) {
        Class<? extends DialogFragment> dialogFragment = null;
        if (preference instanceof SeekBarPreference) {
            dialogFragment = SeekBarDialog.class;
        } else if (preference instanceof MultiSelectPreference) {
            dialogFragment = MultiSelectDialog.class;
        }
        return dialogFragment;
    }

    protected void bindSubscreen(int preferenceKeyResId, final Class<? extends BaseSettingsFragment> fragmentClass) {
        Preference preference = findPreferenceById(preferenceKeyResId);
        bindSubscreenClick(preference, fragmentClass);
    }

    /**
     * Does nothing when the purchase popup is off or the preference is not Unlockable; otherwise a
     * locked preference gets the purchase listener and an unlocked one has it cleared with null.
     */
    protected void setPurchaseListener(Preference preference, boolean locked) {
        if (purchaseClickListener != null && (preference instanceof Unlockable)) {
            Unlockable purchasablePreference = (Unlockable) preference;
            purchasablePreference.setUnlockClickListener(locked ? purchaseClickListener : null);
        }
    }

    protected Preference findPreferenceById(int preferenceKeyResId) {
        return findPreference(getString(preferenceKeyResId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setFocusable(false);
        getListView().setItemAnimator(null);

        RecyclerView listView = getListView();
        PreferenceDividerDecoration dd = new PreferenceDividerDecoration(getContext());
        dd.drawBottom(true);
        dd.drawBetweenCategories(false);
        listView.addItemDecoration(dd);
        // Clears the fragment's own divider so lines come only from the decoration added above.
        setDivider(null);
    }

    protected void onCalendarPermissionChanged(boolean granted) {
    }

    abstract String getScreenName();

    abstract CharSequence getScreenTitle();

    protected void onPurchaseChanged(TrialState trialState) {
    }

    /**
     * Walks the group depth first and removes every leaf whose registry item lacks the selected
     * layout flag; a nested group whose recursive call returns false, because none of its children
     * survived, is removed by its parent. For example, a category holding two preferences flagged
     * only for 16, with 8 selected, loses both and is then dropped. Returns whether anything in
     * the group was kept.
     */
    private boolean removeInapplicablePreferences(WidgetPreferences prefs, PreferenceGroup group, int selectedValue) {
        List<Preference> removePreferences = new LinkedList<Preference>();

        int selectableCount = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            boolean keep = true;

            if (preference instanceof PreferenceGroup) {
                keep = removeInapplicablePreferences(prefs, (PreferenceGroup) preference, selectedValue);
            } else {
                // preferences unknown to the registry are kept
                KeyRegistry.RegistryItem registryItem = prefs.getItem(preference.getKey());
                if (registryItem != null && !registryItem.hasAnyFlag(selectedValue)) {
                    keep = false;
                }
            }

            if (keep) {
                selectableCount++;
            } else {
                removePreferences.add(preference);
            }
        }

        // Removal waits until the loop ends, since removing inside it would shift the indexes
        // still being read.
        for (Preference preference : removePreferences) {
            group.removePreference(preference);
        }

        return selectableCount > 0;
    }

    /**
     * The root screen's own result is ignored, so the screen stays even if all its preferences are
     * removed.
     */
    protected void selectValue(int layoutCode) {
        removeInapplicablePreferences(widgetConfig.getOptions().getStore(), getPreferenceScreen(), layoutCode);
    }

    /**
     * Needs widgetConfig, so it must not run before onCreatePreferences2() has loaded it.
     */
    protected void trackEventWithLabel(String category, String action, String label) {

        // Every event goes under the Settings category with the caller's category and action; a
        // null or empty label is left off the hit.
        AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance()
                .event("Settings", category, action);
        // dimension 8: widget layout
        builder.setDimension(8, widgetConfig.getLayout().toString());
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        builder.send();
    }

    // SettingsActivity.Refreshable

    @Override
    public void onLicenseInfoUpdated() {
        onPurchaseChanged(TrialManager.getState(getContext()));
    }

    @Override
    public void onPermissionGranted() {
        boolean permsOk = PermissionHelper.hasCalendarPermission(getContext());
        onCalendarPermissionChanged(permsOk);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so license or calendar-permission changes made while
        // it was hidden reach the subclass hooks.
        onPurchaseChanged(TrialManager.getState(getContext()));

        boolean permsOk = PermissionHelper.hasCalendarPermission(getContext());
        onCalendarPermissionChanged(permsOk);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreatePreferences2 has run by now, so widgetConfig is loaded for the layout dimension
        // of the screen hit.
        getActivity().setTitle(getScreenTitle());

        AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().screenNameHit(getScreenName());
        builder.setDimension(8, widgetConfig.getLayout().toString());
        builder.send();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        Class<? extends DialogFragment> dialogFragmentClass = getDialogFragmentClass(preference);
        if (dialogFragmentClass != null) {
            // create dialog fragment
            try {
                // The dialog receives the preference key in its arguments and this fragment as its
                // target; its class needs a public no-argument constructor, and reflection
                // failures are rethrown unchecked.
                DialogFragment dialogFragment = dialogFragmentClass.newInstance();
                Bundle args = new Bundle();
                args.putString("key", preference.getKey());
                dialogFragment.setArguments(args);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            } catch (java.lang.InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
        // Order matters: the settings are loaded first because the preference file name comes from
        // them, and the file must be set before createPreferences adds preferences so they read
        // and write this widget's values.
        widgetConfig = WidgetSettingsCache.getOrLoad(getContext(), getWidgetId());

        getPreferenceManager().setSharedPreferencesName(widgetConfig.getPrefsName());

        // The remote flag defaults to false, which leaves purchaseClickListener null and every
        // setPurchaseListener call a no-op.
        boolean showPurchasePopup = RemoteConfig.getInstance().getBoolean("showPurchaseToUnlockDialog", false);
        if (showPurchasePopup) {
            purchaseClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PurchaseToUnlockActivity.start(getContext(), preference.getKey());
                    return true;
                }
            };
        }

        // Subclasses build their preferences after the listener and file name are in place and
        // before pruning.
        createPreferences(savedInstanceState);

        int selectedValue = WidgetPreferences.layoutCode(widgetConfig.getLayout());
        // Layout code 8 is narrowed to 16 when the agenda part is off, so preferences
        // flagged only for 8 are hidden.
        if (selectedValue == 8
                && !widgetConfig.getOptions().isShowAgenda()) {
            selectedValue = 16;
        }
        selectValue(selectedValue);
    }

    /**
     * Creates the arguments bundle when none exists and stores the id under the key getWidgetId
     * reads, so a fresh fragment from bindSubscreenClick can find it.
     */
    public void setWidgetId(int widgetId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt("widgetId", widgetId);
    }
}
