package com.sollenia.android.calendar.license;

import com.sollenia.android.calendar.helper.RemoteConfig;

import org.json.JSONObject;

/**
 * The current sale comes from remote config "sale": {"index": n, "sku": "type:productId"}. A
 * widget stores the index of the last sale it was shown; none is shown to a licensed user.
 */
public class SaleConfig {

    public static JSONObject load() {
        return RemoteConfig.getInstance().getJson("sale");
    }

    public static boolean shouldShow(TrialState state, int saleIndex) {
        JSONObject sale = load();
        // A sale without "index" counts as 0, so it is never newer than a stored index of 0 or
        // more.
        return sale != null && !state.isLicensed() && sale.optInt("index", 0) > saleIndex;
    }
}
