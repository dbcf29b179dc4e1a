/*
 * Checks, requests and reports the READ_CALENDAR permission for one activity, tagging each request
 * with a request code and a label. request asks the system and records in InstallInfo that a
 * request has happened. The activity must forward results to onRequestPermissionsResult, which
 * logs the outcome to analytics and returns whether the result belonged to this helper.
 */
package com.sollenia.android.calendar.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.log.Log2;

public class PermissionHelper {

    private Activity activity;
    private int requestCode;
    private String requestLabel;

    public PermissionHelper(Activity activity, int requestCode, String requestLabel) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.requestLabel = requestLabel;
    }

    public static boolean hasCalendarPermission(Context c) {
        return isPermissionGranted(c, Manifest.permission.READ_CALENDAR);
    }

    /**
     * On KitKat or older, a runtime failure during the check is logged and treated as granted; on
     * newer versions it is rethrown.
     */
    public static boolean isPermissionGranted(Context c, String permission) {
        try {
            return androidx.core.content.ContextCompat.checkSelfPermission(c, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException re) {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Log.e("PermissionHelper", "Failure check permission: " + permission, re);
                return true;
            }
            throw re;
        }
    }

    public static boolean wasPermissionRequested() {
        return InstallInfo.requireInstance().hasRequestedPermission();
    }

    /**
     * The rationale flag is false both before any request and after a permanent refusal, so the
     * stored request flag tells those two cases apart.
     */
    public boolean isDeniedForGood() {
        return wasPermissionRequested() &&
                !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR);
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(this.requestCode == requestCode) {
            // Only the first entry is checked, and an empty result counts as denied.
            boolean granted = permissions.length > 0 &&
                    Manifest.permission.READ_CALENDAR.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;

            String extras = null;
            if(granted) {
                new AnalyticsEvents(activity).logPermGranted(requestLabel);
            } else {
                // After a denial, no rationale means the user chose not to be asked again.
                boolean deniedForGood =
                        !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR);
                new AnalyticsEvents(activity).logPermDenied(deniedForGood, requestLabel);
                extras = "showRationale: " + !deniedForGood;
            }

            String result = granted ? "granted" : "denied";

            AnalyticsTracker2.HitBuilder ga = AnalyticsTracker2.getInstance().event("Permission request", requestLabel, result);
            // extras is null when the permission is granted, and sendHit then replaces it with
            // "(none)".
            ga.setLabel(extras);
            ga.send();

            Log2.log("permission", String.format("%s%s (%s)", result, extras != null ? ", " + extras : "", requestLabel));

            return true;
        }
        return false;
    }

    /**
     * Throws if the permission is already granted. The request is marked only after logging, so
     * wasRequested reflects the state before this call.
     */
    public void request() {
        if(hasCalendarPermission(activity)) {
            throw new IllegalStateException("already granted");
        }
        androidx.core.app.ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CALENDAR}, requestCode);
        boolean wasRequested = wasPermissionRequested();
        boolean showRationale =
                androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR);

        Log2.log("permission",
                String.format("request: wasRequested=%s, showRationale=%s (%s)",
                        wasRequested, showRationale, requestLabel));

        InstallInfo.requireInstance().markPermissionRequested();
    }
}
