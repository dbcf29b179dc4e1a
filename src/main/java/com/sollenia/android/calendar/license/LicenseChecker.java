package com.sollenia.android.calendar.license;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the separate key app for a signed licence answer. The request token comes from the
 * provider, and the reply goes back to it for checking. The answer is delivered on the calling
 * thread before checkLicense returns; the key app is asked through its content provider, a
 * blocking call, so this must not run on the main thread.
 * Error codes: 0 = the key app is not installed, 3 = it is installed but cannot answer (too old);
 * other codes come from the provider.
 */
public class LicenseChecker {
    private static final String KEY_PACKAGE = "com.sollenia.android.calendar.key";
    private static final Uri KEY_LICENSE_URI = Uri.parse("content://" + KEY_PACKAGE + ".license");

    private Context context;
    private LicenseProvider provider;

    public LicenseChecker(Context context, LicenseProvider provider) {
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    public void checkLicense(LicenseCallback callback) {
        // An exception from the provider propagates to the caller, and the callback is then not
        // called.
        callback.onResult(check());
    }

    private LicenseResult check() {
        try {
            // Checked first, so a missing key app gives code 0 rather than the 3 a failed call
            // would give.
            context.getPackageManager().getPackageInfo(KEY_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new LicenseResult(0);
        }

        Bundle reply;
        try {
            // The request token travels as the call's arg string; no extras are sent.
            reply = context.getContentResolver().call(KEY_LICENSE_URI, "checkLicense", provider.getDeviceRequestToken(), null);
        } catch (IllegalArgumentException | SecurityException e) {
            reply = null;
        }
        // A reply without text under "response" is code 3 as well.
        if (reply == null || reply.getString("response") == null) {
            return new LicenseResult(3);
        }

        return new LicenseResult(provider.parseResponse(reply.getString("response")));
    }

    public interface LicenseCallback {
        void onResult(LicenseResult result);
    }

    /**
     * The provider's parsed reply, or the checker's own error code.
     */
    public static class LicenseResult extends LicenseResponse {
        /**
         * Package-private, so only code in this package builds results.
         */
        LicenseResult(int errorCode) {
            super(errorCode);
        }

        LicenseResult(LicenseResponse response) {
            super(response);
        }
    }
}
