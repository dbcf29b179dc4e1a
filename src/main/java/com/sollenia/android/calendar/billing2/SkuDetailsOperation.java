/*
 * Fetches price details for a set of products and returns them keyed by ProductKey. Each
 * getSkuDetails call takes a single product type, so performRequest groups the requested ids by
 * type. It merges the per-type detail lists into the first response bundle. parseResponse then
 * turns each JSON entry into a SkuDetails, converting price micros to units and an ISO 8601
 * week/day trial period to days.
 */
package com.sollenia.android.calendar.billing2;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;

public class SkuDetailsOperation extends BillingOperation<Map<ProductKey, SkuDetails>> {

    private String packageName;
    private Iterable<ProductKey> skus;
    private String detailsListKey = "DETAILS_LIST";

    private SkuDetailsOperation(Context context, Iterable<ProductKey> skus) {
        super("sku_details");

        this.packageName = context.getPackageName();
        this.skus = skus;
    }

    /**
     * Accepts only week and day parts, each optionally signed, matched case-insensitively. "P1W3D"
     * gives 7 + 3 = 10 and "P7D" gives 7. A bare "P" or a period with months throws.
     */
    private static int parseDuration(CharSequence duration) {
        Pattern p = Pattern.compile("P(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(duration);
        if (matcher.matches()) {
            String group1 = matcher.group(1);
            String group2 = matcher.group(2);

            if (group1 != null || group2 != null) {
                int result = 0;
                if (group1 != null) {
                    result += Integer.parseInt(group1) * 7;
                }

                if (group2 != null) {
                    result += Integer.parseInt(group2);
                }

                return result;
            }
        }

        throw new RuntimeException("cannot parse duration: " + duration);
    }

    public static BillingResult<Map<ProductKey, SkuDetails>> querySkuDetails(Context context, Iterable<ProductKey> skus) {
        return new SkuDetailsOperation(context, skus).execute(context);
    }

    @Override
    protected Bundle performRequest(IInAppBillingService billingService) throws RemoteException {
        // Groups ids by type, so inapp:a, subs:b, inapp:c become two requests: inapp [a, c] and
        // subs [b].
        Map<String, List<String>> requestMap = new HashMap<>();
        for (ProductKey item : skus) {
            List<String> list = requestMap.get(item.getType());
            if (list == null) {
                list = new ArrayList<>();
                requestMap.put(item.getType(), list);
            }
            list.add(item.getProductId());
        }

        Bundle result = null;
        // One bundle is reused, and each pass replaces its ITEM_ID_LIST before the call.
        Bundle requestBundle = new Bundle();
        for (Map.Entry<String, List<String>> e : requestMap.entrySet()) {
            requestBundle.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) e.getValue());

            Bundle b = billingService.getSkuDetails(3, packageName, e.getKey(), requestBundle);
            // Later DETAILS_LIST entries are appended to the first bundle's list, so the returned
            // bundle holds the first response code and every type's details.
            if (result == null) {
                result = b;
            } else {
                ArrayList<String> detailsList = b.getStringArrayList(detailsListKey);
                if (detailsList != null) {
                    result.getStringArrayList(detailsListKey).addAll(detailsList);
                }
            }

            int response = b.getInt(responseCodeKey);
            // The first non-zero response ends the loop, and that bundle alone is returned for
            // executeRequest to report.
            if (response != 0) {
                return b;
            }
        }
        return result;
    }

    @Override
    Map<ProductKey, SkuDetails> parseResponse(Bundle response) {
        ArrayList<String> responseList = response.getStringArrayList(detailsListKey);
        Map<ProductKey, SkuDetails> map = new HashMap<>();
        try {
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String type = object.optString("type");
                String id = object.optString("productId");
                ProductKey key = new ProductKey(type, id);
                // optLong gives 0 for a missing field, so the price becomes 0.0. Likewise, 2490000
                // micros becomes 2.49.
                double price = object.optLong("price_amount_micros");
                price /= 1000000d;
                String priceCurrencyCode = object.optString("price_currency_code");
                SkuDetails skuDetails = new SkuDetails(key, price, priceCurrencyCode);
                skuDetails.setPriceText(object.optString("price"));
                String trialPeriod = object.optString("freeTrialPeriod");
                if (!TextUtils.isEmpty(trialPeriod)) {
                    skuDetails.setTrialDays(parseDuration(trialPeriod));
                }
                // The key comes from each entry's type and productId, so a later entry with the
                // same key replaces an earlier one.
                map.put(skuDetails.getSku(), skuDetails);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

}
