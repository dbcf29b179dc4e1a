package com.sollenia.android.calendar.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenia.android.calendar.license.SkuPair;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.billing2.BillingResult;
import com.sollenia.android.calendar.billing2.ProductKey;
import com.sollenia.android.calendar.billing2.SkuDetails;
import com.sollenia.android.calendar.billing2.SkuDetailsOperation;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Loader that builds a LicenseState from the trial state and, when not licensed, from a SKU
 * details query run in loadInBackground(). The last delivered state is cached so a restart can
 * redeliver it without reloading.
 */
class LicenseStateLoader extends AsyncTaskLoader<LicenseState> {
    private boolean loaded = false;

    private CountDownLatch updateLatch = null;
    private boolean notifyRestored;
    private LicenseState state;

    private BroadcastReceiver keyInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the receiver instance, not the loader, so it does not exclude requestUpdate or
            // loadInBackground(), which lock the loader.
            synchronized (this) {
                // While an update is pending, the broadcast only releases the latch that
                // loadInBackground() waits on; otherwise it starts a fresh load.
                if (updateLatch != null) {
                    updateLatch.countDown();
                } else if (!isReset()) {
                    forceLoad();
                }
            }
        }
    };

    LicenseStateLoader(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter("UpdateService.ACTION_KEY_INFO_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(keyInfoReceiver, filter);
    }

    /**
     * Only one update runs at a time: calls made while a latch exists are ignored until
     * loadInBackground() clears it.
     */
    void requestUpdate(int intentSource) {
        synchronized (this) {
            if (updateLatch == null) {
                updateLatch = new CountDownLatch(1);
                // Remembered before the update runs, so loadInBackground() can tell a license that
                // was restored by this update from one that was already there.
                notifyRestored = intentSource == 5 && !TrialManager.getState(getContext()).isLicensed();
                TrialManager.scheduleUpdate(getContext().getApplicationContext(), intentSource);
                // Clearing the cached state first means a restart during the update reloads
                // instead of redelivering stale data.
                deliverResult(null);
                forceLoad();
            }
        }
    }

    @Override
    public void deliverResult(LicenseState state) {
        this.state = state;
        super.deliverResult(state);
    }

    @Override
    protected void onReset() {
        super.onReset();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(keyInfoReceiver);
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached state on start and loads only when nothing is cached.
        deliverResult(state);
        if (state == null) {
            forceLoad();
        }
    }

    @Override
    public LicenseState loadInBackground() {
        boolean updated = false;
        synchronized (this) {
            if (updateLatch != null) {
                try {
                    long when = System.currentTimeMillis();
                    // Blocks the loading thread until the key-info broadcast arrives, with no
                    // timeout.
                    updateLatch.await();
                    updateLatch = null;
                    // Keeps the wait at least one second overall; for example, a broadcast after
                    // 300 ms adds a 700 ms sleep.
                    long delayBy = 1000 - (System.currentTimeMillis() - when);
                    if (delayBy > 0) {
                        Thread.sleep(delayBy);
                    }
                } catch (InterruptedException e) {
                    //nop
                }
                // Set even after an interrupt, so the result is still marked as an update.
                updated = true;
            }
        }


        TrialState trialState = TrialManager.getState(getContext());
        LicenseState result = new LicenseState(trialState);

        if (updated) {
            result.keyInfoUpdateResult = trialState.getLicenseCode();
            result.notifyRestoredIfLicensed = notifyRestored;
        }

        result.firstLoad = !loaded;
        loaded = true;

        if (!trialState.isLicensed()) {

            SkuPair skuPair = SkuPair.load();
            result.skuInfo = skuPair.getActiveSku();
            result.altSkuInfo = skuPair.getDefaultSku();

            // delivers the state with an error code if the SKU query takes too long
            final Runnable cancelTask = new Runnable() {
                @Override
                public void run() {
                    cancelLoad();
                    if (!isReset()) {
                        result.loadErrorCode = 24;
                        deliverResult(result);
                    }
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(cancelTask, 3000L);

            ArrayList<ProductKey> productKeys = new ArrayList<>();

            productKeys.add(result.skuInfo.getSku());
            if (result.altSkuInfo != null) {
                productKeys.add(result.altSkuInfo.getSku());
            }

            BillingResult<Map<ProductKey, SkuDetails>> resultPayload = SkuDetailsOperation.querySkuDetails(getContext(), productKeys);
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }

            // Runs only when the query returns before the 3000 ms timeout has fired.
            handler.removeCallbacks(cancelTask);

            int loadErrorCode;
            if (resultPayload.isOk()) {
                Map<ProductKey, SkuDetails> skuDetailsMap = resultPayload.getPayload();

                SkuDetails activeSku = skuDetailsMap.get(result.skuInfo.getSku());
                if (activeSku != null) {
                    result.skuInfo = activeSku;

                    if (result.altSkuInfo != null) {
                        activeSku = skuDetailsMap.get(result.altSkuInfo.getSku());
                        if (activeSku != null) {
                            result.altSkuInfo = activeSku;
                        }
                    }
                    return result;
                } else {
                    // The query succeeded but returned nothing for the active SKU, so the load is
                    // reported as failed with its own code.
                    loadErrorCode = 516;
                }
            } else {
                loadErrorCode = resultPayload.getResponseCode();
            }

            // Reached on any failure; skuInfo and altSkuInfo keep the values from SkuPair.
            result.loadErrorCode = loadErrorCode;
        }

        return result;
    }
}
