/*
 * Turns a JSON token received from a license server into a LicenseResponse. getDeviceRequestToken
 * sends a random nonce chosen at construction. parseResponse reads the reply's code (rc), signed
 * data (rd) and signature (rs), answers most codes directly, and passes codes 0 and 2 on to
 * validate. validate checks the RSA signature, parses the data with LicenseData.parse, matches the
 * code, nonce, package name and token, and reads optional GT and VT values from the extras. The
 * instance that created the request token must also parse the reply, because the nonce exists only
 * in that object.
 */
package com.sollenia.android.calendar.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.sollenia.android.calendar.license.LicenseInfo;
import com.sollenia.android.calendar.license.LicenseProvider;
import com.sollenia.android.calendar.license.LicenseResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseResponseParser implements LicenseProvider {
    // Random nonce sent in the request token and expected back in the signed response.
    private int nonce;

    public LicenseResponseParser(Context context) {
        // Each instance draws its own nonce, so a reply validates only on the instance that issued
        // its request token.
        this.nonce = new SecureRandom().nextInt();
    }

    /**
     * @param responseData The signed response data
     * @param signature    The Base64 signature of responseData, to verify against
     * @return True if verification passed, false otherwise
     */
    private boolean verifySignature(String responseData, String signature) {
        // The signature is checked with SHA-1 and RSA over responseData's platform-default bytes.
        // A signature that is not Base64 makes Base64.decode throw IllegalArgumentException out of
        // this method.
        PublicKey publicKey = getPublicKey();
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(responseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A LicenseResponse carrying the generic error code
     *
     * @return the LicenseResponse containing the error code
     */
    private LicenseResponse errorResult() {
        // Code 1 is the generic failure. parseResponse shifts server error codes by 256, so they
        // do not collide with it.
        LicenseResponse result = new LicenseResponse(1);

        return result;
    }

    /**
     * Splits the query on '&' and then on '=', and URL-decodes both sides. A pair without exactly
     * two parts throws, e.g. 'a', 'a=' or 'a=b=c'. An empty query gives an empty map, and a
     * repeated key keeps its last value.
     */
    private Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();

        Scanner s = new Scanner(query);
        s.useDelimiter("&");

        try {
            while (s.hasNext()) {
                String key_value = s.next();
                String[] kv = key_value.split("=");
                if (kv.length != 2) {
                    throw new IllegalArgumentException("query parameter invalid");
                }

                String value = URLDecoder.decode(kv[1], "UTF-8");
                String key = URLDecoder.decode(kv[0], "UTF-8");
                result.put(key, value);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    private static PublicKey getPublicKey() {
        // Decodes the embedded X.509 RSA public key on each call. A malformed key spec surfaces as
        // IllegalArgumentException.
        try {
            String encodedKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgSFrnYsYGiXtaC5btavBTjXj9fYGmM+DJvuFcR/47B8GumR0oR9h1iEVs4yCf4iqjH3jUya+h9uJSUnqJeCcA/z852C4vVFeeLayup+UbIqmrnBMnxibyqFxbYOzCjITrrsK1y2pjYRAW862MI32MSrsMDIerhxcYV0iQVYPnKQilPlGUrIXYJMMaewbXjP72uOcnz09toyLFWd+m2H9NjzTMchJ9KJEz4SMFV+z/O+SR1TIw/3sAM7mhNvizbYuD0Rf3GBavXb8pV8xdM0ECTXF640kUVcztTu7DOHcFnJkbsqh5OuYR0tDdzPa/mDvmN5vS4w+LkrpbCaIAQvMtQIDAQAB";
            byte[] decodedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public LicenseResponse validate(int reponseCode, String responseData, String signature) {
        // The checks run in order, and the first mismatch returns errorResult(): signature, parse,
        // response code, nonce, package name, token. Only when all of them pass is a licensed
        // LicenseInfo built, with the token as its purchase id.
        if (!verifySignature(responseData, signature)) {
            // Unable to match the response data to the signature
            return errorResult();
        }

        LicenseData data;
        try {
            // Parse response.
            data = LicenseData.parse(responseData);
        } catch (IllegalArgumentException e) {
            // Unable to parse the raw responseData
            return errorResult();
        }

        // The code inside the signed data must equal the outer rc, so the unsigned code cannot
        // differ from the signed one.
        if (data.responseCode != reponseCode) {
            return errorResult();
        }

        if (data.nonce != nonce) {
            // Wrong nonce.
            return errorResult();
        }

        if (!"com.sollenia.android.calendar.key".equals(data.packageName)) {
            // Wrong package name.
            return errorResult();
        }

        if (TextUtils.isEmpty(data.token)) {
            return errorResult();
        }

        LicenseInfo licenseInfo = new LicenseInfo(true);
        licenseInfo.purchaseId = data.token;

        try {
            // Extras are query-style pairs. GT sets validUntil and VT sets notRetryUntil, e.g.
            // 'GT=1000&VT=500' gives 1000 and 500. A malformed pair or a non-numeric value fails
            // the whole response instead of dropping that field.
            Map<String, String> query = parseQuery(data.extras);
            if (query.containsKey("GT")) {
                licenseInfo.validUntil = Long.parseLong(query.get("GT"));
            }

            if (query.containsKey("VT")) {
                licenseInfo.notRetryUntil = Long.parseLong(query.get("VT"));
            }

        } catch (Exception ignored) {
            return errorResult();
        }


        return new LicenseResponse(licenseInfo);
    }

    @Override
    public LicenseResponse parseResponse(String receivedToken) {
        int code;
        String rd;
        String rs;
        try {
            // optString turns a missing rd or rs into an empty string. A missing or non-integer rc
            // is caught as a JSON error.
            JSONObject rt = new JSONObject(receivedToken);
            code = rt.getInt("rc");
            rd = rt.optString("rd");
            rs = rt.optString("rs");
        } catch (JSONException e) {
            return errorResult();
        }

        // Codes 0 and 2 carry signed data; 1 means not licensed; others are offset server errors.
        if (code != 0) {
            // rc 1 is a definite "not licensed" answer, not an error.
            if (code == 1) {
                return new LicenseResponse(new LicenseInfo(false));
            }

            if (code != 2) {
                // Other codes are shifted by 256, e.g. rc 5 becomes 261, which keeps them apart
                // from the generic code 1.
                return new LicenseResponse(code + 256);
            }
        }

        return validate(code, rd, rs);
    }

    @Override
    public String getDeviceRequestToken() {
        // Produces a JSON object such as {"rn":12345} carrying this instance's nonce. The reply's
        // signed data must echo that nonce back.
        try {
            JSONObject token = new JSONObject();
            token.put("rn", nonce);
            return token.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
