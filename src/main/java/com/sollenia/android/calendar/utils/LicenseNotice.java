package com.sollenia.android.calendar.utils;

import com.sollenia.android.calendar.license.TrialState;

/**
 * Decides whether the old settings screen opens with the licence notice: the app is locked,
 * neither licensed nor in its trial.
 */
public class LicenseNotice {

    /**
     * The state must not be null.
     */
    public static boolean shouldShow(TrialState state) {
        return state.isLocked();
    }
}
