/*
 * Refreshes widgets whenever calendar provider content changes, using a JobScheduler
 * content-trigger job with id 2. schedule registers the job on CalendarContract.CONTENT_URI and
 * its descendants. When the job fires, onStartJob queues a widget update; once that update reports
 * done, the job is marked finished and scheduled again, because a content-trigger job fires once
 * per scheduling.
 */
package com.sollenia.android.calendar.calendar;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract;

import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widget.WidgetUpdater;

@TargetApi(Build.VERSION_CODES.N)
public class CalendarListenerService extends JobService {
    public static void schedule(Context context) {
        ComponentName component = new ComponentName(context, CalendarListenerService.class);
        // The same id 2 is checked in scheduleIfNotPending, and scheduling with an existing id
        // replaces the pending job. The job runs after 1 s without further changes, and at most 5
        // s after the first change.
        JobInfo job = new JobInfo.Builder(2, component)
                .addTriggerContentUri(
                        new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .setTriggerContentUpdateDelay(1000L)
                .setTriggerContentMaxDelay(5000L)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    public static void scheduleIfNotPending(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        // Skips scheduling when a job is already pending, so its collected triggers are not
        // replaced.
        if (js.getPendingJob(2) == null) {
            schedule(context);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        App.getApp(getApplicationContext()).getWidgetManager().enqueueUpdate(
                WidgetUpdater.createIntent(getApplicationContext(), "cal_update"),
                new AsyncWidgetUpdater.UpdateCallback() {
                    @Override
                    public void onDone() {
                        jobFinished(params, false);
                        schedule(getApplicationContext());
                    }
                });
        // Returning true keeps the job running until jobFinished is called from the update
        // callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks for no retry, so after a stop the trigger returns only when
        // schedule or scheduleIfNotPending runs again.
        return false;
    }
}
