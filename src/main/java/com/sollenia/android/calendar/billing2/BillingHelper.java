/*
 * Static helpers for the purchase flow. launchBuyIntent starts the service-supplied PendingIntent
 * so that it reports back as an activity result. parseBuyIntentResult turns the returned Intent
 * into a BillingResult holding either a Purchase or an error code.
 */
package com.sollenia.android.calendar.billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONException;

public class BillingHelper {
    public static BillingResult<Purchase> parseBuyIntentResult(Intent data) {
        int resultCode;
        if (data == null) {
            resultCode = 23;
        }
        else {
            Bundle bundle = data.getExtras();
            int responseCode = bundle.getInt("RESPONSE_CODE");
            // Only a response of 0 carries purchase data. Any other value is offset by
            // toResponseCode, so a response of 7 yields 519.
            if (responseCode == 0) {
                Purchase purchase;
                try {
                    purchase = new Purchase(
                            bundle.getString("INAPP_PURCHASE_DATA"),
                            bundle.getString("INAPP_DATA_SIGNATURE")
                    );
                } catch (JSONException e) {
                    // Purchase JSON that cannot be parsed is rethrown unchecked instead of being
                    // reported as an error result.
                    throw new RuntimeException(e);
                }
                return BillingResult.success(purchase);
            }
            resultCode = BillingResult.toResponseCode(responseCode);
        }
        return BillingResult.error(resultCode);
    }

    public static void launchBuyIntent(Activity parent, PendingIntent purchaseIntent, int requestCode) {
        try {
            // The outcome comes back to the activity's onActivityResult with this requestCode.
            parent.startIntentSenderForResult(purchaseIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }
}
