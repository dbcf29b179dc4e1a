/*
 * Runs one asynchronous Play Billing operation and delivers at most one Result to its callback.
 * start() connects the client, and a successful setup calls the subclass's onClientReady. The
 * subclass ends the request through deliverSuccess, failWithBillingCode or failWithResultCode, and
 * each of these funnels into onResult. onResult hands the result to the callback, notifies an
 * optional FinishedListener and tears down the client through destroy(). RequestRunner builds on
 * this so that each runner has only one request in flight.
 */
package com.sollenia.android.calendar.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public abstract class BillingRequest<T> implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * started is set once by start(), finished once by onResult, and destroyed by destroy().
     * destroyed makes a late onBillingSetupFinished return without doing any work.
     */
    private boolean started = false;
    private boolean finished = false;
    private boolean destroyed = false;

    /**
     * Built in the constructor with this object as the purchases listener, and dropped by
     * destroy().
     */
    private BillingClient billingClient;

    /**
     * Cleared after the first result is delivered, so it is called at most once.
     */
    private ResultCallback<T> callback;
    private FinishedListener listener;

    BillingRequest(Context context, ResultCallback<T> callback) {
        this.callback = callback;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);

        billingClient = builder.build();
    }

    /**
     * Results made here carry a null payload and the code as given, e.g. 2 for a lost connection.
     */
    private void finishWithCode(int code) {
        onResult(new Result<T>(code, null));
    }

    private void log(String text) {
        if (getLogTag() != null) {
            Log.i(getLogTag(), text);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        synchronized (this) {
            // A disconnect is reported as code 2 only for a request that was started and has no
            // result yet. After onResult it is ignored, because a second result would throw.
            if (started && !finished) {
                finishWithCode(2);
            }
        }
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        log("Billing setup finished: responseCode=" + responseCode);

        // destroy() can run before setup completes, e.g. once a result has been delivered. The
        // client is gone by then, so onClientReady must not be called.
        if (destroyed) {
            log("SKIP: request destroyed");
            return;
        }

        if (responseCode == BillingClient.BillingResponse.OK) {
            onClientReady(billingClient);
        } else {
            failWithBillingCode(responseCode);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any purchases update that reaches this listener throws, so a subclass that needs updates
        // must override this method.
        throw new UnsupportedOperationException("unhandled onPurchasesUpdated(): code=" + responseCode);
    }

    abstract String getLogTag();

    abstract void onClientReady(BillingClient client);

    protected void onResult(Result<T> result) {
        // A second result throws IllegalStateException, which keeps the callback to a single call.
        // The rest runs under the lock, so a concurrent disconnect cannot interleave with it.
        log(String.format("Provide result: code=0x%04X, payload=%s", result.getCode(), String.valueOf(result.payload)));
        synchronized (this) {
            if (finished) {
                throw new IllegalStateException(String.format("already finished (0x%04X)", result.getCode()));
            }

            callback.onResult(result);
            callback = null;
            finished = true;

            // The listener runs before destroy(), so a runner treats the request as ended as soon
            // as the result is out.
            if (listener != null) {
                listener.onFinished();
                listener = null;
            }

            destroy();
        }
    }

    protected void failWithBillingCode(int code) {
        // Billing library codes are shifted into the 0x02xx range, e.g. 3 becomes 0x0203 (515),
        // which keeps them apart from the 0x01xx subclass codes and from success 0.
        finishWithCode(0x0200 + code);
    }

    protected void failWithResultCode(int code) {
        // Subclass-defined failures land in 0x01xx, e.g. 1 becomes 0x0101 (257).
        finishWithCode(0x0100 + code);
    }

    protected void deliverSuccess(T result) {
        onResult(new Result<T>(BillingClient.BillingResponse.OK, result));
    }

    public void start() {
        synchronized (this) {
            // A request is single-use. The flag is checked and set under the lock, so two callers
            // cannot both start it.
            if (started) {
                throw new IllegalStateException("request was already started");
            }

            started = true;
        }

        log("Set up billing...");
        // The connection is opened outside the lock, and the setup outcome arrives later through
        // onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    /**
     * Idempotent. The client reference is dropped after the first call, so later calls only set
     * the flag. The connection is ended whatever its state, also while it is still connecting.
     */
    public void destroy() {
        synchronized (this) {
            this.destroyed = true;
            if (billingClient != null) {
                log("Destroying billing client...");
                billingClient.endConnection();
                this.billingClient = null;
            }
        }
    }

    public void setFinishedListener(FinishedListener listener) {
        // Read only in onResult, so a listener set after the result has been delivered is never
        // called.
        this.listener = listener;
    }

    /**
     * Code 0 (BillingResponse.OK) means success, and the payload may still be null. Failures carry
     * 2 for a disconnect or a code in the 0x01xx or 0x02xx range, with a null payload.
     */
    public static class Result<T> {
        private int code;
        private T payload;

        public Result(int code, T payload) {
            this.code = code;
            this.payload = payload;
        }

        public T getPayload() {
            return payload;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == BillingClient.BillingResponse.OK;
        }
    }

    public interface ResultCallback<T> {
        void onResult(Result<T> result);
    }

    public interface FinishedListener {
        void onFinished();
    }

    public static class RequestRunner {
        /**
         * Holds the running request, or null when idle. The request's FinishedListener clears it
         * when the result is delivered.
         */
        private BillingRequest request;

        protected void start(BillingRequest request) {
            synchronized (this) {
                // A second start throws, which keeps one billing operation per runner. Callers can
                // check isRunning() first.
                if (isRunning()) {
                    throw new IllegalStateException("request already running");
                }

                this.request = request;
            }

            // The listener is attached before start(), so the slot is cleared whenever the result
            // arrives.
            this.request.setFinishedListener(new FinishedListener() {
                @Override
                public void onFinished() {
                    synchronized (RequestRunner.this) {
                        RequestRunner.this.request = null;
                    }
                }
            });

            this.request.start();
        }

        public boolean isRunning() {
            synchronized (this) {
                return request != null;
            }
        }
    }
}
