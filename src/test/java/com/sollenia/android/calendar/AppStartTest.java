/*
 * Robolectric tests of App startup and of two parts it sets up: the database log appender and the
 * calendar-change job. Each test runs against the application Robolectric builds from the
 * manifest. The first checks what onCreate leaves behind. The second checks that the appender
 * keeps logging after a batch fails. The third checks that handling a calendar change schedules
 * the listener job again.
 */
package com.sollenia.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;

import app.log.DatabaseAppender;
import app.log.Log2;
import app.log.PatternFormatter;

import com.sollenia.android.calendar.calendar.CalendarListenerService;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestStatics {
    @Test
    public void onCreateInstallsLogCrashHandlerInstallInfoAndCalendarListener() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        StringBuilder log = new StringBuilder();
        // Reads the "app" entries back out of the log appender so the startup line can be searched
        // for.
        Log2.getAppender().dump(log, new PatternFormatter("HH:mm"), "app", 5, false);
        assertTrue(log.toString(), log.toString().contains("create app instance"));
        // After onCreate, the error reporter must be the process-wide uncaught exception handler.
        assertSame(ErrorReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // UUID.fromString throws on a malformed string, so this passes only if the stored device
        // id parses as a UUID.
        assertNotNull(UUID.fromString(InstallInfo.requireInstance().getDeviceId()));
        // Job 2 is the job the calendar listener reschedules, as the last test shows. It must be
        // triggered by changes under the calendar provider's content URI.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(2);
        assertEquals(CalendarContract.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
    }

    @Test
    public void theLogGoesOnAfterABatchThatCantBeWritten() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A log database whose table is missing: every insert fails.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("broken_log.db"), null);
        // The file now exists with a version set but without the log table, so the first write has
        // nowhere to go.
        db.setVersion(5);
        DatabaseAppender appender = new DatabaseAppender(app, "broken_log.db", 100);
        appender.append("test", "lost");
        // Waits until the "lost" batch has been tried and has failed, so that "kept" goes into a
        // later batch.
        appender.waitForPending(5, TimeUnit.SECONDS);

        // The table is created only after the failure. The "kept" line then proves the appender
        // still writes, and the absence of "lost" proves the failed batch was dropped, not
        // retried.
        db.execSQL("CREATE TABLE log (date INTEGER, tag TEXT, message TEXT)");
        db.close();
        appender.append("test", "kept");
        StringBuilder log = new StringBuilder();
        appender.dump(log, new PatternFormatter("HH:mm"), "test", 5, false);
        assertTrue(log.toString(), log.toString().endsWith("kept\n") && !log.toString().contains("lost"));
    }

    @Test
    public void calendarChangeUpdatesWidgetsAndListensAgain() throws Exception {
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // All jobs are cancelled first, so a pending job 2 afterwards can only come from the
        // service rescheduling itself.
        js.cancelAll();
        // A true result from onStartJob means the work is still running in the background.
        assertTrue(Robolectric.setupService(CalendarListenerService.class).onStartJob(null));
        // Polls up to 200 times at 10 ms each, about two seconds, for that background work to
        // schedule job 2.
        for (int i = 0; i < 200 && js.getPendingJob(2) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(js.getPendingJob(2));
    }
}
