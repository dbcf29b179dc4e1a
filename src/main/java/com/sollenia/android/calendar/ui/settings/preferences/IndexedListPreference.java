/*
 * Single-choice list dialog for a TextSizePreference: the entry count comes from the preference,
 * the texts from the subclass, and the current index is pre-checked. A tap records the index,
 * reports a positive click and dismisses, and onDialogClosed stores the index.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Single-choice list dialog of a TextSizePreference whose entries are indexes; subclasses give
 * each index its text. A tap stores the choice and closes the dialog.
 */
public abstract class IndexedListPreference extends PreferenceDialogFragmentCompat {
    /**
     * -1 means nothing was tapped, so closing the dialog another way saves nothing.
     */
    private int clickedIndex = -1;

    protected abstract CharSequence getEntryText(int index);

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        TextSizePreference preference = (TextSizePreference) getPreference();
        CharSequence[] entries = new CharSequence[preference.getEntryCount()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = getEntryText(i);
        }
        builder.setSingleChoiceItems(entries, preference.getValueIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickedIndex = which;
                // Reporting BUTTON_POSITIVE makes the base fragment pass true to onDialogClosed
                // when the dismiss follows.
                IndexedListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Removes the OK button, since a tap already commits the choice.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && clickedIndex >= 0) {
            ((TextSizePreference) getPreference()).setValueIndex(clickedIndex);
        }
    }
}
