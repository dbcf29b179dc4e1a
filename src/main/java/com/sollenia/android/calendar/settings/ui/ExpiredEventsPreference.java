/*
 * List preference offering three ways to treat expired events, stored as the strings "0", "1" and
 * "2". labelFor maps each option number to its label resource, and both the entry list and the
 * summary use it, so they show the same text. The summary is refreshed on every bind and again
 * after the dialog closes.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.sollenia.android.calendar.R;

/**
 * Select how expired events should be shown to the user: normally, grouped together or not at all.
 */
public class ExpiredEventsPreference extends ListPreference {

    public ExpiredEventsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    public ExpiredEventsPreference(Context context) {
        super(context);
        populateEntries();
    }

    /**
     * Throws for any value other than 0, 1 or 2, so a stored value outside that set fails when the
     * summary is built.
     */
    private int labelFor(int option) {
        switch (option) {
            case 0:
                return R.string.expired_events_show;
            case 1:
                return R.string.expired_events_group;
            case 2:
                return R.string.expired_events_hide;
            default:
                throw new RuntimeException("unknown expired option: " + option);
        }
    }

    private void populateEntries() {
        int[] options = new int[] { 0, 1, 2 };
        String[] entries = new String[options.length];
        String[] entryValues = new String[options.length];

        for (int i = 0; i < options.length; i++) {
            int opt = options[i];

            entries[i] = getContext().getString(labelFor(opt));
            entryValues[i] = String.valueOf(opt);
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    private void updateSummary() {
        // getValue must hold a number string, and the label of that option becomes the summary.
        setSummary(labelFor(Integer.parseInt(getValue())));
    }

    @Override
    protected void onBindView(View view) {
        updateSummary();
        super.onBindView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        updateSummary();
    }
}
