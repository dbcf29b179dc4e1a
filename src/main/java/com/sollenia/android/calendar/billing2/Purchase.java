/*
 * Holds one purchase as its raw JSON text and signature. The JSON is parsed once in the
 * constructor, so getters such as getOrderId can read its fields. Invalid JSON makes construction
 * throw JSONException.
 */
package com.sollenia.android.calendar.billing2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject jsonObject;

    Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.jsonObject = new JSONObject(this.json);
    }

    public String getOrderId() {
        // optString yields an empty string when the JSON has no orderId field.
        return jsonObject.optString("orderId");
    }

    public String getJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Purchase)) return false;

        Purchase purchase = (Purchase) o;

        // TextUtils.equals treats two nulls as equal, so two purchases without signatures can
        // still compare equal.
        return TextUtils.equals(json, purchase.getJson())
                && TextUtils.equals(signature, purchase.getSignature());
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
