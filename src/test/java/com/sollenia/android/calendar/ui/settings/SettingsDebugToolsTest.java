/*
 * Checks the hidden debug tools in the widget's settings screen through Robolectric. A series of
 * taps on the build-info row adds one row to the "other" category. Clicking that row opens
 * DebugToolsFragment, and each item there is clicked and judged by what it leaves behind: an
 * intent, a stored option, a pending job, an exception, a toast or a dialog. SettingsTestBase
 * supplies opening the screen, finding rows and running the main looper. The purchase used by the
 * consume item comes from BillingClient's test list, which is cleared in a finally block so later
 * tests start with none.
 */
package com.sollenia.android.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.ui.dialogs.FeedbackDialogTest;
import com.sollenia.android.calendar.widgetsettings.WidgetOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The helper package is instrumented by Robolectric, and FeedbackDialogTest.HostLogcat is applied
 * as a shadow for every test in this class.
 */
@Config(instrumentedPackages = "com.sollenia.android.calendar.helper", shadows = FeedbackDialogTest.HostLogcat.class)
public class SettingsDebugToolsTest extends SettingsTestBase {

    /** Taps the build-info row as a user does, then waits out the 2 s pause. */
    private void tapBuildInfo(int taps) {
        RecyclerView list = screen().getListView();
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        // The row is located by its key in the adapter of the list the user sees, not by
        // Preference lookup, so the clicks go through the bound view.
        int position = adapter.getPreferenceAdapterPosition(key(R.string.PREF_BUILD_INFO));
        // Creating and binding a holder of the row's own view type puts the preference's click
        // handling on itemView, so performClick follows the same path as a real tap.
        PreferenceViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        for (int i = 0; i < taps; i++) {
            row.itemView.performClick();
        }
        // Runs everything the clicks posted with a delay of up to two seconds. The test below
        // relies on the count restarting after this: 22 taps followed by 21 taps unlock only on
        // the second series.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Searches only the direct children of the current screen and returns the first whose title
     * text matches, or null. A null title compares as "null", so it never matches a real title.
     */
    private Preference item(String title) {
        PreferenceGroup group = screen().getPreferenceScreen();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(group.getPreference(i).getTitle()))) return group.getPreference(i);
        }
        return null;
    }

    @Test
    public void debugToolsAppearAfterExactly21BuildInfoTapsAndEachItemDoesItsJob() throws Exception {
        open(ID);
        // The build-info summary begins with the version name and version code of the test build.
        assertTrue(pref(R.string.PREF_BUILD_INFO).getSummary().toString().startsWith("1.0 (1) "));
        // One tap more than needed must not unlock, so the unlock fires on exactly 21 taps and not
        // on 21 or more.
        tapBuildInfo(22);
        assertNull(item("Debug tools"));
        PreferenceGroup other = pref(R.string.PREF_CAT_OTHER);
        // The count before unlocking gives the index of the appended row: with rows = n, the new
        // row sits at position n.
        int rows = other.getPreferenceCount();
        tapBuildInfo(21);
        assertEquals("Debug tools unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(rows + 1, other.getPreferenceCount());

        other.getPreference(rows).performClick();
        assertTrue(screen() instanceof DebugToolsFragment);

        item("Send debug info").performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(app.getString(R.string.config_support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail carries exactly two attachments in EXTRA_STREAM, and its body ends with the
        // prompt to the user.
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Add your message here"));

        // The check box is the widget's own test-events option.
        item("Show test events").performClick();
        // Reading through WidgetOptions over the same preferences proves that the click wrote the
        // key the widget itself reads.
        assertTrue(new WidgetOptions(app, prefs()).isShowTestEvents());

        item("Update license info").performClick();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The click must leave a job with id 1 pending in the JobScheduler.
        assertNotNull(jobs.getPendingJob(1));

        // The exception escapes performClick on the calling thread. fail() is reached only if
        // nothing is thrown.
        try {
            item("Throw exception").performClick();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("TEST EXCEPTION", expected.getMessage());
        }

        Preference remoteConfig = item("Remote config");
        // Before the fetch, the summary shows the last status.
        assertTrue(remoteConfig.getSummary().toString().startsWith("lastStatus="));
        remoteConfig.performClick();
        idle();
        // The fetch has no server to reach here, so after idling the toast reports an error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        Purchase bought = new Purchase("{\"productId\":\"full_version\",\"purchaseToken\":\"t1\"}", "sig");
        // A mutable list is passed because consuming changes what the next query finds: the second
        // consume finds no purchase and reports "null".
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, new ArrayList<>(Collections.singletonList(bought)));
        try {
            consume();
            assertEquals("Consumed: full_version", ShadowToast.getTextOfLatestToast());
            consume();
            assertEquals("Consumed: null", ShadowToast.getTextOfLatestToast());
        } finally {
            // Clearing the test list keeps the purchase from leaking into other tests in the same
            // JVM.
            BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, null);
        }
    }

    @Test
    public void firebaseTokenItemAsksFirebaseAndFailsWithoutPlayServices() throws Exception {
        // Android creates the manifest's providers at process start, Robolectric doesn't: FirebaseInitProvider
        // starts FirebaseApp here (the static default app of an earlier test is dropped first).
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        open(ID);
        tapBuildInfo(21);
        PreferenceGroup other = pref(R.string.PREF_CAT_OTHER);
        // After 21 taps, the appended debug-tools row is the last one in the category.
        other.getPreference(other.getPreferenceCount() - 1).performClick();

        // No Play services (and no Google servers) here: the token task fails, onComplete's getResult() throws.
        item("Firebase instance ID token").performClick();
        try {
            // Polls for up to 600 × 50 ms = 30 s of wall time. Each idle() runs the task's
            // completion callback on the main looper once the background work ends, and the
            // exception thrown there escapes idle().
            for (int i = 0; i < 600; i++) {
                idle();
                Thread.sleep(50);
            }
            // Reached only if the task never completed within the 30 seconds.
            fail();
        } catch (RuntimeExecutionException expected) {
            assertEquals("MISSING_INSTANCEID_SERVICE", expected.getCause().getMessage());
        }
        // A failed token request must not go on to start any activity, for example a share of the
        // token.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Clicks the consume item, confirms the dialog that opens with its positive button, and idles
     * after each step so the toast is already shown when the caller reads it.
     */
    private void consume() {
        item("Consume purchase").performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
