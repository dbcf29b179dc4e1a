/*
 * Holds one snapshot of license and trial status, built from a TrialState and then filled in by
 * its creator with product details, a first-load flag, an error code and update-result fields.
 */
package com.sollenia.android.calendar.ui;

import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.billing2.SkuDetails;

class LicenseState {
    boolean isLicensed;
    int trialDaysLeft;
    SkuDetails skuInfo;
    SkuDetails altSkuInfo;

    boolean firstLoad;
    /**
     * Null means no error, and toString() prints a set value as four-digit hex, so 24 prints as
     * 0x0018; keyInfoUpdateResult is printed the same way.
     */
    Integer loadErrorCode;
    boolean notifyRestoredIfLicensed;
    Integer keyInfoUpdateResult;

    LicenseState(TrialState trialState) {
        this(trialState.isLicensed(), trialState.getDaysLeft());
    }

    private LicenseState(boolean isLicensed, int daysLeft) {
        this.isLicensed = isLicensed;
        this.trialDaysLeft = daysLeft;
    }

    public boolean isTrialActive() {
        // Zero or negative days count as no active trial, whatever isLicensed says.
        return trialDaysLeft > 0;
    }

    @Override
    public String toString() {
        return "State{" +
                "isLicensed=" + isLicensed +
                ", trialDaysLeft=" + trialDaysLeft +
                ", skuInfo=" + skuInfo +
                ", loadErrorCode=" + (loadErrorCode == null ? "null" : String.format("0x%04x", loadErrorCode)) +
                ", showKeyInfoUpdateResult=" + (keyInfoUpdateResult == null ? "null" : String.format("0x%04x", keyInfoUpdateResult)) +
                ", firstLoad=" + firstLoad +
                ", notifyRestoredIfLicensed=" + notifyRestoredIfLicensed +
                '}';
    }
}
