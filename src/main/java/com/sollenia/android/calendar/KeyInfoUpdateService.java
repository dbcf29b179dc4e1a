/*
 * Refreshes the stored license state once per start. onStartCommand records a start time and calls
 * handleEvent. For a promo unlock, handleEvent goes straight to updateKeyInfo; otherwise it asks
 * LicenseChecker on a worker thread and, without a licensed answer there, asks PurchaseVerifier.
 * updateKeyInfo turns the chosen status code into grace and next-check times, saves them through
 * TrialManager, logs analytics, asks WidgetService to redraw and sends ACTION_KEY_INFO_UPDATED
 * locally. startNanos doubles as the busy flag: it is non-null from start until finishService
 * clears it, so start commands arriving in between are ignored.
 */
package com.sollenia.android.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.core.util.DebugText;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.license.LicenseChecker;
import com.sollenia.android.calendar.license.LicenseInfo;
import com.sollenia.android.calendar.license.PurchaseRegistrar;
import com.sollenia.android.calendar.billing.BillingRequest;
import com.sollenia.android.calendar.billing.LicenseResponseParser;
import com.sollenia.android.calendar.billing.PurchaseVerifier;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.widget.WidgetService;

public class KeyInfoUpdateService extends Service
{
    /**
     * Start of the current run in System.nanoTime units, or null when idle; updateKeyInfo reads it
     * for the saved duration, so it must be set before handleEvent runs.
     */
    private Long startNanos;
    /**
     * Event code taken from the starting intent and passed through to TrialManager.saveState.
     */
    private int logEvent;
    /**
     * Status name from before this run; updateKeyInfo compares against it to report a status
     * change.
     */
    private String previousStatus;
    /**
     * Created on first use and kept for later runs in the same service instance, as is
     * serverLoader.
     */
    private LicenseChecker licenseChecker;
    private PurchaseVerifier serverLoader;

    private long elapsedMillis(long fromNanos)
    {
        // Converts a nanoTime difference to whole milliseconds, rounding half up: 1,500,000 ns
        // gives 1.5, which rounds to 2.
        return Math.round((System.nanoTime() - fromNanos) / 1000000f);
    }

    private void handleEvent(int logEvent)
    {
        this.logEvent = logEvent;
        // Captured before any check runs, so updateKeyInfo can tell whether the status moved.
        previousStatus = TrialManager.getState(this).getStatusName();
        // A promo unlock skips both license checks and records status 5 with no purchase token.
        if (PromoCodeVerifier.isPromoUnlocked(this)) {
            updateKeyInfo(5, null);
        } else {
            checkLicense();
        }
    }

