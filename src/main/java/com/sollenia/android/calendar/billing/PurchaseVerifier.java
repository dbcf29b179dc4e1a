/*
 * Checks Play Billing purchases for a valid license. checkLicense posts to the main thread and
 * runs a BillingRequest through the inherited runner. That request queries in-app and subscription
 * purchases and takes the most recent one by purchase time. The purchase is accepted only if its
 * package matches the app, its RSA signature verifies against an embedded key, and two built-in
 * reference purchases behave as required. isValidPurchase and verifyLicense apply the same checks
 * synchronously and return a boolean instead of a coded result.
 */
package com.sollenia.android.calendar.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollenia.android.calendar.license.LicenseInfo;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifier extends BillingRequest.RequestRunner {
    private Context context;

    public PurchaseVerifier(Context context) {
        this.context = context;
    }

    private Purchase pickLatest(List<Purchase> inAppPurchases, List<Purchase> subsPurchases) {
        // The strict comparison means ties keep the earlier-seen purchase, and in-app purchases
        // are scanned first. A purchase time of 0 or less is never picked, and empty lists give
        // null.
        long latestPurchaseTime = 0;
        Purchase latestPurchase = null;
        for (Purchase purchase : inAppPurchases) {
            if (purchase.getPurchaseTime() > latestPurchaseTime) {
                latestPurchaseTime = purchase.getPurchaseTime();
                latestPurchase = purchase;
            }
        }

        for (Purchase purchase : subsPurchases) {
            if (purchase.getPurchaseTime() > latestPurchaseTime) {
                latestPurchaseTime = purchase.getPurchaseTime();
                latestPurchase = purchase;
            }
        }

        return latestPurchase;
    }

    public static boolean verifyLicense(Context context, com.sollenia.android.calendar.billing2.Purchase licensePurchase) {
        try {
            // Rebuilds a billing2 purchase as a library Purchase. JSON that the library cannot
            // parse becomes a RuntimeException, not false.
            Purchase purchase = new Purchase(licensePurchase.getJson(), licensePurchase.getSignature());

            return isValidPurchase(context, purchase);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isValidPurchase(Context context, Purchase purchase) {
        // Runs the same checks in the same order as checkLicense's failure codes 1 to 4, but each
        // failure simply returns false.
        if (!matchesPackage(context, purchase)) {
            return false;
        }

        if (!hasValidSignature(purchase)) {
            return false;
        }

        // Reference purchase B must verify and reference A must not. If either one behaves
        // otherwise, the purchase under test is rejected.
        if (!hasValidSignature(loadPurchaseB())) {
            return false;
        }

        if (hasValidSignature(loadPurchaseA())) {
            return false;
        }

        return true;
    }

    private static boolean hasValidSignature(Purchase purchase) {
        // First, the SKU and package name the Purchase reports must equal productId and
        // packageName in its own signed JSON. Then that JSON must verify against the embedded RSA
        // key.
        String signedData = purchase.getOriginalJson();
        {
            try {
                JSONObject jo = new JSONObject(signedData);
                if (!purchase.getSku().equals(jo.getString("productId"))) {
                    return false;
                }

                if (!purchase.getPackageName().equals(jo.getString("packageName"))) {
                    return false;
                }
            } catch (JSONException ignored) {
                return false;
            }
        }

        PublicKey pk;
        {
            try {
                // The embedded key is decoded again on every call, and a bad key spec throws
                // instead of returning false.
                byte[] decodedKey = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo6dKz0DmgH4xlKW4kvKOLDkWIlSDPT5YxMvsfIyI63h8gcxnAmY6IAS3B4Z10b17x4xaazoX0aOOAsznHizy4k8wSnGLP4yEvmt9tPEWwc1IX5DnVMcBKd3x3JXFdDCIWeTDXl6zgO9u5nrn8TDoU3Mb+TZz7HpzSOxkZDipPpHimsuekSi5bLjETtmr0TWZP9diqBNhYWN6tchS6dlMLQwBJC2CzhrCNzC80ti+7V05vtrxJv6+WRVPq/Nyyk3Smbm7i5Yzm8K8bkQwmOSazJNpPlHK7EvTSC5YJKuLgmjjVWttDg2DPTBweFBH0rDgoGrmhT9K0PYzPip9gwntPwIDAQAB", Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
                pk = keyFactory.generatePublic(keySpec);
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                throw new RuntimeException(e);
            }
        }

        byte[] signature;
        try {
            // A signature that is not valid Base64 counts as an invalid signature.
            signature = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        {
            try {
                // An InvalidKeyException or SignatureException returns false, while a missing
                // algorithm throws.
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(pk);
                sig.update(signedData.getBytes());
                if (!sig.verify(signature)) {
                    return false;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException ignored) {
                return false;
            } catch (SignatureException ignored) {
                return false;
            }
        }

        return true;
    }

    private static boolean matchesPackage(Context context, Purchase purchase) {
        // Compares the running app's package name with the purchase's, so a purchase made for
        // another package fails.
        if (!context.getPackageName().equals(purchase.getPackageName())) {
            return false;
        }
        return true;
    }

    // Reference purchase that must fail verification.
    private static Purchase loadPurchaseA() {
        try {
            // Uses the same signature string as loadPurchaseB but signs different JSON. A parse
            // failure becomes a RuntimeException.
            return new Purchase(new String(Base64.decode("eyJvcmRlcklkIjoiR1BBLjMzODEtNDEzNi05ODgyLTEzMjQ2IiwicGFja2FnZU5hbWUiOiJjb20uaXRiZW5lZml0LmFuZHJvaWQuY2FsZW5kYXIiLCJwcm9kdWN0SWQiOiJsaWNlbnNlIiwicHVyY2hhc2VUaW1lIjoxNTI3NTY1NDgyNTM4LCJwdXJjaGFzZVN0YXRlIjowfQ==", Base64.DEFAULT)),
                                "FTFh2mfEGDpzvIHvIRVMepW4FmssoHvTtik0Yvsl4m9Z5t8jzuy/I8buCY7Q8dcuQS81U3XqIiV7fG5dVbbKPAQs0694QZAhB4dzFSqHPEBrY2AmUl9TYDT5ievqX84+zch7fiepGSk37bmwKTzWIZ17gMcNudWyNKLtjVFL7s9Ylp2WMA2qzFjkCntxh8uXfeFB92gu9yfbbFPs5VEUqQls+YK0u6KOCZBlwOZs8QCG1pm4hgZA+dhh8Bg2N29l6mU9h3g72PC+m08iZMnhBrjlx30XTbYqpyzLnHRoq7lYAW28WQoKXvuAvYZAFLiNosZDWywDAUJ5blUvB5uHVw==");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Reference purchase that must pass verification.
    private static Purchase loadPurchaseB() {
        try {
            // The JSON is rebuilt on every call, and a parse failure becomes a RuntimeException.
            return new Purchase(new String(Base64.decode("eyJvcmRlcklkIjoiR1BBLjMzODEtNDEzNi05ODgyLTEzMjQ2IiwicGFja2FnZU5hbWUiOiJjb20uaXRiZW5lZml0LmFuZHJvaWQuY2FsZW5kYXIiLCJwcm9kdWN0SWQiOiJsaWNlbnNlIiwicHVyY2hhc2VUaW1lIjoxNTI3NTY1NDgyNTM4LCJwdXJjaGFzZVN0YXRlIjowLCJwdXJjaGFzZVRva2VuIjoiZGtwYWVhYmRtZ25iaXBma2hwaGxucGxkLkFPLUoxT3lhSVptUDd0T2NRaFk1WFJ0R1FxSWFrOHNFVHZDWHk1SldYT3lQcVFGak43dV9BcU1WRXFjUmVacGVLRDZxblNZd2JmbWpsVkNiMGc5Mk5wQ1hqa3VXMWhNcFJrWUZWSm5nSnJEYzJGTkNqOVpKS2tpbW52VjFBYzJERHVnRlJxcnFDNjk5In0=", Base64.DEFAULT)),
                                "FTFh2mfEGDpzvIHvIRVMepW4FmssoHvTtik0Yvsl4m9Z5t8jzuy/I8buCY7Q8dcuQS81U3XqIiV7fG5dVbbKPAQs0694QZAhB4dzFSqHPEBrY2AmUl9TYDT5ievqX84+zch7fiepGSk37bmwKTzWIZ17gMcNudWyNKLtjVFL7s9Ylp2WMA2qzFjkCntxh8uXfeFB92gu9yfbbFPs5VEUqQls+YK0u6KOCZBlwOZs8QCG1pm4hgZA+dhh8Bg2N29l6mU9h3g72PC+m08iZMnhBrjlx30XTbYqpyzLnHRoq7lYAW28WQoKXvuAvYZAFLiNosZDWywDAUJ5blUvB5uHVw==");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void checkLicense(final BillingRequest.ResultCallback<LicenseInfo> callback) {
        // Posting to the main looper makes the request start on the main thread whatever thread
        // calls this. An IllegalStateException for a check that is already running is therefore
        // thrown there, not to the caller.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start(new BillingRequest<LicenseInfo>(context, callback) {
                    @Override
                    String getLogTag() {
                        return null;
                    }

                    @Override
                    void onClientReady(BillingClient client) {
                        Purchase.PurchasesResult inAppPurchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
                        Purchase.PurchasesResult subsPurchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
                        // If either query fails, the in-app code takes precedence, e.g. in-app 0
                        // and subs 3 yields 0x0203.
                        if (inAppPurchasesResult.getResponseCode() != BillingClient.BillingResponse.OK
                                || subsPurchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                            failWithBillingCode((inAppPurchasesResult.getResponseCode() != BillingClient.BillingResponse.OK)
                                    ? inAppPurchasesResult.getResponseCode()
                                    : subsPurchasesResult.getResponseCode());
                            return;
                        }

                        Purchase purchase = pickLatest(inAppPurchasesResult.getPurchasesList(), subsPurchasesResult.getPurchasesList());
                        if (purchase != null) {
                            // Result codes 0x0101 to 0x0104 tell which check failed: package,
                            // signature, reference B, reference A.
                            if (!matchesPackage(context, purchase)) {
                                failWithResultCode(1);
                                return;
                            }

                            if (!hasValidSignature(purchase)) {
                                failWithResultCode(2);
                                return;
                            }

                            if (!hasValidSignature(loadPurchaseB())) {
                                failWithResultCode(3);
                                return;
                            }

                            if (hasValidSignature(loadPurchaseA())) {
                                failWithResultCode(4);
                                return;
                            }

                            LicenseInfo liceInfo = new LicenseInfo(true);
                            // The order id becomes the purchase id, whereas LicenseResponseParser
                            // uses the token.
                            liceInfo.purchaseId = purchase.getOrderId();
                            deliverSuccess(liceInfo);

                        } else {
                            // Having no purchases at all is a successful "not licensed" answer,
                            // not an error.
                            deliverSuccess(new LicenseInfo(false));
                        }
                    }
                });
            }
        });
    }
}
