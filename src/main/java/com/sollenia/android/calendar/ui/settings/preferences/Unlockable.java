package com.sollenia.android.calendar.ui.settings.preferences;

import androidx.preference.Preference;

/**
 * A preference that can route its clicks to an unlock (purchase) prompt while it is locked.
 * Passing null removes the prompt.
 */
public interface Unlockable {
    void setUnlockClickListener(Preference.OnPreferenceClickListener listener);
}
