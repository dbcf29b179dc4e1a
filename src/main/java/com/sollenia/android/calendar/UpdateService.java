/*
 * Background job that works out the app's key status and records it. startUpdate enqueues work,
 * and onHandleWork stamps the start time and calls handleEvent. A promo unlock saves status 5
 * directly. Otherwise the license checker runs blocking; a not-licensed or failed result falls
 * through to updateWithStatus, which asks the purchase verifier. saveStatus derives grace and
 * next-check times, persists them through TrialManager, sends analytics events, and broadcasts a
 * widget refresh and a local key-info update. The three fields are set per job in onHandleWork and
 * handleEvent and are read later by saveStatus.
 */
package com.sollenia.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.core.util.DebugText;

import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.license.LicenseChecker;
import com.sollenia.android.calendar.license.LicenseInfo;
import com.sollenia.android.calendar.license.PurchaseRegistrar;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.billing.BillingRequest;
import com.sollenia.android.calendar.billing.LicenseResponseParser;
import com.sollenia.android.calendar.billing.PurchaseVerifier;
import com.sollenia.android.calendar.widget.WidgetUpdater;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateService extends JobIntentService {

    /**
     * Set in onHandleWork before handleEvent; saveStatus unboxes it, so it must be non-null by
     * then.
     */
    private Long startTimeNanos;
    private int logEvent;
    /**
     * Status name read at the start of handleEvent, compared after saving to detect a change.
     */
    private String lastStatus;

    /**
     * Converts through float ms: 2,500,000 ns becomes 2.5f and rounds to 3.
     */
    private long elapsedMillis(long startTimeNanos) {
        long durationNanos = System.nanoTime() - startTimeNanos;
        return Math.round(durationNanos / 1e6f);
    }

    /**
     * Second opinion from the purchase verifier: if it reports licensed, status 6 is saved with
     * its purchase id. Otherwise initialStatus is kept, except that an initial 0 with a failed
     * verifier becomes markError(code), e.g. code 3 gives 8195.
     */
    private void updateWithStatus(int initialStatus) {
        int currentStatus = initialStatus;

        BillingRequest.Result<LicenseInfo> result = loadKeyBlocking();

        if (result.isSuccess()) {
            LicenseInfo info = result.getPayload();
            if (info.isLicensed) {
                saveStatus(6, info.purchaseId);
                return;
            }
        } else if (currentStatus == 0) {
            currentStatus = markError(result.getCode());
        }

        saveStatus(currentStatus, null);
    }

    /**
     * Registers the purchase with the device id and info and reports the outcome. A null result
     * counts as failure, while both true and false send the sampled "success" event. Only true
     * also sends "New purchase", with elapsedMillis (the time since first verification)
     * categorized by formatDuration.
     */
    private void registerPurchase(String purchaseId, long elapsedMillis) {
        long startTimeNanos = System.nanoTime();

        InstallInfo installInfo = InstallInfo.requireInstance();

        Boolean result = new PurchaseRegistrar("calendar", installInfo.getDeviceId())
                .registerPurchase(purchaseId, installInfo.getDeviceInfo());

        // Measures only the registration call, not the whole job.
        long durationMillis = DebugText.elapsedMillis(System.nanoTime() - startTimeNanos);

        if (result != null) {
            if (result == true) {
                String category = DebugText.formatDuration(elapsedMillis, TimeUnit.DAYS.toMillis(30));

                AnalyticsTracker2.HitBuilder b = AnalyticsTracker2.getInstance()
                        .event("Key", "New purchase", category);
                b.asStatistics();
                b.send();
            }

            AnalyticsTracker2.HitBuilder b = AnalyticsTracker2.getInstance()
                    .eventWithValue("Key", "Register [10%]", "success", durationMillis);
            b.setSampleRate(10.0f);
            b.send();
        } else {
            AnalyticsTracker2.HitBuilder b = AnalyticsTracker2.getInstance()
                    .eventWithValue("Key", "Register [10%]", "failure", durationMillis);
            b.setSampleRate(10.0f);
            b.send();
        }
    }

    /**
     * Status 0 clears grace and rechecks in 7 days; 4, 5 and 6 set a 14-day grace; without a
     * purchase id the recheck is in 7 days. With a purchase id, the first sighting records
     * firstVerified and rechecks in 1 hour, and once an hour has passed the purchase is registered
     * and the recheck is in 7 days. Any other status rechecks in 1 hour.
     */
    private void saveStatus(int newStatus, String purchaseId) {
        TrialManager trialManager = new TrialManager(this);

        TrialState state = trialManager.getState();
        long nowMillis = System.currentTimeMillis();
        state.setStatus(newStatus);

        long nextCheckUntil;

        if (newStatus == 0) {
            state.setGraceUntil(0);
            nextCheckUntil = nowMillis + TimeUnit.DAYS.toMillis(7);
        } else if (newStatus == 4
            || newStatus == 5
            || newStatus == 6) {
            state.setGraceUntil(nowMillis + TimeUnit.DAYS.toMillis(14));

            if (purchaseId == null) {
                nextCheckUntil = nowMillis + TimeUnit.DAYS.toMillis(7);
            } else {
                long firstVerified = state.getFirstVerified();
                // A firstVerified later than now is treated like an unset one and replaced with
                // now.
                if (firstVerified != 0 && firstVerified <= nowMillis) {
                    long elapsedMillis = nowMillis - firstVerified;
                    if (elapsedMillis >= TimeUnit.HOURS.toMillis(1)) {
                        nextCheckUntil = nowMillis + TimeUnit.DAYS.toMillis(7);
                        // firstVerified is not cleared here, so every later save with a purchase
                        // id registers again.
                        registerPurchase(purchaseId, elapsedMillis);
                    } else {
                        // E.g. firstVerified 20 minutes ago gives a next check 40 minutes from
                        // now.
                        nextCheckUntil = firstVerified + TimeUnit.HOURS.toMillis(1);
                    }
                } else {
                    state.setFirstVerified(nowMillis);
                    nextCheckUntil = nowMillis + TimeUnit.HOURS.toMillis(1);
                }
            }
        } else {
            nextCheckUntil = nowMillis + TimeUnit.HOURS.toMillis(1);
        }

        state.setNextCheckUntil(nextCheckUntil);

        // Passes the event code and the job's running time measured from startTimeNanos.
        trialManager.saveState(state, logEvent, elapsedMillis(startTimeNanos));

        new AnalyticsEvents(this).logLicenseStatus(state);

        String changedStatus = state.getStatusName();
        // Fires only when the saved status name differs from the one read before this run.
        if (!changedStatus.equals(lastStatus)) {
            AnalyticsTracker2.HitBuilder b = AnalyticsTracker2.getInstance()
                    .event("Key", "Status changed", String.format("%s -> %s", lastStatus, changedStatus));
            b.asStatistics();
            b.send();
        }

        {
            // Formats the code as four uppercase hex digits, e.g. 8195 becomes "0x2003"; sent at
            // 10% sampling.
            AnalyticsTracker2.HitBuilder b = AnalyticsTracker2.getInstance()
                    .event("Key", "Info updated [10%]", String.format("0x%04X", state.getLicenseCode()));
            b.setSampleRate(10.0f);
            b.asStatistics();
            b.send();
        }

        // Widgets get a broadcast flagged settingsUpdated, and in-process listeners get a separate
        // local broadcast.
        Intent widgetIntent = WidgetUpdater.createIntent(this, "key_service");
        widgetIntent.putExtra("settingsUpdated", true);
        sendBroadcast(widgetIntent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UpdateService.ACTION_KEY_INFO_UPDATED"));
    }

    /**
     * Loads key status and updates widgets.
     */
    public static void startUpdate(Context context, int logEvent) {
        // All work shares job id 1, as JobIntentService requires one id per service class.
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("UpdateService.LOG_EVENT", logEvent);
        JobIntentService.enqueueWork(context, UpdateService.class, 1, intent);
    }

    private int markError(int errorCode) {
        // Offsets verifier error codes, e.g. 5 becomes 8197.
        return errorCode + 8192;
    }

    /**
     * Maps 0→0, 2→1 and 3→2; any other code is offset by 4096, e.g. 1 becomes 4097.
     */
    private int mapStatus(int gpStatus) {
        switch (gpStatus) {
            case 0:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return gpStatus + 4096;
        }
    }

    private void handleEvent(int event) {
        this.logEvent = event;

        // Read before anything is saved, so saveStatus can compare against it.
        lastStatus = TrialManager.getState(this).getStatusName();

        // A promo unlock skips both remote checks.
        if (PromoCodeVerifier.isPromoUnlocked(this)) {
            saveStatus(5, null);
            return;
        }

        checkKeyStatus();
    }

    private void checkKeyStatus() {
        LicenseChecker.LicenseResult result = loadStatusBlocking();

        LicenseInfo status = result.getLicenseInfo();
        // Licensed saves status 4 directly; an explicit not-licensed tries the verifier with
        // status 3; no info at all maps the checker's error code.
        if (status != null) {
            if (status.isLicensed)
                saveStatus(4, status.purchaseId);
            else
                updateWithStatus(3);
        } else {
            updateWithStatus(mapStatus(result.getErrorCode().intValue()));
        }
    }

    /**
     * Turns the callback API into a blocking call by waiting on holder's monitor with no timeout.
     * The loop covers both spurious wakeups and a callback that finished before wait began.
     */
    private BillingRequest.Result<LicenseInfo> loadKeyBlocking() {
        final AtomicReference<BillingRequest.Result<LicenseInfo>> holder = new AtomicReference<>();

        PurchaseVerifier verifier = new PurchaseVerifier(this);
        verifier.checkLicense(new BillingRequest.ResultCallback<LicenseInfo>() {
            @Override
            public void onResult(BillingRequest.Result<LicenseInfo> result) {
                synchronized (holder) {
                    holder.set(result);
                    holder.notify();
                }
            }
        });

        synchronized (holder) {
            while (holder.get() == null) {
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                    // Interruption becomes an unchecked exception, which the Throwable handler in
                    // onHandleWork reports.
                    throw new RuntimeException(e);
                }
            }
        }

        return holder.get();
    }

    /**
     * Same blocking bridge as loadKeyBlocking, for the license checker.
     */
    private LicenseChecker.LicenseResult loadStatusBlocking() {
        final AtomicReference<LicenseChecker.LicenseResult> holder = new AtomicReference<>();

        LicenseChecker checker = new LicenseChecker(this, new LicenseResponseParser(this));
        checker.checkLicense(new LicenseChecker.LicenseCallback() {
            @Override
            public void onResult(LicenseChecker.LicenseResult result) {
                synchronized (holder) {
                    holder.set(result);
                    holder.notify();
                }
            }
        });

        synchronized (holder) {
            while (holder.get() == null) {
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return holder.get();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("UpdateService", "onHandleWork: " + DebugText.intentToString(intent));

        try {
            startTimeNanos = System.nanoTime();
            // A null intent is handled as event 8; an intent without the extra falls back to 0.
            handleEvent((intent != null) ? intent.getIntExtra("UpdateService.LOG_EVENT", 0) : 8);
            App.getApp(this).flushLog();

            Log.d("UpdateService", "onHandleWork: finished");
        } catch (Throwable ex) {
            // Any failure is reported instead of crashing the job, and flushLog is then skipped.
            ErrorReporter.getInstance().report(ex);
        }
    }
}
