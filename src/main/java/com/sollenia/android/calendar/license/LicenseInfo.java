package com.sollenia.android.calendar.license;

/**
 * One licence answer: from the key app (LicenseResponseParser) or from Play purchases
 * (PurchaseVerifier).
 */
public class LicenseInfo {
    public boolean isLicensed;
    public String purchaseId;
    public long validUntil;
    public long notRetryUntil;

    /**
     * The other fields start at null or 0 until whoever builds the answer sets them.
     */
    public LicenseInfo(boolean isLicensed) {
        this.isLicensed = isLicensed;
    }
}
