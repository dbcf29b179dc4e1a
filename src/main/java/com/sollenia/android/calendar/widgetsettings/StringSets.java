/*
 * Converts between a set of strings and one '|'-separated string, dropping blank entries in both
 * directions.
 */
package com.sollenia.android.calendar.widgetsettings;

import java.util.HashSet;
import java.util.Set;

public class StringSets {

    /**
     * Blank or null entries add no text but may still add a separator: {"a", " "} gives "a|" or
     * "a" by iteration order; split drops the empty piece again.
     */
    public static String join(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            if (sb.length() > 0) {
                sb.append("|");
            }
            if (s != null && s.trim().length() > 0) {
                sb.append(s);
            }
        }

        return sb.toString();
    }

    public static Set<String> split(String string) {
        // Null input gives null, not an empty set.
        if (string == null) {
            return null;
        }
        // The brackets make '|' literal; a bare "|" is regex alternation and would split between
        // every character.
        String[] splitted = string.split("[|]");

        Set<String> set = new HashSet<String>();
        for (String s : splitted) {
            if (s != null && s.trim().length() > 0) {
                set.add(s);
            }
        }
        return set;
    }

}
