/*
 * Finds the app's in-app purchases, consumes the first one and returns its SKU, or a null payload
 * when there is none. A failed query ends with the billing code offset by 0x0200. The consume
 * outcome arrives later through PurchaseTokenListener, which finishes the request.
 */
package com.sollenia.android.calendar.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

class ProductQuery extends BillingRequest<String> {
    ProductQuery(ProductQueryRunner parent, Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    @Override
    String getLogTag() {
        return null;
    }

    @Override
    void onClientReady(BillingClient client) {
        Purchase.PurchasesResult inAppResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (inAppResult.getResponseCode() == BillingClient.BillingResponse.OK) {
            List<Purchase> purchases = inAppResult.getPurchasesList();

            // Only the first listed purchase is consumed, and a null list counts the same as an
            // empty one.
            Purchase purchase = (purchases == null || purchases.isEmpty()) ? null : purchases.get(0);
            if (purchase != null) {
                client.consumeAsync(purchase.getPurchaseToken(), new PurchaseTokenListener(this, purchase));
            } else {
                deliverSuccess(null);
            }
        } else {
            failWithBillingCode(inAppResult.getResponseCode());
        }
    }
}
