/*
 * Finishes a ProductQuery once consumption completes. An OK consume yields the purchase's SKU, and
 * any other code fails with that code offset by 0x0200, e.g. 8 becomes 0x0208.
 */
package com.sollenia.android.calendar.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

class PurchaseTokenListener implements ConsumeResponseListener {
    final ProductQuery query;
    final Purchase purchase;

    PurchaseTokenListener(ProductQuery query, Purchase purchase) {
        this.query = query;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            query.deliverSuccess(purchase.getSku());
        } else {
            query.failWithBillingCode(responseCode);
        }
    }
}
