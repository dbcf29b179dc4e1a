/*
 * Unit tests for KeyRegistry lookups and its registration checks, and for the StringSets
 * join/split round trip; each expected failure goes through expectFailure, which accepts any
 * RuntimeException.
 */
package com.sollenia.android.calendar.widgetsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class KeyRegistryTest {

    @Test
    public void looksUpByKeyIdAndExportCode() {
        KeyRegistry registry = new KeyRegistry(3).add(1, 100, 0, true).add(-5, 101, 1, 7, 6);
        assertEquals(101, registry.findByExportCode((byte) -5).keyId);
        assertEquals(7, registry.findByKeyId(101).defaultValue);
        // An unknown export code gives null, while an unknown key id, three lines below, must
        // throw.
        assertNull(registry.findByExportCode((byte) 2));
        assertTrue(registry.findByKeyId(101).hasAnyFlag(2));
        assertTrue(!registry.findByKeyId(101).hasAllFlags(3));
        expectFailure(() -> registry.findByKeyId(999));
    }

    @Test
    public void refusesDuplicatesAndCodesOutsideAByte() {
        KeyRegistry registry = new KeyRegistry(1).add(1, 100, 0, true);
        expectFailure(() -> registry.add(2, 100, 0, true));
        expectFailure(() -> registry.add(1, 102, 0, true));
        // 128 is one above Byte.MAX_VALUE, so it cannot be an export code, unlike the -5 accepted
        // in the first test.
        expectFailure(() -> registry.add(128, 103, 0, true));
    }

    @Test
    public void stringSetsJoinAndSplitDropBlankEntries() {
        // The blank entry is dropped, and comparing as sets makes element order irrelevant.
        assertEquals(new HashSet<>(Arrays.asList("1", "5")), StringSets.split(StringSets.join(new HashSet<>(Arrays.asList("1", " ", "5")))));
        assertNull(StringSets.split(null));
    }

    private static void expectFailure(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException expected) {
            return;
        }
        // Reached only when run() returned normally; an Error such as AssertionError is not caught
        // and fails the test on its own.
        fail("no exception");
    }
}
