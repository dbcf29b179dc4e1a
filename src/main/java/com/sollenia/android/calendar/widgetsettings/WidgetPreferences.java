/*
 * Defines each per-widget preference key with its default and flag bits, and layers app rules over
 * the PrefsStore base. A static KeyRegistry is shared by every instance. readBoolean and readInt
 * return defaults for flag-4 items and keep only the background alpha when TrialManager reports no
 * license. They also turn the marker 1 on flag-2 items into a color that autoColor derives from
 * the text colors. onUpgrade migrates older stores step by step, and export and import share the
 * "SETTINGS_" and "_END" markers.
 */
package com.sollenia.android.calendar.widgetsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.calendar.model.CalendarInfo;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.widget.WidgetLayout;

import java.util.HashSet;
import java.util.Set;

public class WidgetPreferences extends PrefsStore
{
    private static final KeyRegistry DEFINITIONS;

    static
    {
        // Built once when the class loads and shared by every instance. A key must be registered
        // here before the store can resolve or read it.
        KeyRegistry registry = new KeyRegistry(3);
        registry.add(1, R.string.PREF_EXCLUDED_CALENDARS, 1, null, 56);
        registry.add(2, R.string.PREF_FIRST_DAY_OF_WEEK, 1, "0", 24);
        registry.add(3, R.string.PREF_SHOW_WEEK_NUMBERS, 3, false, 24);
        registry.add(4, R.string.PREF_RETURN_TO_CUR_MONTH, 3, true, 24);
        registry.add(9, R.string.PREF_HIGHLIGHT_WEEKENDS, 1, "7|1", 24);

        registry.add(5, R.string.PREF_SHOW_AGENDA, 3, true);
        registry.add(6, R.string.PREF_AGENDA_LINES_COUNT, 2, 5, 8);
        registry.add(7, R.string.PREF_HIDE_EXPIRED_EVENTS, 3, false);
        registry.add(28, R.string.PREF_EXPIRED_EVENTS, 1, String.valueOf(0), 40);
        registry.add(8, R.string.PREF_SHOW_NEXT_DAYS_EVENTS, 3, true);
        registry.add(27, R.string.PREF_NEXT_DAYS_EVENTS_PERIOD, 1, "30", 40);
        registry.add(26, R.string.PREF_HIDE_TODAY_DATE, 3, false, 44);

        registry.add(10, R.string.PREF_ENABLE_ADV_OPTIONS, 3, false, 61);
        // Colors are ARGB ints, so 0x66000000 is black with alpha 0x66. The default 1 on several
        // color entries below is the marker that readInt replaces with an autoColor result.
        registry.add(11, R.string.PREF_WIDGET_BG_COLOR, 2, 0x66000000, 59);
        registry.add(12, R.string.PREF_WIDGET_BORDER_COLOR, 2, 1, 63);
        registry.add(13, R.string.PREF_WIDGET_CORNER_RADIUS, 2, 3, 5);
        registry.add(14, R.string.PREF_TEXT_COLOR_PRIMARY, 2, 0xFFFFFFFF, 63);
        registry.add(15, R.string.PREF_TEXT_COLOR_SECONDARY, 2, 1, 63);
        registry.add(16, R.string.PREF_TEXT_SIZE, 2, 0, 61);
        registry.add(17, R.string.PREF_WEEKEND_TEXT_COLOR, 2, 1, 31);
        registry.add(18, R.string.PREF_EVENT_MARK_COLOR, 2, 1, 31);
        registry.add(19, R.string.PREF_WEEKEND_BG_COLOR, 2, 1, 31);
        registry.add(20, R.string.PREF_WEEKDAY_BG_COLOR, 2, 0, 31);
        registry.add(21, R.string.PREF_TODAY_BG_COLOR, 2, 1, 31);
        registry.add(22, R.string.PREF_GRID_COLOR, 2, 1, 63);
        registry.add(23, R.string.PREF_HIDE_SETTINGS_BUTTON, 3, false, 56);
        registry.add(25, R.string.PREF_SHOW_TEST_EVENTS, 3, false, 56);

        DEFINITIONS = registry;
    }

