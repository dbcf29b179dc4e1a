/*
 * Describes each setting a PrefsStore can hold: an item links a key id (resolved by the store to a
 * preference name) to a one-byte export code, a type code, a default value and flag bits. Items
 * are indexed twice, by key id for normal reads and by export code for import, and both indexes
 * reject duplicates. The add methods return the registry so definitions can be chained, and the
 * version number drives PrefsStore's upgrade step.
 */
package com.sollenia.android.calendar.widgetsettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class KeyRegistry {

    /**
     * type follows the codes PrefsStore switches on, 1 string, 2 int, 3 bool; defaultValue must
     * then be a String, Integer or Boolean, since the store casts it.
     */
    public static class RegistryItem {
        public byte exportCode;
        public int keyId;
        public int type;
        public Object defaultValue;
        public int flags;

        public RegistryItem(byte exportCode, int keyId, int type, Object defaultValue, int flags) {
            this.exportCode = exportCode;
            this.keyId = keyId;
            this.type = type;
            this.defaultValue = defaultValue;
            this.flags = flags;
        }

        /**
         * True when every bit of the argument is set; an argument of 0 always passes. Example:
         * item flags 0b101 with argument 0b100 gives true, with 0b110 false.
         */
        public boolean hasAllFlags(int flags) {
            int resultFlags = this.flags & flags;
            return resultFlags == flags;
        }

        /**
         * True when at least one bit overlaps, so an argument of 0 always gives false.
         */
        public boolean hasAnyFlag(int flags) {
            return (flags & this.flags) != 0;
        }
    }

    private int version;
    private Map<Integer, RegistryItem> itemsByKeyId;
    private Map<Byte, RegistryItem> itemsByExportCode;

    public KeyRegistry(int version) {
        this.version = version;

        itemsByKeyId = new HashMap<Integer, RegistryItem>();
        itemsByExportCode = new HashMap<Byte, RegistryItem>();
    }

    /**
     * Throws when an item with the same key id or the same export code is already present.
     */
    private KeyRegistry register(RegistryItem item) {
        if (itemsByKeyId.containsKey(item.keyId)) {
            throw new RuntimeException(String.format("item already with the same keyId exists: keyId = %s", item.keyId));
        }
        itemsByKeyId.put(item.keyId, item);

        if (itemsByExportCode.containsKey(item.exportCode)) {
            throw new RuntimeException(String.format("item already with the same export code exists: exportCode = %s", item.exportCode));
        }
        itemsByExportCode.put(item.exportCode, item);

        return this;
    }

    /**
     * Returns null for an unknown code, unlike findByKeyId, which throws.
     */
    public RegistryItem findByExportCode(byte exportCode) {
        return itemsByExportCode.get(exportCode);
    }

    public RegistryItem findByKeyId(int keyId) {
        RegistryItem item = itemsByKeyId.get(keyId);
        if (item == null) {
            throw new RuntimeException(String.format("item not found (keyId = %s)", keyId));
        }
        return item;
    }

    /**
     * Flags default to 0, so such items only match an export filter of 0.
     */
    public KeyRegistry add(int exportCode, int keyId, int type, Object defaultValue) {
        return add(exportCode, keyId, type, defaultValue, 0);
    }

    public KeyRegistry add(int exportCode, int keyId, int type, Object defaultValue, int flags) {
        // Export codes must fit a signed byte, -128 to 127; 200 throws here rather than being
        // truncated by the cast below. PrefsStore reads codes at or below zero as reserved markers
        // on import, so registered items need codes from 1 to 127 to round-trip.
        if (exportCode > Byte.MAX_VALUE || exportCode < Byte.MIN_VALUE) {
            throw new RuntimeException("out of byte value range");
        }

        register(new RegistryItem((byte) exportCode, keyId, type, defaultValue, flags));

        return this;
    }

    public Collection<RegistryItem> getItems() {
        // HashMap order, so export output order is not tied to registration order.
        return itemsByKeyId.values();
    }

    public int getVersion() {
        return version;
    }
}
