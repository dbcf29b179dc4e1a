/*
 * Holds either a LicenseInfo or an error code: each public constructor sets one and leaves the
 * other null, so callers tell them apart by which getter returns null.
 */
package com.sollenia.android.calendar.license;

/**
 * A parsed key-app reply: either a licence answer or an error code.
 */
public class LicenseResponse {
    private LicenseInfo licenseInfo;
    private Integer errorCode;

    public LicenseResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    public LicenseResponse(LicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    /**
     * Copies both fields, letting subclasses wrap an existing reply.
     */
    LicenseResponse(LicenseResponse response) {
        licenseInfo = response.licenseInfo;
        errorCode = response.errorCode;
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
