/*
 * Stores typed widget settings in SharedPreferences as described by a KeyRegistry, and moves them
 * between installs as text. The preferences given to the constructor are adopted on the first
 * getPreferences call, which fills in missing defaults and runs onUpgrade when the stored
 * configVersion is older than the registry's. Reads fall back to the registry default when a key
 * is absent. Export writes selected items with ObjectOutputStream, gzips them and encodes them in
 * a Base64 variant between caller-given markers; importSection reverses these steps and writes
 * everything through one editor.
 */
package com.sollenia.android.calendar.widgetsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class PrefsStore {

    // The null string stands for empty: exports skip strings equal to it, and an imported
    // exclusion writes it back.
    private static final String NO_VALUE = null;

    // Codes used: 1 start marker missing, 2 end marker missing, 3 payload not Base64 or not gzip,
    // 4 unknown export code, 5 read failure inside the payload, 6 unknown reserved code.
    public static class ImportException extends Exception {

        private int code;

        ImportException(int code, String data) {
            this(code, data, null);
        }

        ImportException(int code, String data, Throwable cause) {
            super(String.format("Import exception: code = %s, data = %s", code, data), cause);
            this.code = code;
        }

        ImportException(String message, int code, String data) {
            this(message, code, data, null);
        }

        ImportException(String message, int code, String data, Throwable cause) {
            super(String.format("Import exception: %s (code = %s, data = %s)", message, code, data), cause);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Context context;
    // Static, so resource-id to name lookups are shared by every store instance; guarded by
    // synchronizing on the array itself.
    private static final SparseArray<String> keyNameCache = new SparseArray<String>();
    private final KeyRegistry registry;
    // Stays null until getPreferences has run the upgrade step; read it only through that method.
    private SharedPreferences preferences;
    private SharedPreferences pendingPreferences; //upgraded and moved to preferences on first access
    // Built once by getItem from the registry's items at that moment.
    private volatile Map<String, KeyRegistry.RegistryItem> cachedItems; //key name -> item

    // Only stores the arguments; no preference access happens until getPreferences.
    PrefsStore(Context context, KeyRegistry registry, SharedPreferences preferences) {
        this.context = context;
        this.registry = registry;
        this.pendingPreferences = preferences;
    }

    // Fails fast twice: findByKeyId throws for an unknown id, and a type mismatch throws, for
    // example getInt on a bool item.
    private KeyRegistry.RegistryItem requireItem(int keyId, int type) {
        KeyRegistry.RegistryItem item = registry.findByKeyId(keyId);
        if (item.type != type) {
            throw new RuntimeException(String.format("unexpected item type: %s (%s expected, keyId = %s)", typeName(item.type), typeName(type), keyId));
        }
        return item;
    }

    public Context getContext() {
        return context;
    }

    // Only keys absent from the file get a default, so values already set survive an upgrade.
    private void addMissingDefaults(SharedPreferences preferences, SharedPreferences.Editor editor) {
        for (KeyRegistry.RegistryItem item : registry.getItems()) {
            if (!preferences.contains(resolveKeyName(item.keyId))) {
                putDefault(editor, item);
            }
        }
    }

    // Payload after the ObjectOutputStream header: records of an export code followed by a value
    // read according to the item type, and optionally an exclusion block of -1, a count byte and
    // that many codes. All edits go to one editor that is applied only after the whole stream
    // parses, so any exception leaves the stored settings untouched.
    private void importBytes(byte[] data, String importData) throws ImportException {
        // Going through getPreferences means an import also triggers the first-access upgrade.
        SharedPreferences.Editor editor = getPreferences().edit();

        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        ObjectInputStream inputStream = null;
        try {
            inputStream = new ObjectInputStream(byteInput);

            while (inputStream.available() > 0) {
                byte exportCode = inputStream.readByte();
                if (isReservedCode(exportCode)) {
                    if (exportCode == -1) { //exclude
                        byte excludeCount = inputStream.readByte();
                        for (int i = 1; i <= excludeCount; i++) {
                            byte excludeExportCode = inputStream.readByte();
                            // Excluded codes this registry does not know are skipped, while an
                            // unknown code in a normal record throws code 4.
                            KeyRegistry.RegistryItem excludeItem = registry.findByExportCode(excludeExportCode);
                            if (excludeItem != null) {
                                String key = resolveKeyName(excludeItem.keyId);
                                // Excluded items get null, 0 or false, the same values exportItems
                                // treats as empty.
                                switch (excludeItem.type) {
                                    case 1: // string
                                        editor.putString(key, NO_VALUE);
                                        break;
                                    case 2: // int
                                        editor.putInt(key, 0);
                                        break;
                                    case 3: // bool
                                        editor.putBoolean(key, false);
                                        break;
                                    default:
                                        throw new RuntimeException("unknown type: " + excludeItem.type);
                                }
                            }
                        }
                    } else {
                        throw new ImportException("unknown reserved code: " + (int) exportCode, 6, importData);
                    }
                } else {
                    KeyRegistry.RegistryItem item = registry.findByExportCode(exportCode);
                    if (item == null) {
                        throw new ImportException("item not found for code: " + (int) exportCode, 4, importData);
                    }

                    String key = resolveKeyName(item.keyId);
                    switch (item.type) {
                        case 1: // string
                            editor.putString(key, inputStream.readUTF());
                            break;
                        case 2: // int
                            editor.putInt(key, inputStream.readInt());
                            break;
                        case 3: // bool
                            editor.putBoolean(key, inputStream.readBoolean());
                            break;
                        default:
                            throw new RuntimeException("unknown type: " + item.type);
                    }
                }
            }
            editor.apply();
        } catch (IOException e) {
            // A record cut short raises an IOException such as EOFException, reported as code 5;
            // the editor is then never applied.
            throw new ImportException(5, importData, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean getBoolean(int keyId) {
        // Type code 3 is bool; requireItem throws if keyId names another type.
        return readBoolean(requireItem(keyId, 3));
    }

    public boolean getDefaultBoolean(int keyId) {
        // Casts the registry default, so a bool item registered with a non-Boolean default throws
        // ClassCastException here.
        return (Boolean) requireItem(keyId, 3).defaultValue;
    }

    // Maps a preference name back to its registry item; names not in the registry give null.
    public KeyRegistry.RegistryItem getItem(String key) {
        // Double-checked lazy build of the key-name map; the volatile field is set only once the
        // map is filled.
        if (cachedItems == null) {
            synchronized (this) {
                if (cachedItems == null) {
                    Map<String, KeyRegistry.RegistryItem> items = new HashMap<String, KeyRegistry.RegistryItem>();
                    for (KeyRegistry.RegistryItem item : registry.getItems()) {
                        items.put(resolveKeyName(item.keyId), item);
                    }
                    cachedItems = items;
                }
            }
        }

        return cachedItems.get(key);
    }

    public int getInt(int keyId) {
        return readInt(requireItem(keyId, 2));
    }

    public int getDefaultInt(int keyId) {
        return (Integer) requireItem(keyId, 2).defaultValue;
    }

    // Unlike getItem, throws for names not in the registry.
    public int getKeyId(String key) {
        KeyRegistry.RegistryItem item = getItem(key);
        if (item == null) {
            throw new RuntimeException("keyId not found for key: " + key);
        }
        return item.keyId;
    }

    protected Integer getConfigVersion(SharedPreferences preferences) {
        // -1 marks a missing value, so a stored -1 also reads as no version; null means the file
        // was never set up.
        int v = preferences.getInt("configVersion", -1);
        return v != -1 ? v : null;
    }

    // The first caller takes the pending preferences, upgrades them and only then stores them in
    // the field; pendingPreferences is cleared, so the upgrade runs once per store.
    public SharedPreferences getPreferences() {
        if (preferences == null) {
            synchronized (this) {
                if (preferences == null) {
                    SharedPreferences preferences = pendingPreferences;
                    pendingPreferences = null;
                    upgradeIfNeeded(preferences);
                    this.preferences = preferences;
                }
            }
        }

        return preferences;
    }

    public String getDefaultString(int keyId) {
        return (String) requireItem(keyId, 1).defaultValue;
    }

    public String getString(int keyId) {
        KeyRegistry.RegistryItem item = requireItem(keyId, 1);
        String key = resolveKeyName(item.keyId);
        SharedPreferences preferences = getPreferences();
        // The registry default applies only when the key is absent; a stored empty string is
        // returned as is.
        if (preferences.contains(key)) {
            return preferences.getString(key, NO_VALUE);
        } else {
            return getDefaultString(keyId);
        }
    }

    // Closing the GZIP stream writes its trailer, so toByteArray must come after close; an
    // IOException is rethrown unchecked.
    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        try {
            GZIPOutputStream outputStream = new GZIPOutputStream(byteOutput);

            outputStream.write(bytes);
            outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return byteOutput.toByteArray();
    }

    // Codes 0 and below are markers, not items; only -1, the exclusion block, is handled.
    private static boolean isReservedCode(byte exportCode) {
        return exportCode <= 0;
    }

    // Hook for subclasses, run by upgradeIfNeeded after missing defaults are queued on the same
    // editor and before configVersion is written, all applied together; it is called only when an
    // older version was stored, not for a fresh file.
    protected void onUpgrade(SharedPreferences preferences, SharedPreferences.Editor editor, int oldVersion, int newVersion) {
    }

    // getDefaultX re-checks the type through requireItem, so a wrong default type throws here
    // during the upgrade.
    protected void putDefault(SharedPreferences.Editor editor, KeyRegistry.RegistryItem item) {
        String key = resolveKeyName(item.keyId);

        switch (item.type) {
            case 1: // string
                editor.putString(key, getDefaultString(item.keyId));
                break;
            case 2: // int
                editor.putInt(key, getDefaultInt(item.keyId));
                break;
            case 3: // bool
                editor.putBoolean(key, getDefaultBoolean(item.keyId));
                break;
            default:
                throw new RuntimeException("unknown type: " + item.type);
        }
    }

    public String wrapExport(int filter, String startMarker, String endMarker) {
        // Example: with markers "[" and "]" the result is "[" plus the encoded gzip of
        // exportItems(filter) plus "]", which importSection can find inside longer text.
        return startMarker + toBase64(gzip(exportItems(filter))) + endMarker;
    }

    // Stored value when the key exists, otherwise the registry default; getPreferences may trigger
    // the one-time upgrade first.
    public boolean readBoolean(KeyRegistry.RegistryItem item) {
        String key = resolveKeyName(item.keyId);

        SharedPreferences preferences = getPreferences();

        if (preferences.contains(key)) {
            return preferences.getBoolean(key, false);
        } else {
            return getDefaultBoolean(item.keyId);
        }
    }

    // filter selects items having all its bits, so filter 0 selects every item. Values here are
    // read with raw preference defaults, not registry defaults, so a missing key counts as null, 0
    // or false.
    public byte[] exportItems(int filter) {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(byteOutput);

            List<Byte> exclude = new ArrayList<Byte>();
            for (KeyRegistry.RegistryItem item : registry.getItems()) {
                if (item.hasAllFlags(filter)) {
                    String key = resolveKeyName(item.keyId);
                    byte exportCode = item.exportCode;
                    // Non-empty values (non-null string, non-zero int, true) are written as code
                    // plus value and continue to the next item; empty ones break out of the switch
                    // into the exclusion list, so import resets them on the target instead of
                    // keeping its values.
                    switch (item.type) {
                        case 1: // string
                            String strValue = getPreferences().getString(key, NO_VALUE);
                            if (strValue != NO_VALUE) {
                                outputStream.writeByte(exportCode);
                                outputStream.writeUTF(strValue);
                                continue;
                            } else {
                                break;
                            }
                        case 2: // int
                            int intValue = getPreferences().getInt(key, 0);
                            if (intValue != 0) {
                                outputStream.writeByte(exportCode);
                                outputStream.writeInt(intValue);
                                continue;
                            } else {
                                break;
                            }
                        case 3: // bool
                            boolean booleanValue = getPreferences().getBoolean(key, false);
                            if (booleanValue) {
                                outputStream.writeByte(exportCode);
                                outputStream.writeBoolean(booleanValue);
                                continue;
                            } else {
                                break;
                            }
                        default:
                            throw new RuntimeException("unknown type: " + item.type);
                    }
                    exclude.add(exportCode);
                }
            }

            // Exclusion block: marker -1, the count as one byte, then the codes; omitted when
            // nothing is empty. Example: two items holding 0 and false give -1, 2, then their two
            // codes.
            if (exclude.size() > 0) {
                outputStream.writeByte(-1);
                outputStream.writeByte(exclude.size());
                for (byte exportCode : exclude) {
                    outputStream.writeByte(exportCode);
                }
            }

            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return byteOutput.toByteArray();
    }

    // Same fallback rule as readBoolean, for int items.
    protected int readInt(KeyRegistry.RegistryItem item) {
        String key = resolveKeyName(item.keyId);

        SharedPreferences preferences = getPreferences();
        if (preferences.contains(key)) {
            return preferences.getInt(key, 0);
        } else {
            return getDefaultInt(item.keyId);
        }
    }

    public void importSection(String importData, String startMarker, String endMarker) throws ImportException {
        // Markers are plain substrings and only the first start marker counts; the end marker is
        // searched after it, so text around the section is ignored.
        int start = importData.indexOf(startMarker);
        if (start < 0) {
            throw new ImportException(1, importData);
        }

        start += startMarker.length();

        int end = importData.indexOf(endMarker, start);
        if (end < 0) {
            throw new ImportException(2, importData);
        }

        // Bad base64 (Base64.decode throws IllegalArgumentException) is reported like a payload
        // that does not unzip.
        byte[] zipped;
        try {
            // fromBase64 reverses toBase64's character swap before decoding.
            zipped = fromBase64(importData.substring(start, end));
        } catch (IllegalArgumentException e) {
            throw new ImportException(3, importData, e);
        }
        try {
            // An IOException here comes from gunzip; read failures inside importBytes are already
            // turned into code 5.
            importBytes(gunzip(zipped), importData);
        } catch (IOException e) {
            throw new ImportException(3, importData, e);
        }
    }

    // keyId is a string resource id whose text is the SharedPreferences key. Lookup and insertion
    // share one lock, so concurrent stores resolve an id once.
    String resolveKeyName(int keyId) {
        String key;
        synchronized (keyNameCache) {
            key = keyNameCache.get(keyId);
            if (key == null) {
                key = context.getString(keyId);
                keyNameCache.put(keyId, key);
            }
        }
        return key;
    }

    // Used only in error messages; unknown codes show as type_ followed by the number.
    private String typeName(int type) {
        switch (type) {
            case 3:
                return "bool";
            case 2:
                return "int";
            case 1:
                return "string";
            default:
                return "type_" + type;
        }
    }

    // Acts when configVersion is missing or below the registry version. Example: stored 3,
    // registry 4 gives missing defaults, onUpgrade(3, 4) and configVersion 4, all in one apply. A
    // missing version adds defaults but skips onUpgrade; equal or newer versions are left alone.
    private void upgradeIfNeeded(SharedPreferences preferences) {
        Integer currentVersion = getConfigVersion(preferences);
        if (currentVersion == null || currentVersion < registry.getVersion()) {
            SharedPreferences.Editor editor = preferences.edit();

            addMissingDefaults(preferences, editor);
            if (currentVersion != null) {
                onUpgrade(preferences, editor, currentVersion, registry.getVersion());
            }
            editor.putInt("configVersion", registry.getVersion());

            editor.apply();
        }
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(bytes));
        // Copies the decompressed data in 256-byte chunks until read returns -1.
        byte[] buffer = new byte[256];
        while (true) {
            int read = stream.read(buffer);
            if (read < 0) {
                break;
            }
            byteOutput.write(buffer, 0, read);
        }
        stream.close();
        byteOutput.close();
        return byteOutput.toByteArray();
    }

    private static String toBase64(byte[] data) {
        // Encodes without padding or line breaks and swaps '+' for ':' and '/' for '_', so the
        // text holds neither '+' nor '/'.
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP).replace('+', ':').replace('/', '_');
    }

    private static byte[] fromBase64(String data) {
        return Base64.decode(data.replace(':', '+').replace('_', '/'), Base64.NO_PADDING | Base64.NO_WRAP);
    }

}
