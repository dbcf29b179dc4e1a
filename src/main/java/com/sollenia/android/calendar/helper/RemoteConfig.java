/*
 * Wraps Firebase Remote Config behind a one-time start-up step and a latch. init() creates the
 * latch and starts a thread that gets the Firebase instance, opens the latch, logs the current
 * state and starts a fetch. getInstance() and activate() depend on init() having been called
 * first; getInstance() blocks until the latch opens, while activate() returns without doing
 * anything until then. Fetch results are only logged by FetchCallback; fetched values take effect
 * when activate() applies them and records the new configTag as an analytics user property.
 */
package com.sollenia.android.calendar.helper;

import android.content.Context;

import app.log.Log2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import lib.common.core.util.DebugText;

public class RemoteConfig {

    /**
     * Null until init() runs; created and checked under the class lock so that activate and
     * awaitInit see a consistent value.
     */
    private static CountDownLatch initLatch;

    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfig(FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    private static class FetchCallback implements OnCompleteListener<Void> {

        /**
         * Captured right after the fetch is started, so the logged duration covers the fetch until
         * the listener runs.
         */
        private long startTime;

        FetchCallback(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void onComplete(Task<Void> task) {
            long duration = System.currentTimeMillis() - startTime;
            String msg;
            if (task.isSuccessful()) {
                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigInfo info = remoteConfig.getInfo();
                msg = String.format("fetch completed (took %s ms): %s", duration, describe(info));
            } else {
                Exception ex = task.getException();
                msg = "fetch error: " + DebugText.stackTrace(ex);
            }

            Log2.log("remote_config", msg);
        }
    }

    /**
     * Unknown status values become "UNKNOWN_" plus the number, for example "UNKNOWN_7".
     */
    private static String statusName(int status) {
        switch (status) {
            case FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS:
                return "SUCCESS";
            case FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED:
                return "THROTTLED";
            case FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE:
                return "FAILURE";
            case FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET:
                return "NO_FETCH_YET";
        }

        return "UNKNOWN_" + status;
    }

    public static String describe(FirebaseRemoteConfigInfo info) {
        return String.format("lastStatus=%s, lastSuccess=%s", statusName(info.getLastFetchStatus()), DebugText.formatDate(info.getFetchTimeMillis()));
    }

    /**
     * Throws IllegalStateException if init() was never called.
     */
    public static void activate(final Context context) {
        synchronized (RemoteConfig.class) {
            if (initLatch == null) {
                throw new IllegalStateException("init not started");
            }
            // Init is still running; nothing to activate yet.
            if (initLatch.getCount() > 0) {
                return;
            }
        }

        // activateFetched returns true only when fetched values were applied, so configTag is read
        // and reported only after a real change. The getInstance call here does not block because
        // the latch has already opened.
        if (FirebaseRemoteConfig.getInstance().activateFetched()) {
            RemoteConfig config = RemoteConfig.getInstance();
            String configTag = config.getString("configTag", null);

            Log2.log("remote_config", String.format("new config activated (configTag=%s)", configTag));

            new AnalyticsEvents(context).setConfigTag(configTag);
        }
    }

    /**
     * A cache expiration of 0 asks Firebase to fetch now even if cached values are recent, unlike
     * the plain fetch() in init().
     */
    public static Task<Void> fetch() {
        Task<Void> task = FirebaseRemoteConfig.getInstance()
                .fetch(0);
        task.addOnCompleteListener(new FetchCallback(System.currentTimeMillis()));
        return task;
    }

    // Blocks until init() has obtained the Firebase instance.
    public static RemoteConfig getInstance() {
        try {
            awaitInit();
            // Each call creates a new wrapper, but all of them share the single Firebase instance.
            return new RemoteConfig(FirebaseRemoteConfig.getInstance());
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each call replaces the latch and starts a new thread.
     */
    public static void init() {
        synchronized (RemoteConfig.class) {
            initLatch = new CountDownLatch(1);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                // The latch opens as soon as the instance exists, before the fetch starts, so
                // waiters get the values already stored on the device.
                initLatch.countDown();
                Log2.log("remote_config", "initial state: " + describe(remoteConfig.getInfo()));

                Task<Void> task = remoteConfig.fetch();
                task.addOnCompleteListener(new FetchCallback(System.currentTimeMillis()));
            }
        }, "remote_conf_init").start();
    }

    /**
     * Waits while holding the class lock. This is safe because countDown() in the init thread does
     * not take that lock.
     */
    private static void awaitInit() throws InterruptedException {
        // While one caller waits here, calls to activate or init from other threads wait for the
        // same lock until the latch opens.
        synchronized (RemoteConfig.class) {
            if (initLatch == null) {
                throw new IllegalStateException("init not started");
            }
            initLatch.await();
        }
    }

    // Falls back to defaultValue when only the static default is present.
    public String getString(String name, String defaultValue) {
        FirebaseRemoteConfigValue value = remoteConfig.getValue(name);
        return value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? value.asString() : defaultValue;
    }

    /**
     * Returns null when the key has no value or the value is not a valid JSON object; parse errors
     * are printed and not thrown.
     */
    public JSONObject getJson(String name) {
        String value = getString(name, null);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Uses the same source rule as getString, with asBoolean interpreting the stored value.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        FirebaseRemoteConfigValue value = remoteConfig.getValue(name);
        return value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? value.asBoolean() : defaultValue;
    }

}
