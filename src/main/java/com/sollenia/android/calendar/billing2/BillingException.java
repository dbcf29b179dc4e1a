/*
 * Checked exception carrying an integer response code that BillingOperation turns into an error
 * BillingResult.
 */
package com.sollenia.android.calendar.billing2;

class BillingException extends Exception {
    private int responseCode;

    BillingException(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
