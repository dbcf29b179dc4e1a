/*
 * Dialog preference holding one int between configurable bounds, chosen with a seek bar whose
 * progress is offset by minValue. The stored value is read during initial setup and loaded into
 * the seek bar when the dialog view is created. It is written back with persistInt only on a
 * positive close. The summary shows the current value, and the dialog's text tracks the bar as it
 * moves.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollenia.android.calendar.R;

public class SeekBarPreference extends DialogPreference {

    /**
     * The value range is minValue..maxValue, taken from the minValue and maxValue attributes.
     * The seek bar itself runs 0..(max - min).
     */
    private int minValue = 0;
    private int maxValue = 10;
    private int value;

    // dialog contents
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
            minValue = a.getInt(R.styleable.SeekBarDialogPreference_minValue, minValue);
            maxValue = a.getInt(R.styleable.SeekBarDialogPreference_maxValue, maxValue);
            a.recycle();
        }
        initDialog();
    }

    public SeekBarPreference(Context context) {
        super(context, null);
        initDialog();
    }

    /**
     * Shifts a value into the seek bar's range. With min 1 and max 10 the bar runs 0..9, and value
     * 5 becomes progress 4.
     */
    private int toProgress(int val) {
        return val - minValue;
    }

    private void initDialog() {
        setDialogTitle(getTitle());
        setDialogLayoutResource(R.layout.seekbar_preference);
    }

    /**
     * Reverses toProgress: with min 1, progress 4 gives 5. Since progress starts at 0, a value
     * taken from the bar is at least minValue.
     */
    private int fromProgress(int progress) {
        return minValue + progress;
    }

    private void updateValueText() {
        valueText.setText(String.valueOf(fromProgress(seekBar.getProgress())));
    }

    private void updateSummary() {
        setSummary(String.valueOf(value));
    }

    @Override
    protected void onBindView(View view) {
        updateSummary();
        super.onBindView(view);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // The bar starts at 0, so its length is the span max - min.
        seekBar.setMax(maxValue - minValue);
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

        valueText = (TextView) view.findViewById(R.id.textView);

        // This runs after valueText is found, because setProgress can fire onProgressChanged,
        // which writes to valueText.
        seekBar.setProgress(toProgress(value));
        updateValueText();

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            value = fromProgress(seekBar.getProgress());
            persistInt(value);
        }
        // Runs on both outcomes. After a cancel, value is unchanged, so the summary stays the
        // same.
        updateSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersisted, Object defaultValue) {
        if (restorePersisted) {
            // With nothing persisted the value is 0, whatever minValue is.
            value = getPersistedInt(0);
        } else {
            value = (Integer) defaultValue;
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Keeps the dialog title matching the preference title when the title changes after
        // construction.
        super.setTitle(titleId);
        setDialogTitle(getTitle());
    }
}
