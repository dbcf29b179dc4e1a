package com.sollenia.android.calendar.license;

import com.sollenia.android.calendar.billing2.ProductKey;
import com.sollenia.android.calendar.billing2.SkuDetails;

import org.json.JSONObject;

/**
 * The product to offer: the sale's product during a sale (with the regular one as the default to
 * compare with), else the regular product alone. Prices are filled in by a billing query.
 */
public class SkuPair {
    private static final String REGULAR_SKU = "inapp:premium";

    private SkuDetails activeSku;
    private SkuDetails defaultSku;

    private SkuPair(SkuDetails activeSku, SkuDetails defaultSku) {
        this.activeSku = activeSku;
        this.defaultSku = defaultSku;
    }

    public static SkuPair load() {
        // Prices start at 0 in the default currency until the billing query fills them in.
        SkuDetails regular = new SkuDetails(ProductKey.parse(REGULAR_SKU), 0, SkuDetails.DEFAULT_CURRENCY);
        JSONObject sale = SaleConfig.load();
        // Unlike SaleConfig.shouldShow, this ignores the sale index and the licence state; without
        // "sku" the regular product is offered alone with no default.
        if (sale != null && sale.has("sku")) {
            SkuDetails saleSku = new SkuDetails(ProductKey.parse(sale.optString("sku")), 0, SkuDetails.DEFAULT_CURRENCY);
            return new SkuPair(saleSku, regular);
        }
        return new SkuPair(regular, null);
    }

    public SkuDetails getActiveSku() {
        return activeSku;
    }

    public SkuDetails getDefaultSku() {
        return defaultSku;
    }
}
