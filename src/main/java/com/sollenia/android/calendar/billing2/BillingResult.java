/*
 * Outcome of a billing call: a response code, where 0 means success, plus a payload that only
 * success sets.
 */
package com.sollenia.android.calendar.billing2;

public class BillingResult<T> {

    private int responseCode;
    private T payload;

    private BillingResult(int responseCode, T payload) {
        this.responseCode = responseCode;
        this.payload = payload;
    }

    public static <T> BillingResult<T> error(int responseCode) {
        return new BillingResult<>(responseCode, null);
    }

    public static <T> BillingResult<T> success(T payload) {
        return new BillingResult<>(0, payload);
    }

    /**
     * Keeps raw service codes above the library's own codes, 17 to 23. For example, a raw 1
     * becomes 513, the value isSpecialError checks.
     */
    static int toResponseCode(int response) {
        //shift error to the second byte
        return response + 512;
    }

    public T getPayload() {
        return payload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isOk() {
        return responseCode == 0;
    }

    public boolean isSpecialError() {
        return responseCode == 513;
    }

    @Override
    public String toString() {
        // Prints the code in hex, so 513 shows as 0x0201.
        return String.format("BillingResult {code=0x%04x, payload=%s}", responseCode, payload);
    }
}
