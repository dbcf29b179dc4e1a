/*
 * Robolectric tests of the licence check that UpdateService runs as a job. Each test sets up an
 * install date, a saved licence, test purchases, a promo file or a key app, and then runs the
 * job's work through LicenceTestSupport.runUpdate. It then reads back the TrialState that the work
 * saved. Within a test, each runUpdate starts from whatever the earlier steps left stored, so
 * later steps build on earlier ones.
 */
package com.sollenia.android.calendar;

import static com.sollenia.android.calendar.license.LicenceTestSupport.DAY;
import static com.sollenia.android.calendar.license.LicenceTestSupport.installedAgo;
import static com.sollenia.android.calendar.license.LicenceTestSupport.runUpdate;
import static com.sollenia.android.calendar.license.LicenceTestSupport.saveLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.widget.WidgetActionReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends TestStatics {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkWithNoKeyAppOrPurchaseSavesTrialAndNotifies() throws Exception {
        // Counts local broadcasts of the key-info action; each runUpdate in this test is expected
        // to raise it by exactly one.
        final AtomicInteger updates = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("UpdateService.ACTION_KEY_INFO_UPDATED"));

        // startUpdate only schedules the work as pending job 1, aimed at UpdateService; the work
        // itself runs below through runUpdate.
        UpdateService.startUpdate(app, 5);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(new ComponentName(app, UpdateService.class), job.getService());

        long before = System.currentTimeMillis();
        // Event 5 goes in as the job's log-event extra and comes back as the event of the single
        // history record checked below.
        TrialState state = runUpdate(app, 5);
        assertEquals(0, state.getLicenseCode());
        assertEquals("trial", state.getStatusName());
        // With no key app, purchase or promo and a fresh install date, the whole seven-day trial
        // is left, and the next check is not due before the trial's end.
        assertEquals(7, state.getDaysLeft());
        assertFalse(state.isLocked());
        assertTrue(state.getNextCheckUntil() >= before + 7 * DAY);
        assertEquals(1, state.getHistory().size());
        assertEquals(5, state.getHistory().get(0).event);
        assertEquals(1, updates.get());
        // The first broadcast sent on the app context is the widget refresh, addressed to
        // WidgetActionReceiver by component.
        Intent widgetUpdate = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(new ComponentName(app, WidgetActionReceiver.class), widgetUpdate.getComponent());
        assertEquals("update", widgetUpdate.getStringExtra("action"));
        assertTrue(widgetUpdate.getBooleanExtra("settingsUpdated", false));

        // Moving the install eight days back passes the seven-day trial, so the same check now
        // saves trial_expired, locks and notifies a second time.
        installedAgo(8 * DAY);
        state = runUpdate(app, 5);
        assertEquals("trial_expired", state.getStatusName());
        assertTrue(state.isLocked());
        assertEquals(2, updates.get());
    }

    @Test
    public void purchaseWithBadSignatureIsRefused() throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.sollenia.android.calendar\",\"productId\":\"premium\","
                + "\"purchaseTime\":1000,\"purchaseToken\":\"token\"}";
        // The in-app purchase carries a signature that the check refuses; the install is moved
        // past the trial so that nothing else unlocks the widget.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.singletonList(new Purchase(json, "AAAA")));
        installedAgo(8 * DAY);

        long before = System.currentTimeMillis();
        TrialState state = runUpdate(app, 5);
        assertEquals(0x2102, state.getLicenseCode());
        assertFalse(state.isLicensed());
        assertTrue(state.isLocked());
        assertEquals("license_error", state.getLicenseStatus());
        // A refused purchase makes the next check due within a day, far sooner than the seven days
        // of a plain trial.
        assertTrue(state.getNextCheckUntil() < before + DAY);
    }

    @Test
    public void promoFileThatDoesNotVerifyUnlocksNothing() throws Exception {
        // A promo code is stored whose contents fail verification; with the trial over, the check
        // must leave code 0 and the widget locked.
        PromoCodeVerifier.storePromoCode(app, Base64.encodeToString(new byte[64], Base64.NO_WRAP));
        installedAgo(8 * DAY);

        TrialState state = runUpdate(app, 6);
        assertFalse(PromoCodeVerifier.isPromoUnlocked(app));
        assertEquals(0, state.getLicenseCode());
        assertTrue(state.isLocked());
    }

    @Test
    public void graceKeepsALicenceThroughFailedChecksButNotThroughANoLicenceAnswer() throws Exception {
        installedAgo(30 * DAY);
        // A subscription for another package with no purchase token: the check expects code
        // 0x2101, which still licenses while grace lasts.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"other.app\",\"productId\":\"premium\",\"purchaseTime\":1}";
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, Collections.singletonList(new Purchase(json, "AAAA")));

        // Code 6 saved with grace ten days ahead; the failing check keeps the widget licensed and
        // unlocked.
        saveLicence(app, 6, System.currentTimeMillis() + 10 * DAY);
        TrialState state = runUpdate(app, 3);
        assertEquals(0x2101, state.getLicenseCode());
        assertTrue(state.isLicensed());
        assertFalse(state.isLocked());

        // Grace that ended a millisecond ago no longer covers the same failing check.
        saveLicence(app, 6, System.currentTimeMillis() - 1);
        assertFalse(runUpdate(app, 3).isLicensed());

        // With no subscriptions at all the answer is "no licence": even a fresh ten-day grace is
        // dropped to 0 and the widget locks.
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, null);
        saveLicence(app, 6, System.currentTimeMillis() + 10 * DAY);
        state = runUpdate(app, 3);
        assertEquals(0, state.getGraceUntil());
        assertTrue(state.isLocked());
    }

    /** Test side only: a key app that answers with error replies (it has no key to sign a licence). */
    public static class KeyAppProvider extends EmptyContentProvider {
        /**
         * Static, because Robolectric creates the provider instance; each test step sets it before
         * runUpdate.
         */
        static String reply;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call gets the same bundle, whatever the method or argument.
            Bundle result = new Bundle();
            result.putString("response", reply);
            return result;
        }
    }

    @Test
    public void keyAppAnswersMapToStatusCodes() throws Exception {
        installedAgo(30 * DAY);
        // A package with the key app's name but no provider: the check reports update_key and
        // stays locked.
        PackageInfo keyApp = new PackageInfo();
        keyApp.packageName = "com.sollenia.android.calendar.key";
        shadowOf(app.getPackageManager()).installPackage(keyApp);
        TrialState state = runUpdate(app, 4);
        assertEquals("update_key", state.getStatusName());
        assertTrue(state.isLocked());

        // Registers KeyAppProvider under the key app's licence authority, so the check's calls now
        // reach it.
        Robolectric.buildContentProvider(KeyAppProvider.class).create("com.sollenia.android.calendar.key.license");
        // An rc of 1 maps to not_licensed, while an rc of 5 maps to the code 0x1105.
        KeyAppProvider.reply = "{\"rc\":1}";
        assertEquals("not_licensed", runUpdate(app, 4).getStatusName());
        KeyAppProvider.reply = "{\"rc\":5}";
        assertEquals(0x1105, runUpdate(app, 4).getLicenseCode());
    }
}
