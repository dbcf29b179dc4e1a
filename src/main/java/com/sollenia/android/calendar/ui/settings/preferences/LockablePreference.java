package com.sollenia.android.calendar.ui.settings.preferences;

/**
 * A preference of the advanced appearance category whose int value is reset to its default when
 * advanced options are switched off.
 */
public interface LockablePreference {
    /**
     * Receives the default value the preference is reset to.
     */
    void setValue(int value);
}
