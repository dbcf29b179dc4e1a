/*
 * Wraps a map of preference values for typed reads and for comparison; PrefsManager compares
 * snapshots to decide what to write and whether to notify. The map is kept as passed, while toMap
 * returns a HashMap copy that editors can change. Comparisons treat a missing key and a key mapped
 * to null as different.
 */
package app.prefs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read access to Shared Preferences pairs.
 */
public class PrefsSnapshot {

    private Map<String, ?> values;

    public PrefsSnapshot(Map<String, ?> map) {
        if (map == null) {
            throw new NullPointerException("map can not be null");
        }
        this.values = map;
    }

    /**
     * Example: {a=null} against {} gives false because only one map has the key; {a=null} against
     * {a=null} gives true.
     */
    private static boolean isSameValue(Map<String, ?> m1, Map<String, ?> m2, String key) {
        boolean has1 = m1.containsKey(key);
        boolean has2 = m2.containsKey(key);
        if (has1) {
            if (!has2) {
                return false;
            } else {
                Object v1 = m1.get(key);
                Object v2 = m2.get(key);
                if (v1 == null) {
                    return v2 == null;
                } else {
                    return v1.equals(v2);
                }
            }
        }
        return !has2;
    }

    public long getLong(String key, long def) {
        // A stored value of another type throws ClassCastException; a missing key or a null value
        // gives def.
        Long res = (Long) values.get(key);
        return res != null ? res : def;
    }

    public String getString(String key, String def) {
        String res = (String) values.get(key);
        return res != null ? res : def;
    }

    /**
     * Uses the union of both key sets. Example: {a=1, b=2} against {a=1, c=3} gives {b, c}.
     */
    public Set<String> changedKeys(PrefsSnapshot other) {
        Set<String> keys = new HashSet<>(values.keySet());
        for (String key : other.values.keySet()) {
            keys.add(key);
        }

        Set<String> changed = new HashSet<>();
        for (String key : keys) {
            if (!isSameValue(values, other.values, key)) {
                changed.add(key);
            }
        }
        return changed;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(values);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof PrefsSnapshot && values.equals(((PrefsSnapshot) obj).values);
    }

}
