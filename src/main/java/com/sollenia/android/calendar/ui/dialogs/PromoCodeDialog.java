/*
 * Shows a one-line text field in an alert dialog. On submit, it sends the entered code, the app
 * name and the device id as a JSON POST on a worker thread, then handles the reply on the thread
 * that called submit. A responseCode of 0 stores the returned responseData, closes the dialog and
 * notifies the listener. Any other code, and any missing or unreadable reply, re-enables the input
 * and shows a toast. Each step is also sent to analytics.
 */
package com.sollenia.android.calendar.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.ui.Toasts;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeDialog extends AlertDialog {
    /**
     * Converts density-independent pixels to physical pixels, rounded to the nearest pixel; at
     * density 2.0, dp(10) returns 20.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Blocks until the request finishes or times out, so it must run off the main thread, as
     * postInBackground does. A reply is returned only for HTTP 200, parsed from the first line of
     * the body. A non-200 status, an unparsable line or any exception gives null, which
     * handleResponse turns into onError. The finally block closes the connection in every case.
     */
    private JSONObject postJson(String url, JSONObject params) {
        HttpURLConnection urlConnection = null;
        try {
            URL addr = new URL(url);
            urlConnection = (HttpURLConnection) addr.openConnection();
            urlConnection.setReadTimeout(10000); //millis
            urlConnection.setConnectTimeout(15000); //millis
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            byte[] postData = params.toString().getBytes("UTF-8");
            os.write(postData);
            os.flush();
            os.close();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                try {
                    return new JSONObject(reader.readLine());
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage(), e);
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    public interface Listener {
        void onAccepted();
    }

    private static final String TAG = "PromoCodeDialog";
    private EditText codeInput;
    private PromoCodeDialog.Listener listener;

    public PromoCodeDialog(Context context, PromoCodeDialog.Listener listener) {
        super(context);
        setUp(context, listener);
    }

    private void setUp(Context context, PromoCodeDialog.Listener listener) {
        this.listener = listener;

        setTitle(context.getString(R.string.promo_code_dlg_title));

        codeInput = new AppCompatEditText(getContext());
        codeInput.setSingleLine();

        int dp10 = dp(10);
        // The padding is left, top, right, bottom, so the field has twice as much space above it
        // as on its other sides.
        setView(codeInput, dp10, 2 * dp10, dp10, dp10);

        // The positive button needs a listener for AlertDialog to create it. Its real click
        // handling is set in show().
        setButton(BUTTON_POSITIVE, context.getString(R.string.submit), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Click is handled in show()
            }
        });

        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * The code is stored before the listener runs, so the listener can rely on it. The stored
     * value is the server's responseData; the typed text is only the analytics label.
     */
    private void onPromoAccepted(String promoCode) {
        PromoCodeVerifier.storePromoCode(getContext(), promoCode);

        Toasts.showText(getContext(), R.string.promo_code_accepted);
        dismiss();
        new AnalyticsEvents(getContext()).logPromocodeAccepted();

        logEvent("accepted", getCode());
        if (listener != null) {
            listener.onAccepted();
        }
    }

    private void logEvent(String action, String label) {
        AnalyticsTracker2.getInstance().event("Promo code", action, label).send();
    }

    /**
     * If responseCode or responseData is missing, the JSONException leaves error true and the user
     * sees the generic error.
     */
    private void handleResponse(JSONObject response) {
        boolean error = true;
        if (response != null) {
            try {
                int code = response.getInt("responseCode");
                if (code == 0) {
                    onPromoAccepted(response.getString("responseData"));
                } else {
                    onDeclined(code);
                }
                error = false;
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }

        if (error) {
            onError();
        }
    }

    private void postInBackground(final String url, final JSONObject json) {
        // The Handler is bound to the calling thread's looper, which is the main thread when
        // submit runs from a click. This way handleResponse and its UI changes never run on the
        // worker thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = postJson(url, json);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(result);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Returns null instead of an empty string, so callers test for a missing code with one null
     * check.
     */
    private String getCode() {
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            code = null;
        }
        return code;
    }

    private void onDeclined(int errorCode) {
        logEvent(String.format("declined [%s]", errorCode), getCode());
        new AnalyticsEvents(getContext()).logPromocodeError(errorCode);

        Button submitButton = getButton(BUTTON_POSITIVE);
        submitButton.setEnabled(true);
        codeInput.setEnabled(true);

        Toasts.showToast(getContext(), getContext().getString(R.string.promo_code_declined, errorCode));
    }

    private void onError() {
        // Failures with no usable reply are logged with the fixed error code 100.
        new AnalyticsEvents(getContext()).logPromocodeError(100);

        logEvent("error", null);

        Button submitButton = getButton(BUTTON_POSITIVE);
        submitButton.setEnabled(true);
        codeInput.setEnabled(true);

        Toasts.showText(getContext(), R.string.promo_code_error);
    }

    /**
     * Locks the button and field first. Every path that does not end in acceptance unlocks them
     * again through onDeclined or onError.
     */
    private void submit() {
        logEvent("submit", null);

        Button submitButton = getButton(BUTTON_POSITIVE);
        submitButton.setEnabled(false);
        codeInput.setEnabled(false);

        String code = getCode();
        // An empty field is declined locally with code 1 and never reaches the server.
        if (code == null) {
            onDeclined(1);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("appId", PromoCodeVerifier.getAppName());
            json.put("promoCode", code);
            json.put("deviceId", PromoCodeVerifier.getDeviceUuid());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        postInBackground("https://service.example/api/promocode", json);
    }

    @Override
    public void show() {
        // super.show() must come first, because getButton returns null until the dialog has been
        // created. Setting the button's own click listener replaces AlertDialog's handler, which
        // would otherwise dismiss the dialog on every click.
        super.show();
        Button submitButton = getButton(BUTTON_POSITIVE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        logEvent("show", null);
    }
}
