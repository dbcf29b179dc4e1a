/*
 * Sets up logging, error reporting, install info, analytics and remote config when the application
 * process is created, and on Android N and newer schedules the calendar listener service. It also
 * serves as the shared process-wide object: getApp reaches it from any Context, getWidgetManager
 * hands out one lazily built widget updater, and flushLog gives receivers a short, bounded wait
 * for pending log writes.
 */
package com.sollenia.android.calendar;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.log.DatabaseAppender;
import app.log.Log2;

import com.sollenia.android.calendar.calendar.CalendarListenerService;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Main Application class
 */
public class App extends Application {

    /**
     * Volatile so that double-checked locking in getWidgetManager publishes a fully constructed
     * updater to other threads.
     */
    private volatile AsyncWidgetUpdater widgetManager = null;

    /**
     * The cast succeeds only while the application context is this App subclass; otherwise it
     * throws ClassCastException.
     */
    public static App getApp(Context context) {
        return (App)context.getApplicationContext();
    }

    /**
     * Flush log if needed.
     */
    public void flushLog() {
        // Waits at most 100 ms for queued entries and swallows timeout and interruption, so
        // callers never fail here; the cast relies on the DatabaseAppender installed in onCreate.
        try {
            ((DatabaseAppender)Log2.getAppender()).waitForPending(100L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException ex) {
            // ignore
        }
    }

    public AsyncWidgetUpdater getWidgetManager()
    {
        if (widgetManager == null)
        {
            synchronized (this) {
                // Second check under the lock keeps two racing threads from each building an
                // updater.
                if (widgetManager == null) {
                    widgetManager = new AsyncWidgetUpdater(this);
                }
            }
        }
        return widgetManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before any other setup step so that the pid line below and later init logging
        // go to the database log.
        Log2.setAppender(new DatabaseAppender(this, "app_log.db", 4000));
        Log2.log("app", String.format("create app instance (pid=%s)", android.os.Process.myPid()));

        ErrorReporter.install(this);
        InstallInfo.getOrCreate(this).initWithoutCallback();
        AnalyticsTracker2.init(this);
        RemoteConfig.init();

        // The listener is scheduled only on API 24 and newer; older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CalendarListenerService.scheduleIfNotPending(this);
        }
    }
}
