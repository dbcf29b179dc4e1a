/*
 * Supplies the text for each list entry from the text size formatter.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

public class TextSizeListPreference extends IndexedListPreference {
    @Override
    protected CharSequence getEntryText(int index) {
        return TextSizePreference.format(getContext(), index);
    }
}
