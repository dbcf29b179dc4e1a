/*
 * Keeps one WidgetSettings per widget id in two static indexes, one by id and one by
 * SharedPreferences instance, so every caller for a widget shares the same object. Every access to
 * either index locks on widgetsById. create builds and saves new settings, and getOrLoad returns
 * cached ones or loads saved ones. delete clears the stored preferences and drops both entries.
 */
package com.sollenia.android.calendar.widgetsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.sollenia.android.calendar.widget.WidgetLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WidgetSettingsCache
{
    private static final SparseArray<WidgetSettings> widgetsById = new SparseArray<>();
    private static final Map<SharedPreferences, WidgetSettings> widgetsByPrefs = new HashMap<>();

    /**
     * Returns null, rather than throwing, for a widget whose preferences hold no "created" key.
     */
    public static WidgetSettings getOrLoad(Context context, int widgetId)
    {
        WidgetSettings.validateWidgetId(widgetId);
        // SparseArray is not thread-safe, so the lookup and the load run under one lock.
        synchronized (widgetsById)
        {
            WidgetSettings settings = widgetsById.get(widgetId);
            if (settings != null) return settings;
            if (!WidgetSettings.isCreated(context, widgetId)) return null;
            settings = new WidgetSettings(context, widgetId);
            register(settings);
            return settings;
        }
    }

    public static WidgetSettings create(Context context, int widgetId, WidgetLayout layout)
    {
        WidgetSettings.validateWidgetId(widgetId);
        synchronized (widgetsById)
        {
            // This checks storage, not the cache, so a widget whose preferences were deleted can
            // be created again.
            if (WidgetSettings.isCreated(context, widgetId))
            {
                throw new RuntimeException(String.format(Locale.ENGLISH, "can not create: widget prefs already exists (widgetId = %d)", widgetId));
            }
            WidgetSettings settings = new WidgetSettings(context, widgetId);
            settings.initialize(layout);
            // save writes the "created" key before registering, so once the static cache is gone,
            // getOrLoad can still load this widget from storage.
            settings.save();
            register(settings);
            return settings;
        }
    }

    public static WidgetSettings getByPreferences(SharedPreferences prefs)
    {
        WidgetSettings settings;
        synchronized (widgetsById)
        {
            // Unlike getOrLoad, a miss here throws instead of returning null.
            settings = widgetsByPrefs.get(prefs);
        }
        if (settings == null) throw new RuntimeException("widget instance for preferences not found");
        return settings;
    }

    private static void register(WidgetSettings settings)
    {
        synchronized (widgetsById)
        {
            int widgetId = settings.getWidgetId();
            SharedPreferences prefs = settings.getPrefs();

            // Both indexes are checked before either is written, so a duplicate leaves the cache
            // unchanged.
            if (widgetsById.get(widgetId) != null)
            {
                throw new RuntimeException("instance for this id already cached: widgetId = " + widgetId);
            }

            if (widgetsByPrefs.containsKey(prefs))
            {
                throw new RuntimeException("instance for this preferences already cached: widgetId = " + widgetId);
            }

            widgetsById.put(widgetId, settings);
            widgetsByPrefs.put(prefs, settings);
        }
    }

    public static void delete(Context context, int widgetId)
    {
        WidgetSettings.validateWidgetId(widgetId);
        synchronized (widgetsById)
        {
            SharedPreferences prefs = WidgetSettings.getPrefs(context, widgetId);
            // Clearing removes "created", so isCreated turns false; a WidgetSettings object still
            // held by a caller is not reset.
            prefs.edit().clear().apply();
            widgetsById.remove(widgetId);
            widgetsByPrefs.remove(prefs);
        }
    }
}
