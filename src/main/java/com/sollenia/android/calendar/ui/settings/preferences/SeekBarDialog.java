/*
 * Dialog for a SeekBarPreference that maps the seek bar's 0-based progress onto the range from min
 * to max. The value text and the saved value both use min + progress.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.sollenia.android.calendar.R;

/**
 * Seek-bar dialog of a SeekBarPreference, found through the "key" argument and the target
 * fragment. The seek bar runs 0..(max - min); OK saves min + progress.
 */
public class SeekBarDialog extends PreferenceDialogFragmentCompat {
    private SeekBar seekBar;
    private TextView valueText;

    private SeekBarPreference getSeekBarPreference() {
        return (SeekBarPreference) getPreference();
    }

    private void updateValueText() {
        // For example, with min 2 and progress 3, the text shows 5.
        valueText.setText(String.valueOf(getSeekBarPreference().getMinValue() + seekBar.getProgress()));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        SeekBarPreference preference = getSeekBarPreference();

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        valueText = (TextView) view.findViewById(R.id.textView);
        // Offsets the range to start at 0: min 2 and max 10 give a seek bar of 0..8.
        seekBar.setMax(preference.getMaxValue() - preference.getMinValue());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateValueText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached. If the progress does not change, for example when it
        // stays at 0, no callback fires, so the next line fills in the text.
        seekBar.setProgress(preference.getValue() - preference.getMinValue());
        updateValueText();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            SeekBarPreference preference = getSeekBarPreference();
            // Uses the same arithmetic as updateValueText, so the saved value is the one shown.
            int value = preference.getMinValue() + seekBar.getProgress();
            // A change listener that returns false cancels the save.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
