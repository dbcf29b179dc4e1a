/*
 * Asks the billing service, through BillingOperation, for a PendingIntent that starts the purchase
 * of one product. BillingHelper.launchBuyIntent can start that intent. buy builds and runs the
 * operation in a single call.
 */
package com.sollenia.android.calendar.billing2;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class BuyIntentOperation extends BillingOperation<PendingIntent> {

    private String packageName;
    private ProductKey productKey;
    private String developerPayload;

    private BuyIntentOperation(Context context, ProductKey productKey, String developerPayload) {
        super("buy_intent");

        this.packageName = context.getPackageName();
        this.productKey = productKey;
        this.developerPayload = developerPayload;
    }

    public static BillingResult<PendingIntent> buy(Context context, ProductKey key, String developerPayload) {
        return new BuyIntentOperation(context, key, developerPayload).execute(context);
    }

    @Override
    Bundle performRequest(IInAppBillingService billingService) throws RemoteException {
        // The first argument is billing API version 3. Type and id come from the ProductKey, and
        // developerPayload is passed through unchanged.
        return billingService.getBuyIntent(3, packageName, productKey.getProductId(), productKey.getType(), developerPayload);
    }

    @Override
    PendingIntent parseResponse(Bundle skuDetails) {
        return (PendingIntent) skuDetails.getParcelable("BUY_INTENT");
    }
}
