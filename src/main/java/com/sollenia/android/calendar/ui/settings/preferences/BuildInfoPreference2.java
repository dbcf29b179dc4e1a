package com.sollenia.android.calendar.ui.settings.preferences;

import androidx.preference.Preference;

/**
 * The build-info preference as the settings screen sees it: it reports the secret unlock.
 */
public interface BuildInfoPreference2 {
    /**
     * The listener is given the preference when the unlock happens.
     */
    void setOnUnlockListener(OnUnlockListener listener);

    interface OnUnlockListener {
        void onUnlock(Preference preference);
    }
}