    public WidgetPreferences(Context context, SharedPreferences prefs) {
        super(context, DEFINITIONS, prefs);
    }

    /**
     * Multiplies the alpha by scale, snaps it to a multiple of 25.5 (a tenth of 255) and keeps the
     * RGB bits. For example, alpha 255 at scale 0.4 gives 102, and 102 / 25.5 = 4, so 0xFFFFFFFF
     * becomes 0x66FFFFFF.
     */
    private static int scaleAlpha(int color, float scale)
    {
        float alpha = Color.alpha(color);
        alpha *= scale;
        alpha = Math.round(alpha);
        alpha /= 25.5f;
        alpha = Math.round(alpha) * 25.5f;
        return (Math.round(alpha) << 24) | (color & 16777215);
    }

    /**
     * Any layout other than these three throws RuntimeException.
     */
    public static int layoutCode(WidgetLayout widgetLayout)
    {
        switch (widgetLayout)
        {
            case MONTH_AGENDA:
                return 8;
            case MONTH:
                return 16;
            case AGENDA:
                return 32;
            default:
                throw new RuntimeException("unknown layout: " + widgetLayout);
        }
    }

    /**
     * The old "calendars" key listed included calendar ids; the new key stores their complement
     * against the calendars currently on the device. For example, old {1, 3} with device calendars
     * 1, 2, 3 stores {2}. If the old string splits to null, every current calendar becomes
     * excluded.
     */
    private void migrateExcludedCalendars(SharedPreferences oldPrefs, SharedPreferences.Editor editor)
    {
        if (oldPrefs.contains("calendars")) {
            Set<String> calStringSet = StringSets.split(oldPrefs.getString("calendars", null));
            if (calStringSet == null) {
                calStringSet = new HashSet<>();
            }

            Set<String> exCalStringSet = new HashSet<>();
            for (CalendarInfo cal : CalendarEvents.getCalendars(getContext())) {
                String calId = String.valueOf(cal.getId());

                if (!calStringSet.contains(calId)) {
                    exCalStringSet.add(calId);
                }
            }

            String exCalJoinedString = StringSets.join(exCalStringSet);
            editor.putString(resolveKeyName(R.string.PREF_EXCLUDED_CALENDARS), exCalJoinedString);
            editor.remove("calendars");
        }
    }

    private void migrateNextDaysEvents(SharedPreferences oldPrefs, SharedPreferences.Editor editor)
    {
        // A true flag becomes a period of "30" and false becomes "0". The old boolean key is
        // removed in the same edit.
        String oldKeyName = resolveKeyName(R.string.PREF_SHOW_NEXT_DAYS_EVENTS);
        if (oldPrefs.contains(oldKeyName)) {
            boolean original = oldPrefs.getBoolean(oldKeyName, true);

            String value = original ? "30" : "0";
            editor.putString(resolveKeyName(R.string.PREF_NEXT_DAYS_EVENTS_PERIOD), value);
            editor.remove(oldKeyName);
        }
    }

    private void migrateExpiredEvents(SharedPreferences oldPrefs, SharedPreferences.Editor editor)
    {
        String oldKeyName = resolveKeyName(R.string.PREF_HIDE_EXPIRED_EVENTS);
        if (oldPrefs.contains(oldKeyName)) {
            boolean original = oldPrefs.getBoolean(oldKeyName, true);

            String value = String.valueOf(original ? 1 : 0);
            editor.putString(resolveKeyName(R.string.PREF_EXPIRED_EVENTS), value);
            editor.remove(oldKeyName);
        }
    }

    private void migrateVersion4(SharedPreferences oldPrefs, SharedPreferences.Editor editor)
    {

    }

