package com.sollenia.android.calendar;

import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.lang.reflect.Field;

/** Test side: clears the start-up statics that outlive a Robolectric test, so the next App starts afresh. */
public class StartupStatics {
    public static Object get(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    public static void reset() throws Exception {
        Object reporter = get(ErrorReporter.class, null, "instance");
        if (reporter != null) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) get(ErrorReporter.class, reporter, "defaultHandler"));
        }
        set(ErrorReporter.class, null, "instance", null);
        set(InstallInfo.class, null, "instance", null);
        ((android.util.SparseArray<?>) get(WidgetSettingsCache.class, null, "widgetsById")).clear();
        ((java.util.Map<?, ?>) get(WidgetSettingsCache.class, null, "widgetsByPrefs")).clear();
    }
}
