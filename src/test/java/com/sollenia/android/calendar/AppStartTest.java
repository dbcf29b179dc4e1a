package com.sollenia.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.provider.CalendarContract;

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

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestStatics {
    @Test
    public void onCreateInstallsLogCrashHandlerInstallInfoAndCalendarListener() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        StringBuilder log = new StringBuilder();
        Log2.getAppender().dump(log, new PatternFormatter("HH:mm"), "app", 5, false);
        assertTrue(log.toString(), log.toString().contains("create app instance"));
        assertSame(ErrorReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(UUID.fromString(InstallInfo.requireInstance().getDeviceId()));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(2);
        assertEquals(CalendarContract.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
    }

    @Test
    public void calendarChangeUpdatesWidgetsAndListensAgain() throws Exception {
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        js.cancelAll();
        assertTrue(Robolectric.setupService(CalendarListenerService.class).onStartJob(null));
        for (int i = 0; i < 200 && js.getPendingJob(2) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(js.getPendingJob(2));
    }
}
