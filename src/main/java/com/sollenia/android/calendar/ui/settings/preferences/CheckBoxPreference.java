/*
 * Checkbox preference that can carry an unlock click listener, handing both the listener and its
 * use on the bound row to an UnlockDelegate.
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

@SuppressWarnings("unused")
public class CheckBoxPreference extends net.xpece.android.support.preference.CheckBoxPreference
	implements Unlockable {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	private UnlockDelegate delegate = new UnlockDelegate(this);

	@Override
	public void setUnlockClickListener(Preference.OnPreferenceClickListener listener) {
		delegate.setUnlockClickListener(listener);
	}

	/**
	 * The delegate works on the row only after super has finished binding it.
	 */
	@Override public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		delegate.bindViewHolder(holder);
	}
}
