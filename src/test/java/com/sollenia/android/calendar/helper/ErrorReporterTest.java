/*
 * Robolectric tests of ErrorReporter. One test drives the process-wide uncaught-exception handler,
 * which is expected to be the reporter, and checks the report notification, the email intent
 * behind it, and that the crash still reaches the handler the reporter holds. The other test
 * reports an error for a widget id that is not placed, and expects the error view on the placed
 * widget and no notification.
 */
package com.sollenia.android.calendar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.WidgetProviderMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest extends TestStatics {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void crashWithoutWidgetsPostsReportNotificationAndPassesCrashOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        // Reads the reporter's private defaultHandler by reflection so it can be put back after
        // the crash.
        Object jvmHandler = TestStatics.get(ErrorReporter.class, ErrorReporter.getInstance(), "defaultHandler");
        // A recording handler in its place lets the test see what is passed on, without the real
        // handler acting on the crash.
        TestStatics.set(ErrorReporter.class, ErrorReporter.getInstance(), "defaultHandler", new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        Exception crash = new IllegalStateException("boom");
        // Calls the default handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The reset after the test gives the JVM back the handler that the reporter replaced: not this one.
        TestStatics.set(ErrorReporter.class, ErrorReporter.getInstance(), "defaultHandler", jvmHandler);

        assertEquals(crash, passedOn.get(0));
        // The report is expected as notification id 0.
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Calendar Widget: " + app.getString(R.string.error_report_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification sends a saved ACTION_SENDTO intent whose text is the report.
        Intent email = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("Build: 1.0 (1) dev") && report.contains("boom") && report.contains("Origin: error (notification)"));
    }

    @Test
    public void errorForUnknownWidgetIdIsShownOnThePlacedWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Widget 7 is bound to the month provider, and the error names id 99, which no widget has.
        widgets.bindAppWidgetId(7, new ComponentName(app, WidgetProviderMonth.class));
        ErrorReporter.getInstance().report(new RuntimeException("x"), 99);

        assertNotNull(widgets.getViewFor(7).findViewById(R.id.sendReportButton));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
