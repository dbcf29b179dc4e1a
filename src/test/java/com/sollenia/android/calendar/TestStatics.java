package com.sollenia.android.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.FirebaseApp;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.widget.AgendaItemsService;
import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Test side: the static state that outlives a Robolectric test (surefire runs every class in one JVM,
 * and Robolectric shares a sandbox between classes), cleared after each test so that no result depends
 * on the order of the classes. Each Robolectric test class extends this, directly or through its base.
 * Also App's widget worker, which the reset waits for, and the reflection field helper.
 */
public abstract class TestStatics {

    @After
    public void resetTestStatics() throws Exception {
        reset();
    }

    /**
     * The worker is drained before any static is cleared, so no update still running can use a
     * cleared instance.
     */
    public static void reset() throws Exception {
        // The test's widget updates run on App's widget worker: let them finish first (a worker not started stays so).
        Object updater = get(App.class, RuntimeEnvironment.getApplication(), "widgetManager");
        // This is read by reflection rather than through getWidgetManager. The empty task finishes
        // only after the tasks queued before it on the worker thread, and get throws
        // TimeoutException after 30 seconds.
        if (updater != null) {
            ((ExecutorService) get(AsyncWidgetUpdater.class, updater, "executor")).submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        Object reporter = get(ErrorReporter.class, null, "instance");
        // The saved handler is read before instance is nulled below; after that, the reporter's
        // handler can no longer be reached.
        if (reporter != null) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) get(ErrorReporter.class, reporter, "defaultHandler"));
        }
        set(ErrorReporter.class, null, "instance", null);
        set(InstallInfo.class, null, "instance", null);
        set(PromoCodeVerifier.class, null, "verified", null);
        set(WidgetIds.class, null, "widgetComponents", null);
        ((SparseArray<?>) get(WidgetSettingsCache.class, null, "widgetsById")).clear();
        ((Map<?, ?>) get(WidgetSettingsCache.class, null, "widgetsByPrefs")).clear();
        ((SparseArray<?>) get(AgendaItemsService.class, null, "factories")).clear();
        // JobIntentService keeps each service's enqueuer, and with it the first test's JobScheduler.
        ((Map<?, ?>) get(JobIntentService.class, null, "sClassWorkEnqueuer")).clear();
        // The broadcast manager keeps its receivers: earlier tests' activities would still get the broadcasts.
        set(LocalBroadcastManager.class, null, "mInstance", null);
        // null drops any test purchases; both SKU types are cleared, since tests set either one.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, null);
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, null);
        // The default FirebaseApp keeps the context of the test that started it.
        FirebaseApp.clearInstancesForTest();
    }

    /** App's widget worker, the thread that AsyncWidgetUpdater runs widget updates on. */
    public static ExecutorService widgetWorker(Context context) throws Exception {
        return (ExecutorService) get(AsyncWidgetUpdater.class, App.getApp(context).getWidgetManager(), "executor");
    }

    /** Robolectric's AppWidgetManager applies RemoteViews on the updating thread, and a list adapter needs a Looper there. */
    public static void prepareWidgetWorker(Context context) throws Exception {
        // Looper.prepare throws if the thread already has a Looper, hence the check. get() blocks
        // until the task has run.
        widgetWorker(context).submit(() -> {
            if (Looper.myLooper() == null) Looper.prepare();
        }).get();
    }

    /** Runs the main looper and the widget worker until both are idle: a broadcast starts an update, an update sends broadcasts. */
    public static void awaitWidgetUpdates(Context context) throws Exception {
        // Each round lets one side start work for the other (broadcast, then update, then
        // broadcast), so a single pass can leave work queued. Three rounds cover that chain; a
        // longer chain would need more.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            widgetWorker(context).submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
    }

    /**
     * A null target reads a static field. Only fields declared on c itself are found, not
     * inherited ones; any other name throws NoSuchFieldException.
     */
    public static Object get(Class<?> c, Object target, String name) throws Exception {
        return field(c, name).get(target);
    }

    public static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        field(c, name).set(target, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // This lets private fields be read and written.
        f.setAccessible(true);
        return f;
    }
}
