/*
 * Starts a ProductQuery for the given callback, one at a time. A call made while one is running
 * throws IllegalStateException.
 */
package com.sollenia.android.calendar.billing;

import android.content.Context;

public class ProductQueryRunner extends BillingRequest.RequestRunner {
    private Context context;

    public ProductQueryRunner(Context context) {
        this.context = context;
    }

    public void query(BillingRequest.ResultCallback<String> callback) {
        start(new ProductQuery(this, context, callback));
    }
}
