/*
 * Robolectric tests of TrialManager and TrialState that do not run the job. They cover the
 * seven-day trial counted from the install date, which saved codes license the widget and how
 * grace covers the rest, when updateIfPaid queues check job 1, and the cap on the update history.
 */
package com.sollenia.android.calendar.license;

import static com.sollenia.android.calendar.license.LicenceTestSupport.DAY;
import static com.sollenia.android.calendar.license.LicenceTestSupport.installedAgo;
import static com.sollenia.android.calendar.license.LicenceTestSupport.saveLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;

import com.sollenia.android.calendar.TestStatics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrialStateTest extends TestStatics {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trialRunsSevenDaysFromInstallThenLocks() {
        // A fresh install has the whole trial left.
        TrialState state = TrialManager.getState(app);
        assertEquals(7, state.getDaysLeft());
        assertEquals("trial", state.getLicenseStatus());

        // With one minute of the trial left, one day is still shown, so partial days round up; at
        // exactly seven days the count is 0 and the widget locks.
        installedAgo(7 * DAY - 60000);
        state = TrialManager.getState(app);
        assertEquals(1, state.getDaysLeft());
        assertFalse(state.isLocked());

        installedAgo(7 * DAY);
        state = TrialManager.getState(app);
        assertEquals(0, state.getDaysLeft());
        assertTrue(state.isLocked());
        assertEquals("trial_expired", state.getLicenseStatus());
    }

    @Test
    public void onlyKeyPromoAndPurchaseCodesLicenseAndGraceCoversTheRest() {
        installedAgo(30 * DAY);
        // Codes 4, 5 and 6 license the widget with no grace at all.
        for (int code : new int[] {4, 5, 6}) {
            saveLicence(app, code, 0);
            TrialState state = TrialManager.getState(app);
            assertTrue(state.isLicensed());
            assertFalse(state.hasLicenseError());
            assertFalse(state.isLocked());
        }
        // Any other nonzero code, with no grace, locks the widget with status license_error.
        for (int code : new int[] {1, 2, 3, 0x1001, 0x2203}) {
            saveLicence(app, code, 0);
            TrialState state = TrialManager.getState(app);
            assertTrue(state.isLocked());
            assertEquals("license_error", state.getLicenseStatus());
        }
        // Grace a day ahead turns the same code 3 into "licensed".
        saveLicence(app, 3, System.currentTimeMillis() + DAY);
        assertEquals("licensed", TrialManager.getState(app).getLicenseStatus());
        // Code 0 after the trial reads as an expired trial, not a licence error.
        saveLicence(app, 0, 0);
        assertEquals("trial_expired", TrialManager.getState(app).getLicenseStatus());
    }

    @Test
    public void updateIfPaidStartsACheckOnlyWhenOneIsDue() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Nothing is saved yet, so a check is due and job 1 is queued.
        TrialManager.updateIfPaid(app, 3);
        assertNotNull(scheduler.getPendingJob(1));

        scheduler.cancel(1);
        TrialManager manager = new TrialManager(app);
        TrialState state = manager.getState();
        // A next check a day away means updateIfPaid queues nothing.
        state.setNextCheckUntil(System.currentTimeMillis() + DAY);
        manager.saveState(state, 3, 0);
        TrialManager.updateIfPaid(app, 3);
        assertNull(scheduler.getPendingJob(1));
    }

    @Test
    public void historyKeepsTheLastTwentyUpdates() {
        TrialManager manager = new TrialManager(app);
        // Twenty-one saves, with events 0 to 20.
        for (int event = 0; event <= 20; event++) {
            manager.saveState(manager.getState(), event, 0);
        }
        List<TrialState.HistoryRecord> history = new TrialManager(app).getState().getHistory();
        // The oldest record (event 0) is dropped; the twenty kept run oldest first.
        assertEquals(20, history.size());
        assertEquals(1, history.get(0).event);
        assertEquals(20, history.get(19).event);
    }
}