    /**
     * Applies a status code to the stored state. Codes 0, 4, 5 and 6 have their own branches;
     * every other code, including the mapped error ranges, takes the default branch and is checked
     * again in one hour. finish is false only when a purchase registration was started, because
     * that path ends the service itself.
     */
    private void updateKeyInfo(int status, String purchaseToken)
    {
        boolean finish;
        TrialManager keyDataManager = new TrialManager(this);
        TrialState info = keyDataManager.getState();
        long now = System.currentTimeMillis();
        info.setStatus(status);
        long nextCheckTime;
        switch (status) {
            case 0:
                // Status 0 clears the grace time.
                info.setGraceUntil(0);
                nextCheckTime = now + 604800000L; // 7 days
                finish = true;
                break;
            case 4:
            case 5:
            case 6:
                {
                    // Each of 4, 5 and 6 extends grace to 14 days from now, whether or not a token
                    // is present.
                    info.setGraceUntil(now + 1209600000L); // 14 days
                    // Only a result with a token goes through the first-verified timer; status 5
                    // always arrives with a null token, so it always takes the seven-day branch.
                    if (purchaseToken != null) {
                        // Zero means not yet recorded. A stored time later than now also falls to
                        // the else branch, which restarts the timer at now.
                        long lastFailedCheckTime = info.getFirstVerified();
                        if (lastFailedCheckTime != 0 && lastFailedCheckTime <= now) {
                            long failDuration = now - lastFailedCheckTime;
                            // After an hour in this state the purchase is registered. Example:
                            // first recorded at 10:00; a run at 10:20 schedules the next check for
                            // 11:00, and a run at 11:05 sees 65 minutes and registers.
                            if (failDuration >= 3600000L) {
                                nextCheckTime = now + 604800000L;
                                // The service stays running until registerPurchase's posted
                                // callback calls finishService.
                                finish = false;
                                registerPurchase(purchaseToken, failDuration);
                            } else {
                                nextCheckTime = lastFailedCheckTime + 3600000L;
                                finish = true;
                            }
                        } else {
                            // Starts the one-hour timer on the first run that has a token.
                            info.setFirstVerified(now);
                            nextCheckTime = now + 3600000L; // 1 hour
                            finish = true;
                        }
                    } else {
                        nextCheckTime = now + 604800000L;
                        finish = true;
                    }
                }
                break;
            default:
                nextCheckTime = now + 3600000L;
                finish = true;
                break;
        }
        info.setNextCheckUntil(nextCheckTime);
        // startNanos must still be non-null here, because it is unboxed to compute the elapsed
        // time.
        keyDataManager.saveState(info, logEvent, elapsedMillis(startNanos));
        new AnalyticsEvents(this).logLicenseStatus(info);
        String nextStatus = info.getStatusName();
        if (!nextStatus.equals(previousStatus)) {
            String message = String.format("%s -> %s", previousStatus, nextStatus);
            AnalyticsTracker2.getInstance().event("Key", "Status changed", message).asStatistics().send();
        }

        // The license code is printed as four hex digits, so 4103 becomes 0x1007.
        String resultStatus = String.format("0x%04X", info.getLicenseCode());
        AnalyticsTracker2.getInstance().event("Key", "Info updated [10%]", resultStatus).setSampleRate(10f).asStatistics().send();

        Intent intent = WidgetService.buildIntent(this, WidgetService.ACTION_UPDATE, "key_service");
        // This extra makes WidgetService reload each widget's options and extend its interaction
        // timeout before it redraws.
        intent.putExtra(WidgetService.EXTRA_SETTINGS_UPDATED, true);
        startService(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_KEY_INFO_UPDATED));
        // Runs last, so the widget request and the broadcast are sent before stopSelf.
        if (finish) {
            finishService();
        }
    }

    /**
     * Reports the purchase token off the main thread; the outcome comes back on the main thread,
     * after updateKeyInfo has returned, and both outcomes end the service.
     */
    private void registerPurchase(final String purchaseToken, final long failDuration)
    {
        final InstallInfo prefs = InstallInfo.requireInstance();
        final long startNanos = System.nanoTime();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final Boolean newPurchase = new PurchaseRegistrar("calendar", prefs.getDeviceId()).registerPurchase(purchaseToken, prefs.getDeviceInfo());
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        long duration = DebugText.elapsedMillis(System.nanoTime() - startNanos);
                        // A null answer is a failed registration.
                        if (newPurchase == null) {
                            AnalyticsTracker2.getInstance().eventWithValue("Key", "Register [10%]", "failure", duration).setSampleRate(10f).send();
                        } else {
                            if (newPurchase) {
                                // The time since the token was first recorded goes out with the
                                // new-purchase event, formatted by DebugText with 2,592,000,000 ms
                                // (30 days) as the second argument.
                                String durationResult = DebugText.formatDuration(failDuration, 2592000000L);
                                AnalyticsTracker2.getInstance().event("Key", "New purchase", durationResult).asStatistics().send();
                            }
                            AnalyticsTracker2.getInstance().eventWithValue("Key", "Register [10%]", "success", duration).setSampleRate(10f).send();
                        }
                        finishService();
                    }
                });
            }
        }, "key_register").start();
    }

    private void checkLicense()
    {
        if (licenseChecker == null) {
            LicenseResponseParser licenseApi = new LicenseResponseParser(this);
            licenseChecker = new LicenseChecker(this, licenseApi);
        }
        // This runs on the key_check thread. A licensed answer becomes status 4 with its purchase
        // id. An unlicensed answer falls back to the server check with code 3. When there is no
        // license info, the checker's error code is mapped and the server check runs with that
        // code.
        final LicenseChecker.LicenseCallback callback = new LicenseChecker.LicenseCallback() {
            @Override
            public void onResult(LicenseChecker.LicenseResult result)
            {
                LicenseInfo licenseResult = result.getLicenseInfo();
                Integer error = result.getErrorCode();
                int status = 0;
                String purchaseToken = null;
                if (licenseResult != null) {
                    if (licenseResult.isLicensed) {
                        status = 4;
                        purchaseToken = licenseResult.purchaseId;
                        updateKeyInfo(status, purchaseToken);
                    } else {
                        loadServerInfo(3);
                    }
                } else {
                    status = mapLicenseError(error);
                    loadServerInfo(status);
                }
            }
        };
        // LicenseChecker answers on the calling thread after a blocking call to the key app, so it
        // runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                licenseChecker.checkLicense(callback);
            }
        }, "key_check").start();
    }

    /**
     * Asks the purchase server. A licensed payload is recorded as status 6. Otherwise the fallback
     * code stands, with one exception: when the license check gave 0 and the server call failed,
     * the server's own code is recorded instead.
     */
    private void loadServerInfo(final int errorCode)
    {
        if (serverLoader == null) {
            serverLoader = new PurchaseVerifier(this);
        }
        serverLoader.checkLicense(new BillingRequest.ResultCallback<LicenseInfo>() {
            @Override
            public void onResult(BillingRequest.Result<LicenseInfo> result)
            {
                if (result.isSuccess()) {
                    LicenseInfo licenseResult = result.getPayload();
                    if (licenseResult.isLicensed) {
                        updateKeyInfo(6, licenseResult.purchaseId);
                        return;
                    }
                } else {
                    if (errorCode == 0) {
                        updateKeyInfo(mapServerError(result.getCode()), null);
                        return;
                    }
                }

                updateKeyInfo(errorCode, null);
            }
        });
    }

    private int mapLicenseError(int error)
    {
        // Codes 0, 2 and 3 become 0, 1 and 2; any other code moves into the 4096 range, so 7
        // becomes 4103.
        switch (error) {
            case 0:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 4096 + error;
        }
    }

    private int mapServerError(int error)
    {
        // Server failures land in the 8192 range, so code 3 becomes 8195.
        return 8192 + error;
    }

    public void finishService()
    {
        // Clearing startNanos lets the next onStartCommand begin a new run.
        startNanos = null;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startNanos = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // LicenseChecker and PurchaseVerifier have no release(): the checker holds nothing after
        // its answer, and each billing request tears down its client once it has delivered.

        App.getApp(this).flushLog();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Synchronized on the service so that the idle check and the setting of startNanos happen
        // as one step.
        synchronized (KeyInfoUpdateService.this) {
            if (startNanos == null) {
                startNanos = System.nanoTime();
                // A sticky restart delivers a null intent, and that run is logged with event 8; an
                // intent without the extra uses 0.
                int logEvent = intent != null ? intent.getIntExtra(KeyInfoUpdateService.LOG_EVENT, 0) : 8;
                handleEvent(logEvent);
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed, which is how the
        // null-intent case above arises.
        return START_STICKY;
    }

    public static final String LOG_EVENT = "KeyInfoUpdateService.LOG_EVENT";
    public static final String ACTION_KEY_INFO_UPDATED = "KeyInfoUpdateService.ACTION_KEY_INFO_UPDATED";
}
