package com.sollenia.android.calendar.license;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;

import com.android.billingclient.api.BillingClient;
import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.UpdateService;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Shared steps of the licence tests. */
public final class LicenceTestSupport {
    public static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** Static state outlives a test: cleared after each one. */
    public static void reset() throws Exception {
        // The widget update that a check broadcasts runs on the widget worker: let it finish first.
        Object updater = App.getApp(RuntimeEnvironment.getApplication()).getWidgetManager();
        ((ExecutorService) staticField(AsyncWidgetUpdater.class, "executor").get(updater)).submit(() -> { }).get();
        Object reporter = staticField(ErrorReporter.class, "instance").get(null);
        if (reporter != null) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) staticField(ErrorReporter.class, "defaultHandler").get(reporter));
        }
        staticField(ErrorReporter.class, "instance").set(null, null);
        staticField(InstallInfo.class, "instance").set(null, null);
        staticField(PromoCodeVerifier.class, "verified").set(null, null);
        ((SparseArray<?>) staticField(WidgetSettingsCache.class, "widgetsById").get(null)).clear();
        ((Map<?, ?>) staticField(WidgetSettingsCache.class, "widgetsByPrefs").get(null)).clear();
        // JobIntentService keeps each service's enqueuer, and with it the first test's JobScheduler.
        ((Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, null);
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, null);
    }

    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Moves the install date, which the trial runs from. */
    public static void installedAgo(long millis) {
        InstallInfo info = InstallInfo.requireInstance();
        info.getInstallDate();
        info.edit().putLong("installDate", System.currentTimeMillis() - millis).apply();
    }

    public static void saveLicence(Context context, int code, long graceUntil) {
        TrialManager manager = new TrialManager(context);
        TrialState state = manager.getState();
        state.setStatus(code);
        state.setGraceUntil(graceUntil);
        manager.saveState(state, 0, 0);
    }

    /**
     * Runs UpdateService's work as its job would: off the main thread, while the main looper
     * serves the billing request it posts there.
     */
    public static TrialState runUpdate(Context context, int event) throws Exception {
        final UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        final Method work = UpdateService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        final Intent intent = new Intent(context, UpdateService.class).putExtra("UpdateService.LOG_EVENT", event);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, intent);
            } catch (Throwable t) {
                error.set(t);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return TrialManager.getState(context);
    }
}
