/*
 * Dialog preference that shows a checkbox list built from entries and entryValues and keeps the
 * checked values as a set of strings. While the dialog is open, clicks change a separate pending
 * copy. Only a positive close after a real change passes that copy to the change listener; if the
 * listener accepts, the copy goes into selected and is persisted. Subclasses may override
 * persistSet and restoreSet to change what is written, as long as the two agree. For a
 * non-persistent preference, the selected set also survives instance-state saving through
 * SavedState.
 */
package com.sollenia.android.calendar.settings.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sollenia.android.calendar.widgetsettings.StringSets;

import java.util.HashSet;
import java.util.Set;

/**
 * A multi-choice list preference. The selected values are persisted as one string through
 * StringSets.
 */
public class MultiSelectListPreference extends DialogPreference{
    private CharSequence[] entries;
    private CharSequence[] entryValues;

    /**
     * The committed selection. It is always the same set object, refilled by setSelected, so a
     * reference returned by getSelected sees later changes.
     */
    private Set<String> selected = new HashSet<String>();
    /**
     * Working copy that dialog clicks edit. It is refilled from selected each time the dialog is
     * prepared.
     */
    private Set<String> pending = new HashSet<String>();
    /**
     * Set to true once a click actually adds or removes a value in pending, and reset on every
     * close.
     */
    private boolean changed;

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds one flag per entry value, in entry order, as the dialog builder expects. Values in
     * selected that are not in entryValues are ignored.
     */
    private boolean[] checkedStates() {
        CharSequence[] allValues = entryValues;
        int allValuesCount = allValues.length;
        Set<String> selectedValuesSet = selected;

        boolean[] selectedStates = new boolean[allValuesCount];
        for (int i = 0; i < allValuesCount; i++) {
            selectedStates[i] = selectedValuesSet.contains(allValues[i].toString());
        }

        return selectedStates;
    }

    protected void persistSet(Set<String> values) {
        if (values != null) {
            persistString(StringSets.join(values));
        } else {
            persistString(null);
        }
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    protected Set<String> restoreSet(Set<String> defaults) {
        // initialize from stored state
        String val = getPersistedString(null);
        if (!TextUtils.isEmpty(val)) {
            return StringSets.split(val);
        }
        return defaults;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public Set<String> getSelected() {
        return selected;
    }

    public void setSelected(Set<String> selected) {
        // Guards against being passed selected itself, because clear would empty that set before
        // addAll could copy it.
        if (this.selected == selected) return;
        // Copies the caller's set rather than keeping it, so pending can keep changing in later
        // dialogs without altering selected.
        this.selected.clear();
        this.selected.addAll(selected);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Checking an item and then unchecking it still leaves changed true, so it counts as a
        // change even when pending ends up equal to selected.
        if (positiveResult && changed) {
            Set<String> values = pending;
            // If the listener returns false, the edits are dropped; the next dialog rebuilds
            // pending from selected.
            if (callChangeListener(values)) {
                setSelected(values);
                persistSet(values);
            }
        }
        changed = false;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        // Parses the XML default string with the same StringSets.split that reads the persisted
        // value.
        return StringSets.split(value);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        CharSequence[] entries = this.entries;
        final CharSequence[] entryValues = this.entryValues;

        // Both arrays must be set through setEntries and setEntryValues before the dialog is
        // shown.
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "MultiSelectListPreference requires an entries array and an entryValues array.");
        }

        boolean[] checkedItems = checkedStates();
        builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // add and remove report whether the set changed, so clicking an item into the
                    // state it already has does not mark a change.
                    changed |= pending.add(entryValues[which].toString());
                } else {
                    changed |= pending.remove(entryValues[which].toString());
                }
            }
        });

        // Setup pending
        pending.clear();
        // pending is filled after the click listener is built. The listener only runs on later
        // clicks, so it always sees this filled copy.
        pending.addAll(selected);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences reload from storage, so only non-persistent ones add the selected
        // set to the saved state.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.selected = getSelected();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state this class did not write, such as one from a persistent instance, goes straight
        // to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        super.onRestoreInstanceState(((SavedState) state).getSuperState());
        setSelected(((SavedState) state).selected);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Passing selected as the default means that when nothing is stored, restoreSet returns
        // selected itself, which setSelected then leaves as it is. A start without restoring uses
        // the parsed XML default instead.
        setSelected(restoreValue ? restoreSet(selected) : (Set<String>) defaultValue);
    }

    private static class SavedState extends Preference.BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        Set<String> selected;

        public SavedState(final Parcel source) {
            super(source);
            selected = new HashSet<String>();

            // Restore the selected
            final String[] array = source.createStringArray();
            // createStringArray reads the array that writeToParcel wrote, from the same position
            // after the superclass state.
            for (final String value : array) {
                selected.add(value);
            }
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            // Save the selected
            dest.writeStringArray(selected.toArray(new String[0]));
        }
    }
}
