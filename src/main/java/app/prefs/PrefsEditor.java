/*
 * Records pending preference edits for a PrefsManager and replays them onto a plain map when the
 * manager applies them. The put and remove methods fill the updates map, and remove stores the
 * editor object itself as a removal marker. apply() hands the editor to the manager's queue, and
 * the manager later calls hasChanges and applyTo while holding its own lock. applyTo copies the
 * updates first and then adds any increments to the values already present.
 */
package app.prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects changes to Shared Preferences and hands them to the PrefsManager on apply().
 * A removed key is stored with the editor itself as its value; increments are added
 * to the current values when applied.
 */
public class PrefsEditor {

    /**
     * Maps each key to its new value or to the removal marker; a later call for the same key
     * overwrites an earlier one, so the last call wins.
     */
    private Map<String, Object> updates = new HashMap<>();
    /**
     * No method of this class adds to this map, so applyTo's increment loop finds it empty.
     */
    private Map<String, Object> increments = new HashMap<>();
    private PrefsManager manager;

    public PrefsEditor(PrefsManager manager) {
        this.manager = manager;
    }

    /**
     * Rejects a key that is both set and incremented, because applyTo would set the value and then
     * add to it.
     */
    private void checkKey(String field) {
        if (updates.containsKey(field) && increments.containsKey(field)) {
            throw new IllegalStateException("key should be in one app only: " + field);
        }
    }

    public synchronized PrefsEditor remove(String key) {
        updates.put(key, this);
        checkKey(key);
        return this;
    }

    public synchronized PrefsEditor putLong(String key, long value) {
        updates.put(key, value);
        checkKey(key);
        return this;
    }

    public synchronized PrefsEditor putString(String key, String value) {
        // A null string becomes a removal, so putString(k, null) deletes the key rather than
        // storing null.
        if (value == null) {
            remove(key);
        } else {
            updates.put(key, value);
            checkKey(key);
        }
        return this;
    }

    public void apply() {
        manager.enqueue(this);
    }

    public synchronized void applyTo(Map<String, Object> params) {
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            // Identity check, so only the marker placed by remove matches, never an equal stored
            // value.
            if (e.getValue() == this) {
                params.remove(e.getKey());
            } else {
                params.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Object> e : increments.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            Object prevVal = params.get(key);
            // Example: an increment of 3 over a stored Integer 5 gives 8; with no stored value the
            // 3 is stored as is. The stored value must have the same boxed type, or the cast
            // throws ClassCastException.
            if (val instanceof Integer) {
                if (prevVal != null) {
                    int prevValInt = (Integer) prevVal;
                    val = ((Integer) val) + prevValInt;
                }
            } else if (val instanceof Long) {
                if (prevVal != null) {
                    long prevValLong = (Long) prevVal;
                    val = ((Long) val) + prevValLong;
                }
            } else if (val instanceof Float) {
                if (prevVal != null) {
                    float prevValFloat = (Float) prevVal;
                    val = ((Float) val) + prevValFloat;
                }
            } else {
                throw new IllegalStateException("unexpected type: value");
            }
            params.put(e.getKey(), val);
        }
    }

    /**
     * Lets the manager skip applyTo for an editor that holds no changes.
     */
    public boolean hasChanges() {
        return !updates.isEmpty() || !increments.isEmpty();
    }

}
