package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import com.sollenia.android.calendar.widgetsettings.StringSets;

import java.util.HashSet;
import java.util.Set;

/**
 * A multi-choice list whose selected values are stored as one "|"-joined string, the type the
 * widget's settings hold for these options. BaseSettingsFragment shows it in MultiSelectDialog.
 */
public class MultiSelectPreference extends MultiSelectListPreference {
    public MultiSelectPreference(Context context) {
        super(context);
    }

    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        // A null or empty stored string gives the default.
        String str = getPersistedString(null);
        if (!TextUtils.isEmpty(str)) {
            // The set is kept as one string, so it is split back out here; see persistStringSet.
            return StringSets.split(str);
        }
        return defaultReturnValue;
    }

    @Override
    public boolean persistStringSet(Set<String> values) {
        // A null set is passed on as a null string. A null or empty stored string reads back as
        // the default, not as an empty set.
        return persistString(values != null ? StringSets.join(values) : null);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the values held now serve as the fallback if nothing is stored. A copy
        // is passed, because setValues clears the live set before adding.
        setValues(restorePersistedValue
                ? getPersistedStringSet(new HashSet<String>(getValues()))
                : (Set<String>) defaultValue);
    }
}
