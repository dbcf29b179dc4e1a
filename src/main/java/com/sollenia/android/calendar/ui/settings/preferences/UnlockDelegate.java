package com.sollenia.android.calendar.ui.settings.preferences;

import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Lets a locked (disabled) preference still take a click, which goes to the unlock listener. With
 * no listener the row keeps the binding the library gave it.
 */
public class UnlockDelegate {
    private final Preference preference;
    private Preference.OnPreferenceClickListener unlockClickListener;

    public UnlockDelegate(Preference preference) {
        this.preference = preference;
    }

    public void setUnlockClickListener(Preference.OnPreferenceClickListener listener) {
        unlockClickListener = listener;
    }

    /**
     * Must run after the library's own bind, which would otherwise set the row's enabled state and
     * click back.
     */
    public void bindViewHolder(PreferenceViewHolder holder) {
        if (unlockClickListener != null) {
            // The row itself is enabled again so it takes the click; its title and summary stay
            // drawn as disabled.
            holder.itemView.setEnabled(true);
            holder.itemView.setClickable(true);
            // Replaces the row's own click. While a listener is set, taps go only to it and no
            // longer open the dialog.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the preference, not the row view.
                    unlockClickListener.onPreferenceClick(preference);
                }
            });
        }
    }
}
