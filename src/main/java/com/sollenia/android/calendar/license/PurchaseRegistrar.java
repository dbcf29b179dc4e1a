package com.sollenia.android.calendar.license;

import android.text.TextUtils;
import android.util.Log;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.InstallInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Registers a verified purchase with the registration server, whose address is the string
 * setting config_purchase_registrar_url. Blocking: it must not run on the main thread.
 */
public class PurchaseRegistrar {
    private static final String TAG = "PurchaseRegistrar";

    private String appId;
    private String deviceId;

    public PurchaseRegistrar(String appId, String deviceId) {
        this.appId = appId;
        this.deviceId = deviceId;
    }

    /**
     * Returns TRUE for a purchase the server had not seen, FALSE for one already registered, and
     * null when the server cannot be reached or gives no usable answer.
     */
    public Boolean registerPurchase(String purchaseId, String deviceInfo) {
        // An empty setting turns registration off: null comes back without any request.
        String url = InstallInfo.requireInstance().getContext().getString(R.string.config_purchase_registrar_url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("appId", appId);
            request.put("deviceId", deviceId);
            request.put("purchaseId", purchaseId);
            request.put("deviceInfo", deviceInfo);

            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 10 s per read, so a stalled server ends in null instead of
            // blocking without end.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");

            OutputStream os = connection.getOutputStream();
            os.write(request.toString().getBytes("UTF-8"));
            os.close();

            // Any status other than 200 counts as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the first line of the body is parsed; an empty body or malformed JSON throws,
            // and the catch turns that into null.
            JSONObject response = new JSONObject(reader.readLine());
            // A responseCode other than 0 gives null; a missing field throws and also gives null.
            if (response.getInt("responseCode") != 0) {
                return null;
            }
            return response.getBoolean("newPurchase");
        } catch (Exception e) {
            // Every failure, network or JSON, is logged and gives null rather than throwing.
            Log.w(TAG, "registration failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
