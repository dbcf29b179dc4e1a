package com.sollenia.android.calendar.ui.settings.preferences;

import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;

/**
 * Check-box list dialog of a MultiSelectPreference. It finds its preference through the "key"
 * argument and the target fragment that BaseSettingsFragment sets, and saves the checked values
 * through the preference when OK is pressed.
 */
public class MultiSelectDialog extends MultiSelectListPreferenceDialogFragmentCompat {
}
