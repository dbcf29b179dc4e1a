package com.sollenia.android.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sollenia.android.calendar.ui.settings.SettingsActivity;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widget.WidgetUpdater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test side of the export area's tests: widgets added through WidgetUpdater, their settings screen opened. */
public class ExportTestEnv {

    /** Binds a month+agenda widget id; WidgetUpdater creates and draws it, as for the provider. */
    public static void addWidget(int id) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The provider component makes the bound id count as this app's widget.
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, new ComponentName(ctx, WidgetProvider.class));
        // Sends the same source and default layout that a widget added through the provider gets.
        runUpdate(WidgetUpdater.createIntent(ctx, "provider", id).putExtra("defaultLayout", WidgetLayout.MONTH_AGENDA.getCode()));
    }

    /** Runs an updater intent on App's widget worker and waits for it. */
    public static void runUpdate(Intent intent) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The worker is prepared before the update is queued.
        TestStatics.prepareWidgetWorker(ctx);
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts the latch down once the update has run.
        App.getApp(ctx).getWidgetManager().enqueueUpdate(intent, done::countDown);
        // The 20 s cap makes a stuck update fail the test instead of hanging it.
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("update timed out");
    }

    /** Opens the settings screen of a widget. */
    public static ActivityController<SettingsActivity> openSettings(int widgetId) {
        // The widget id goes in an extra named after SettingsActivity's class.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.class.getName() + ".widgetId", widgetId);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }
}