    public String exportSettings(boolean appearanceOnly)
    {
        return wrapExport(appearanceOnly ? 1 : 0, "SETTINGS_", "_END");
    }

    @Override
    public void onUpgrade(SharedPreferences oldPrefs, SharedPreferences.Editor editor, int oldVersion, int newVersion)
    {
        // The base upgrade runs first. Each migration then runs in ascending order when the stored
        // version is below its step, so a version-0 store passes through all of them in one
        // editor.
        super.onUpgrade(oldPrefs, editor, oldVersion, newVersion);

        if (oldVersion < 1) migrateExcludedCalendars(oldPrefs, editor);
        if (oldVersion < 2) migrateNextDaysEvents(oldPrefs, editor);
        if (oldVersion < 3) migrateExpiredEvents(oldPrefs, editor);
        if (oldVersion < 4) migrateVersion4(oldPrefs, editor);
    }

    @Override
    public boolean readBoolean(KeyRegistry.RegistryItem item)
    {
        // Only items flagged 4 are restricted; unlicensed reads of them return the registered
        // default instead of the stored value.
        if (item.hasAllFlags(4) && !TrialManager.getState(getContext()).isLicensed())
        {
            return getDefaultBoolean(item.keyId);
        }

        return super.readBoolean(item);
    }

    @Override
    public int readInt(KeyRegistry.RegistryItem item)
    {
        // The stored value is only overridden in the returned result, so storage itself is left
        // unchanged.
        int value = super.readInt(item);
        if (!TrialManager.getState(getContext()).isLicensed())
        {
            if (item.keyId == R.string.PREF_WIDGET_BG_COLOR)
            {
                //keep only alpha channel
                int alpha = Color.alpha(value) << 24;
                // After masking, the value is a multiple of 1 << 24, so it can never equal the
                // auto marker 1 checked below.
                value = alpha;
            }
            else if (item.hasAllFlags(4))
            {
                // not licensed: fall back to the default value
                value = getDefaultInt(item.keyId);
            }
        }
        return (item.hasAllFlags(2) && value == 1) ? autoColor(item.keyId) : value;
    }

    public void importSettings(String text) throws ImportException
    {
        importSection(text, "SETTINGS_", "_END");
    }

    /**
     * Event mark and grid copy the secondary color, and weekend text copies the primary; the other
     * keys scale a base color's alpha, 0.4 by default. For example, primary 0xFFFFFFFF at 0.5
     * gives alpha 127.5, which rounds to 128, so secondary becomes 0x80FFFFFF. Weekend background
     * at 0.4 of that gives 51, so 0x33FFFFFF.
     */
    public int autoColor(int keyId)
    {
        int baseColor;
        float scale = 0.4f;

        switch (keyId)
        {
            case R.string.PREF_EVENT_MARK_COLOR:
                //continue
            case R.string.PREF_GRID_COLOR:
                return getInt(R.string.PREF_TEXT_COLOR_SECONDARY);

            case R.string.PREF_WEEKEND_BG_COLOR:
                //continue
            case R.string.PREF_WIDGET_BORDER_COLOR:
                baseColor = getInt(R.string.PREF_TEXT_COLOR_SECONDARY);
                break;

            case R.string.PREF_TEXT_COLOR_SECONDARY:
                baseColor = getInt(R.string.PREF_TEXT_COLOR_PRIMARY);
                scale = 0.5f;
                break;

            case R.string.PREF_TODAY_BG_COLOR:
                baseColor = getInt(R.string.PREF_TEXT_COLOR_SECONDARY);
                scale = 0.8f;
                break;

            case R.string.PREF_WEEKEND_TEXT_COLOR:
                return getInt(R.string.PREF_TEXT_COLOR_PRIMARY);

            // A flag-2 key with no case here throws if its stored value is 1.
            default:
                throw new IllegalArgumentException("no auto color for keyId: " + keyId);
        }

        return scaleAlpha(baseColor, scale);
    }
}
