/*
 * Lets the user pick an integer between a minimum and a maximum with a seek bar in a settings
 * dialog, and stores the result as a persisted int. The seek bar only counts up from zero, so
 * toProgress and fromProgress shift values by minValue in both directions. onCreateDialogView
 * builds the bar and label, and onBindDialogView then loads them from the current value. On a
 * positive close the bar position is converted back, persisted and shown as the summary. Zero is
 * shown as a default-value string and other numbers carry a sign, such as +2 or -1.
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

public class TextSizePreference extends DialogPreference {
    private SeekBar seekBar;
    private TextView valueView;

    /**
     * Bounds of the selectable range, which XML attributes may replace.
     */
    private int minValue = 0;
    private int maxValue = 10;
    /**
     * Value held in memory. onSetInitialValue and a confirmed dialog set it, and the summary shows
     * it.
     */
    private int value;


    public TextSizePreference(Context context) {
        super(context, null);
        init();
    }

    public TextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextSizePreference);
            // When an attribute is absent, its default 0 or 10 stays.
            minValue = a.getInt(R.styleable.TextSizePreference_minValue, minValue);
            maxValue = a.getInt(R.styleable.TextSizePreference_maxValue, maxValue);
            a.recycle();
        }
        init();
    }

    /**
     * Convert from user-friendly value to relative value.
     *
     * @param value - user-friendly value.
     */
    private int toProgress(int value) {
        // With minValue -3, value 2 becomes progress 5 and the minimum itself becomes 0.
        return value - minValue;
    }

    /**
     * Convert from relative value to user-friendly value.
     *
     * @param progress - relative value.
     */
    private int fromProgress(int progress) {
        // Inverse of toProgress: with minValue -3, progress 5 gives back 2.
        return minValue + progress;
    }

    private void init() {
        // The dialog reuses the preference title, and setTitle(int) below repeats this whenever
        // the title changes.
        setDialogTitle(getTitle());
        setDialogLayoutResource(R.layout.seekbar_preference);
    }

    private void updateValueText() {
        // Reads the live bar position, so the label follows dragging before anything is saved.
        valueView.setText(formatValue(fromProgress(seekBar.getProgress())));
    }

    private CharSequence formatValue(int value) {
        // For example, 0 gives the default_value string, 3 gives "+3", and -2 gives "-2", since
        // String.valueOf supplies the minus sign.
        if (value == 0) {
            return getContext().getText(R.string.default_value);
        } else {
            return (value > 0 ? "+" : "") + String.valueOf(value);
        }
    }

    private void updateSummary() {
        // While the preference is disabled, the summary is left as it was.
        if (isEnabled()) {
            setSummary(formatValue(value));
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // seekBar was assigned in onCreateDialogView, which DialogPreference calls before binding.
        // Each opening restarts from the saved value, not from an earlier cancelled drag.
        seekBar.setProgress(toProgress(value));
        updateValueText();
    }

    @Override
    protected void onBindView(View view) {
        // The summary is set before base binding so that the bound view displays it.
        updateSummary();
        super.onBindView(view);
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();

        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        // The maximum is the width of the range: with min -3 and max 5 the bar runs 0..8.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateValueText();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        valueView = (TextView) v.findViewById(R.id.textView);
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only a positive result saves. On cancel, value keeps its old number and only the
            // summary is refreshed.
            value = fromProgress(seekBar.getProgress());
            persistInt(value);
        }
        updateSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, falling back to 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, takes the persisted int with 0 as fallback. Otherwise takes the XML default
        // from onGetDefaultValue.
        value = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        setDialogTitle(getTitle());
    }
}
