/*
 * Dialog preference that holds one color int for a widget setting, along with optional primary and
 * secondary texts from XML, a flag for whether a color may be chosen, and unlock support through
 * UnlockDelegate. The dialog uses the color dialog layout and keeps its title equal to the
 * preference title. getColorFromSettings finds the owning widget's settings from this preference's
 * SharedPreferences to get an automatic color for its key.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.widgetsettings.WidgetPreferences;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import net.xpece.android.support.preference.DialogPreference;

public class ColorPreference extends DialogPreference implements LockablePreference, Unlockable {

    /**
     * Filled from the persisted value or XML default in onSetInitialValue, and written through by
     * setSelectedColor.
     */
    private int selectedColor;


    private UnlockDelegate delegate = new UnlockDelegate(this);
    /**
     * Only stored and reported by isColorEnabled; initialize sets it to true.
     */
    private boolean selectable;

    public ColorPreference(Context context) {
        super(context, null);
        initialize();
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray styledAttributes = getContext()
                    .obtainStyledAttributes(attrs, R.styleable.ColorPreference);

            // The one-argument constructor passes no attributes, so both texts stay null there.
            primaryText = styledAttributes.getText(R.styleable.ColorPreference_primaryText);
            secondaryText = styledAttributes.getText(R.styleable.ColorPreference_secondaryText);

            styledAttributes.recycle();
        }

        initialize();
    }

    private void initialize() {
        selectable = true;
        // Keeps the dialog title in line with the title.
        setDialogTitle(getTitle());
        setDialogLayoutResource(R.layout.dialog_color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, 0 when absent.
        return a.getInt(index, 0);
    }

    @Override
    public void setValue(int color) {
        setSelectedColor(color);
    }

    @Override
    public void setUnlockClickListener(Preference.OnPreferenceClickListener listener) {
        delegate.setUnlockClickListener(listener);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        delegate.bindViewHolder(holder);
    }


    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring with nothing persisted yet the color is 0.
        selectedColor = restorePersistedValue ? getPersistedInt(0) : (int) defaultValue;
    }

    /**
     * Maps this preference's key to its id in the widget's store and asks the store for that id's
     * automatic color; it needs the preference's SharedPreferences to belong to a widget, as
     * BaseSettingsFragment arranges before preferences are created.
     */
    public int getColorFromSettings() {
        WidgetSettings widgetSettings = WidgetSettingsCache.getByPreferences(getSharedPreferences());
        WidgetPreferences widgetPrefs = widgetSettings.getOptions().getStore();
        int keyId = widgetPrefs.getKeyId(getKey());
        return widgetPrefs.autoColor(keyId);

    }

    @Override
    public void setTitle(int titleResId) {
        super.setTitle(titleResId);
        setDialogTitle(getTitle());
    }

    public int getSelectedColor() {
        return selectedColor;
    }


    private CharSequence primaryText;
    private CharSequence secondaryText;

    public CharSequence getPrimaryText() {
        return primaryText;
    }

    public CharSequence getSecondaryText() {
        return secondaryText;
    }

    public void setColorEnabled(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isColorEnabled() {
        return selectable;
    }

    /**
     * Updates the field and also persists the value.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        persistInt(this.selectedColor);
    }
}
