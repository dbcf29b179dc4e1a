package com.sollenia.android.calendar.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollenia.android.calendar.UpdateService;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.ui.LicenseInfoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads and saves the licence state on the device and starts licence checks. The trial runs for
 * TRIAL_DAYS from the install date.
 */
public class TrialManager {
    /**
     * Package-private because TrialState uses it for the days-left count.
     */
    static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    private static final int TRIAL_DAYS = 7;
    private static final int HISTORY_SIZE = 20;

    private SharedPreferences prefs;

    public TrialManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("trial_state", Context.MODE_PRIVATE);
    }

    public static TrialState getState(Context context) {
        return new TrialManager(context).getState();
    }

    public TrialState getState() {
        // The trial end is recomputed on each read from the install date, never stored; DAY_MILLIS
        // is long, so the product cannot overflow int.
        long trialUntil = InstallInfo.requireInstance().getInstallDate() + TRIAL_DAYS * DAY_MILLIS;
        // Missing keys read as code 0 and times 0: a fresh trial with a check due at once.
        return new TrialState(trialUntil,
                prefs.getInt("licenseCode", 0),
                prefs.getLong("firstVerified", 0),
                prefs.getLong("nextCheckUntil", 0),
                prefs.getLong("graceUntil", 0),
                prefs.getString("history", null));
    }

    /**
     * Saves the state and adds it to the history with the event that caused the update and how
     * long the update took.
     */
    public void saveState(TrialState state, int logEvent, long elapsedMs) {
        // The record keeps trialUntil and validUntil as computed now; outside the history neither
        // is saved.
        TrialState.HistoryRecord record = new TrialState.HistoryRecord();
        record.time = System.currentTimeMillis();
        record.event = logEvent;
        record.licenseCode = state.getLicenseCode();
        record.updateTime = elapsedMs;
        record.trialUntil = state.getTrialUntil();
        record.validUntil = state.getValidUntil();
        record.nextCheckUntil = state.getNextCheckUntil();
        record.graceUntil = state.getGraceUntil();

        List<TrialState.HistoryRecord> history = new ArrayList<>(state.getHistory());
        history.add(record);
        // The oldest records are dropped first, so at most HISTORY_SIZE (20) remain.
        while (history.size() > HISTORY_SIZE) {
            history.remove(0);
        }

        // commit() writes synchronously, so the state is on disk when saveState returns, at the
        // cost of blocking the calling thread.
        prefs.edit()
                .putInt("licenseCode", state.getLicenseCode())
                .putLong("firstVerified", state.getFirstVerified())
                .putLong("nextCheckUntil", state.getNextCheckUntil())
                .putLong("graceUntil", state.getGraceUntil())
                .putString("history", TrialState.historyToJson(history))
                .commit();
    }

    public static void scheduleUpdate(Context context, int source) {
        UpdateService.startUpdate(context, source);
    }

    /**
     * Starts a licence check once the next check is due.
     */
    public static void updateIfPaid(Context context, int source) {
        // A stored nextCheckUntil of 0 makes a check due at once.
        if (System.currentTimeMillis() >= getState(context).getNextCheckUntil()) {
            scheduleUpdate(context, source);
        }
    }

    /**
     * Returns true, and shows the licence screen, when the app is neither licensed nor in its
     * trial: the caller's action is then blocked.
     */
    public static boolean showExpiredIfNeeded(Context context) {
        // The state is read afresh from preferences on every call.
        if (!getState(context).isLocked()) {
            return false;
        }
        LicenseInfoActivity.start(context, "widget");
        return true;
    }
}
