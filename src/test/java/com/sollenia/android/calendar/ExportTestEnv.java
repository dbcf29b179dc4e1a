package com.sollenia.android.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widget.WidgetUpdater;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Test side of the export area's tests: static state reset, widgets added through WidgetUpdater. */
public class ExportTestEnv {

    public static void reset() throws Exception {
        Object reporter = get(ErrorReporter.class, null, "instance");
        if (reporter != null) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) get(ErrorReporter.class, reporter, "defaultHandler"));
        }
        set(ErrorReporter.class, "instance", null);
        set(InstallInfo.class, "instance", null);
        set(PromoCodeVerifier.class, "verified", null);
        set(WidgetIds.class, "widgetComponents", null);
        set(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) get(JobIntentService.class, null, "sClassWorkEnqueuer")).clear();
        ((SparseArray<?>) get(WidgetSettingsCache.class, null, "widgetsById")).clear();
        ((Map<?, ?>) get(WidgetSettingsCache.class, null, "widgetsByPrefs")).clear();
    }

    /** Binds a month+agenda widget id; WidgetUpdater creates and draws it, as for the provider. */
    public static void addWidget(int id) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, new ComponentName(ctx, WidgetProvider.class));
        runUpdate(WidgetUpdater.createIntent(ctx, "provider", id).putExtra("defaultLayout", WidgetLayout.MONTH_AGENDA.getCode()));
    }

    /**
     * Runs an updater intent on App's widget worker and waits for it. The worker gets a Looper:
     * Robolectric applies widget RemoteViews on the updating thread, and a list adapter needs one.
     */
    public static void runUpdate(Intent intent) throws Exception {
        AsyncWidgetUpdater updater = App.getApp(RuntimeEnvironment.getApplication()).getWidgetManager();
        ((ExecutorService) get(AsyncWidgetUpdater.class, updater, "executor")).submit(() -> {
            if (Looper.myLooper() == null) Looper.prepare();
        }).get();
        CountDownLatch done = new CountDownLatch(1);
        updater.enqueueUpdate(intent, done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("update timed out");
    }

    private static Object get(Class<?> c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
