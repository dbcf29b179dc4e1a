/*
 * List preference offering three ways to treat events that have ended, show, group or hide, stored
 * as "0", "1" and "2".
 */
package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.sollenia.android.calendar.R;

import net.xpece.android.support.preference.ListPreference;

@SuppressWarnings("unused")
public class ExpiredEventsPreference extends ListPreference{

	public ExpiredEventsPreference(Context context) {
		super(context);
		initEntries();
	}

public ExpiredEventsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEntries();
	}

	/**
	 * Labels and stored values come from one value list, so they stay at matching indexes; the
	 * "%s" summary shows the selected entry's label.
	 */
	private void initEntries() {
		// Sets the simple-menu mode only on API 17 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setMenuMode(2);
		}

		int[] values = {0, 1, 2};
		String[] entries = new String[values.length];
		String[] entryValues = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			final int value = values[i];
			entries[i] = getContext().getString(getOptionLabel(value));
			entryValues[i] = String.valueOf(value);
		}

		setEntries(entries);
		setEntryValues(entryValues);

		setSummary("%s");
	}

	/**
	 * Only 0 to 2 have labels; any other value throws, so a new option needs a case here as well.
	 */
	private int getOptionLabel(int value) {
		switch (value)
		{
			case 0:
				return R.string.expired_events_show;
			case 1:
				return R.string.expired_events_group;
			case 2:
				return R.string.expired_events_hide;
		}

		throw new RuntimeException("unknown expired option: " + value);
	}
}
