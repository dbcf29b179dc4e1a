package com.sollenia.android.calendar.license;

/**
 * Builds the request sent to the key app and checks its reply.
 */
public interface LicenseProvider {
    /**
     * Receives the text the key app returned under "response".
     */
    LicenseResponse parseResponse(String receivedToken);

    String getDeviceRequestToken();
}
