/*
 * Checks which package broadcasts make PackageAddedReceiver schedule a job for UpdateService. Each
 * probe in pendingUpdates cancels all jobs, finds the receiver through the manifest filter and
 * sends the broadcast explicitly to it. It then drains the main looper and counts pending jobs, so
 * each count covers that one broadcast alone. Only the key package's added, changed and removed
 * broadcasts schedule a job, and a removal that is part of a replace does not.
 */
package com.sollenia.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageAddedReceiverTest extends OldHandlersTestBase {

    private int pendingUpdates(String action, String pkg, boolean replacing) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first means the returned count belongs to this broadcast alone, since the
        // tests probe several times in a row.
        scheduler.cancelAll();
        // EXTRA_REPLACING marks both the removal and the addition that make up a package replace.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
        // The manifest's filter picks the receiver (Robolectric registers manifest receivers by action
        // only, so the package: data would not match there); the broadcast then goes to that component.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, and it must be PackageAddedReceiver.
        assertEquals(1, receivers.size());
        assertEquals(PackageAddedReceiver.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(intent.setClassName(app, receivers.get(0).activityInfo.name));
        // Delivery and the receiver run on the main looper, so it must be idle before the jobs are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return scheduler.getAllPendingJobs().size();
    }

    @Test
    public void keyAppAddedStartsLicenceUpdate() {
        assertEquals(1, pendingUpdates(Intent.ACTION_PACKAGE_ADDED, "com.sollenia.android.calendar.key", false));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The scheduled job's service is UpdateService.
        assertEquals(UpdateService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void onlyKeyAppChangesOutsideReplaceRemovalStartUpdate() {
        assertEquals(1, pendingUpdates(Intent.ACTION_PACKAGE_CHANGED, "com.sollenia.android.calendar.key", false));
        assertEquals(1, pendingUpdates(Intent.ACTION_PACKAGE_REMOVED, "com.sollenia.android.calendar.key", false));
        // The removal half of a replace is skipped: the ADDED half that follows starts the update.
        assertEquals(0, pendingUpdates(Intent.ACTION_PACKAGE_REMOVED, "com.sollenia.android.calendar.key", true));
        assertEquals(1, pendingUpdates(Intent.ACTION_PACKAGE_ADDED, "com.sollenia.android.calendar.key", true));
        // Another package's added broadcast schedules nothing.
        assertEquals(0, pendingUpdates(Intent.ACTION_PACKAGE_ADDED, "com.example.other", false));
    }
}
