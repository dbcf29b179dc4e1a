/*
 * Keeps an int preference whose range comes from XML attributes, loads it from storage when the
 * preference is attached, and writes each change back to storage and to the summary. The
 * one-argument constructor passes null attrs, so the 0..10 field defaults stay. setValue is the
 * one write path: it sets the field, persists the int and updates the summary text.
 * onGetDefaultValue supplies the XML default, and onSetInitialValue uses it only when no int is
 * stored yet.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.sollenia.android.calendar.R;

import net.xpece.android.support.preference.DialogPreference;

/**
 * An int option picked with a seek bar in SeekBarDialog. The range is minValue..maxValue (XML
 * attributes, 0..10 when absent), and the summary shows the value.
 */
public class SeekBarPreference extends DialogPreference {
    private int minValue = 0;
    private int maxValue = 10;
    private int value;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The TypedArray is recycled as soon as both bounds are read, because the framework
            // pools these arrays.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
            minValue = a.getInt(R.styleable.SeekBarDialogPreference_minValue, minValue);
            maxValue = a.getInt(R.styleable.SeekBarDialogPreference_maxValue, maxValue);
            a.recycle();
        }
        setDialogLayoutResource(R.layout.seekbar_preference);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * The value is stored exactly as given; no code here clamps it to minValue..maxValue.
     */
    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An android:defaultValue that is missing gives 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A missing default reads as 0.
        setValue(getPersistedInt(defaultValue != null ? (Integer) defaultValue : 0));
    }
}
