// Stand-in for the Google Play Billing Library 1.x BillingClient (not served by the registries here).
// It has only the members the app calls. No Play Store is present: setup answers OK and every query answers
// "unpaid" (no purchases). Only a test's own call to setTestPurchases() puts purchases in.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    /**
     * For tests only: the purchases that queryPurchases(skuType) answers from now on (null: none).
     */
    public static void setTestPurchases(String skuType, List<Purchase> purchases) {
        synchronized (testPurchases) {
            if (purchases == null) {
                testPurchases.remove(skuType);
            } else {
                testPurchases.put(skuType, new ArrayList<>(purchases));
            }
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the real client, which binds to the Play Store and reports back later, this stub
     * marks itself ready and answers OK at once on the calling thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        synchronized (testPurchases) {
            List<Purchase> list = testPurchases.get(skuType);
            return new Purchase.PurchasesResult(BillingResponse.OK, list == null ? new ArrayList<Purchase>() : new ArrayList<>(list));
        }
    }

    /**
     * Answers on the calling thread without checking isReady, whereas the real client consumes in
     * the background and reports SERVICE_DISCONNECTED when not connected.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (testPurchases) {
            List<Purchase> list = testPurchases.get(SkuType.INAPP);
            if (list != null) {
                for (Iterator<Purchase> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(purchaseToken)) {
                        it.remove();
                        code = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        listener.onConsumeResponse(code, purchaseToken);
    }
}
