package com.sollenia.android.calendar.license;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sollenia.android.calendar.UpdateService;
import com.sollenia.android.calendar.helper.InstallInfo;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared steps of the licence tests. */
public final class LicenceTestSupport {
    public static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** Moves the install date, which the trial runs from. */
    public static void installedAgo(long millis) {
        // The stored date is read first; the edit then sets it to now minus millis, so 8 * DAY
        // puts the install eight days back.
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
        // onHandleWork is not public, hence reflection. It runs on a new thread because the
        // billing request it posts needs the main looper idled here.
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
        // join() would hang here: the worker waits on the main looper, which only waitUntil keeps
        // idling.
        waitUntil(() -> !worker.isAlive());
        // This last idle runs whatever the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        // invoke wraps the service's exception in InvocationTargetException; rethrowing it here
        // fails the test on the test thread.
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return TrialManager.getState(context);
    }

    /** Runs the main looper until the condition holds (work may finish on a background thread). */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        // The wait is capped at 60 seconds; the 5 ms sleep between idles gives the background
        // thread time to run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
