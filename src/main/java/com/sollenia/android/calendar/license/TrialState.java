package com.sollenia.android.calendar.license;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored licence state (read and saved through TrialManager). Licence codes are those
 * UpdateService writes: 0 no key and no purchase (trial, then expired), 1 update the app,
 * 2 update the key app, 3 not licensed, 4 key app, 5 promo code, 6 Play purchase, 0x1000+ key
 * check errors, 0x2000+ billing errors. Codes 4, 5 and 6 license the app; any other code keeps it
 * licensed while the grace period set by the last licensed check runs.
 */
public class TrialState {

    /**
     * One saved update: time is when it was saved, from System.currentTimeMillis(); updateTime is
     * how long the update took in ms.
     */
    public static class HistoryRecord {
        public long time;
        public int event;
        public int licenseCode;
        public long updateTime;
        public long trialUntil;
        public long validUntil;
        public long nextCheckUntil;
        public long graceUntil;
    }

    private long trialUntil;
    private int licenseCode;
    private long firstVerified;
    private long nextCheckUntil;
    private long graceUntil;
    private String historyJson;
    /**
     * Parsed from historyJson on the first getHistory() call and then cached.
     */
    private List<HistoryRecord> history;

    TrialState(long trialUntil, int licenseCode, long firstVerified, long nextCheckUntil, long graceUntil, String historyJson) {
        this.trialUntil = trialUntil;
        this.licenseCode = licenseCode;
        this.firstVerified = firstVerified;
        this.nextCheckUntil = nextCheckUntil;
        this.graceUntil = graceUntil;
        this.historyJson = historyJson;
    }

    private static boolean isLicensedCode(int code) {
        return code == 4 || code == 5 || code == 6;
    }

    public boolean isLicensed() {
        // A grace end still in the future licenses the app whatever the code; e.g. code 3 with
        // graceUntil an hour ahead counts as licensed.
        return isLicensedCode(licenseCode) || System.currentTimeMillis() < graceUntil;
    }

    /**
     * Whole days of trial left, a started day counting as one; 0 once the trial has run out.
     */
    public int getDaysLeft() {
        // Read against the current clock on every call, so the result drops as time passes and
        // moves with clock changes.
        long left = trialUntil - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        // Rounds up: 1 ms left gives 1, exactly 7 days gives 7, 7 days plus 1 ms gives 8.
        return (int) ((left + TrialManager.DAY_MILLIS - 1) / TrialManager.DAY_MILLIS);
    }

    public boolean isTrialActive() {
        return getDaysLeft() > 0;
    }

    public boolean hasLicenseError() {
        // Code 0 is the plain trial, not an error; codes 1 to 3 and every code outside the
        // licensed three count as errors.
        return licenseCode != 0 && !isLicensedCode(licenseCode);
    }

    /**
     * Locked: neither licensed nor in the trial.
     */
    public boolean isLocked() {
        // Each part reads the clock on its own, so a call just as a period ends may see either
        // side of it.
        return !isLicensed() && !isTrialActive();
    }

    public int getLicenseCode() {
        return licenseCode;
    }

    public String getStatusName() {
        switch (licenseCode) {
            case 0:
                // Code 0 splits on the trial alone; the grace period is not looked at here.
                return isTrialActive() ? "trial" : "trial_expired";
            case 1:
                return "update_app";
            case 2:
                return "update_key";
            case 3:
                return "not_licensed";
            case 4:
                return "key";
            case 5:
                return "promo";
            case 6:
                return "purchase";
            // Every other code, including the 0x1000+ and 0x2000+ ranges and negatives, reports
            // "error".
            default:
                return "error";
        }
    }

    public String getLicenseStatus() {
        // Order matters: licensed, including grace, wins over an error code, and an error wins
        // over an active trial.
        if (isLicensed()) {
            return "licensed";
        } else if (hasLicenseError()) {
            return "license_error";
        } else if (isTrialActive()) {
            return "trial";
        } else {
            return "trial_expired";
        }
    }

    public long getTrialUntil() {
        return trialUntil;
    }

    public long getFirstVerified() {
        return firstVerified;
    }

    public void setFirstVerified(long firstVerified) {
        this.firstVerified = firstVerified;
    }

    /**
     * The end of what keeps the app unlocked without a new licensed check: the trial or the grace
     * period, whichever ends later.
     */
    public long getValidUntil() {
        // e.g. a trial ending on day 7 and grace ending on day 30 give day 30; with graceUntil 0
        // it is the trial end.
        return Math.max(trialUntil, graceUntil);
    }

    public long getNextCheckUntil() {
        return nextCheckUntil;
    }

    public void setNextCheckUntil(long nextCheckUntil) {
        this.nextCheckUntil = nextCheckUntil;
    }

    public long getGraceUntil() {
        return graceUntil;
    }

    public void setGraceUntil(long graceUntil) {
        this.graceUntil = graceUntil;
    }

    /**
     * Changes only the code; grace and check times are set separately, and nothing is stored until
     * TrialManager.saveState.
     */
    public void setStatus(int licenseCode) {
        this.licenseCode = licenseCode;
    }

    /**
     * The saved updates, oldest first.
     */
    public List<HistoryRecord> getHistory() {
        if (history == null) {
            history = parseHistory(historyJson);
        }
        // A read-only view; saveState copies it before adding a record.
        return Collections.unmodifiableList(history);
    }

    private static List<HistoryRecord> parseHistory(String json) {
        List<HistoryRecord> result = new ArrayList<>();
        // No stored history gives an empty list.
        if (json == null) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                HistoryRecord r = new HistoryRecord();
                r.time = o.getLong("time");
                r.event = o.getInt("event");
                r.licenseCode = o.getInt("licenseCode");
                r.updateTime = o.getLong("updateTime");
                r.trialUntil = o.getLong("trialUntil");
                r.validUntil = o.getLong("validUntil");
                r.nextCheckUntil = o.getLong("nextCheckUntil");
                r.graceUntil = o.getLong("graceUntil");
                result.add(r);
            }
        } catch (JSONException e) {
            // Malformed stored history, or a record missing any field, throws unchecked instead of
            // being skipped.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Writes the same eight fields parseHistory reads; a field added to one must be added to the
     * other.
     */
    static String historyToJson(List<HistoryRecord> history) {
        try {
            JSONArray array = new JSONArray();
            for (HistoryRecord r : history) {
                JSONObject o = new JSONObject();
                o.put("time", r.time);
                o.put("event", r.event);
                o.put("licenseCode", r.licenseCode);
                o.put("updateTime", r.updateTime);
                o.put("trialUntil", r.trialUntil);
                o.put("validUntil", r.validUntil);
                o.put("nextCheckUntil", r.nextCheckUntil);
                o.put("graceUntil", r.graceUntil);
                array.put(o);
            }
            return array.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
