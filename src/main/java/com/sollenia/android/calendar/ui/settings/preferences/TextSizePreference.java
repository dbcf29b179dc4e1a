package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollenia.android.calendar.R;

import net.xpece.android.support.preference.DialogPreference;

/**
 * Text size offset (int, 0 = default) chosen from a list (TextSizeListPreference); list index 0
 * is MIN_VALUE.
 */
public class TextSizePreference extends DialogPreference implements Unlockable {
    /**
     * The range is -5..+5. Index = value - MIN_VALUE, so value 0 sits at index 5.
     */
    private static final int MIN_VALUE = -5;
    private static final int MAX_VALUE = 5;

    private int value;
    /**
     * Holds the unlock listener and applies it each time the row is bound.
     */
    private UnlockDelegate delegate = new UnlockDelegate(this);

    public TextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Text of the list entry at index: 0 is shown as the "default" string, others with a sign,
     * e.g. "+2" or "-1".
     */
    public static CharSequence format(Context context, int index) {
        // Index 7 gives "+2". Index 5 gives 0, which shows the default string instead.
        int value = MIN_VALUE + index;
        if (value == 0) {
            return context.getText(R.string.default_value);
        }
        return (value > 0 ? "+" : "") + value;
    }

    int getEntryCount() {
        // 5 - (-5) + 1 = 11 entries.
        return MAX_VALUE - MIN_VALUE + 1;
    }

    int getValueIndex() {
        return value - MIN_VALUE;
    }

    void setValueIndex(int index) {
        int newValue = MIN_VALUE + index;
        // If a listener returns false, the value and the stored int are left unchanged.
        if (callChangeListener(newValue)) {
            value = newValue;
            persistInt(value);
            // Redraws the row so that getSummary shows the new value.
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        // The value is shown only while enabled; a locked preference keeps the summary it was given.
        return isEnabled() ? format(getContext(), getValueIndex()) : super.getSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Only the field is set. Nothing is notified, and the summary reads it when drawn. With
        // nothing stored, the XML default is used, or 0 when there is none.
        value = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void setUnlockClickListener(Preference.OnPreferenceClickListener listener) {
        delegate.setUnlockClickListener(listener);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after super so the delegate's settings override the library's binding of the row.
        delegate.bindViewHolder(holder);
    }
}
