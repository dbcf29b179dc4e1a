/*
 * Shows the licence state that a LicenseStateLoader (loader id 0) delivers, and lets the user buy,
 * redeem a promo code or refresh. onLoadFinished drives the buttons and texts from each state, and
 * a null state stands for an update in progress. A purchase runs in steps: buy() stores the SKU in
 * buyingSku, fetches the buy intent on a worker thread and posts the result back. onBuyIntent then
 * launches the intent under REQUEST_BUY, and onActivityResult verifies the purchase and asks the
 * loader to update. Subclasses reuse the screen and change only the title, the message and the
 * event logged by logShown.
 */
package com.sollenia.android.calendar.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.billing.PurchaseVerifier;
import com.sollenia.android.calendar.billing2.BillingHelper;
import com.sollenia.android.calendar.billing2.BillingResult;
import com.sollenia.android.calendar.billing2.BuyIntentOperation;
import com.sollenia.android.calendar.billing2.Purchase;
import com.sollenia.android.calendar.billing2.SkuDetails;
import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.ui.dialogs.PromoCodeDialog;
import com.sollenia.android.calendar.ui.dialogs.SimpleDialogFragment;

/**
 * Licence screen: licence status or trial days left, the price when billing answers, buy, redeem a
 * promo code and update the licence. The sale and purchase-to-unlock screens are this screen with
 * their own message and analytics event.
 */
public class LicenseInfoActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<LicenseState> {
    /**
     * Intent extra holding the analytics origin. It is read back in onCreate, and subclasses set
     * it in their own start methods.
     */
    static final String EXTRA_ORIGIN = LicenseInfoActivity.class.getName() + ".origin";
    /**
     * Request code for the buy intent's result, also used as the id of the purchase error dialog.
     */
    private static final int REQUEST_BUY = 1;

    /**
     * Taken from the intent extra, so it is null when the starter gave none; it goes into every
     * analytics call that takes an origin.
     */
    String origin;
    AnalyticsEvents analyticsEvents;
    /**
     * Last state from the loader: null while an update runs, and buy() reads its skuInfo.
     */
    private LicenseState state;
    /**
     * SKU of the purchase in progress: set in buy() and read in onBuyIntent and onActivityResult,
     * which may run after the activity was recreated.
     */
    private SkuDetails buyingSku;

    /**
     * Package-private so that subclasses can put their own message in it after super.onCreate.
     */
    TextView messageTextView;
    private TextView statusTextView;
    private TextView priceTextView;
    private Button buyButton;
    private Button promoCodeButton;
    private Button updateButton;

    public static void start(Context context, String origin) {
        Intent intent = new Intent(context, LicenseInfoActivity.class);
        // The origin is read back from this extra in onCreate and passed to the analytics calls.
        intent.putExtra(EXTRA_ORIGIN, origin);
        // Needed because TrialManager starts this screen from a widget's receiver context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_info);
        setTitle(R.string.license_screen_title);

        origin = getIntent().getStringExtra(EXTRA_ORIGIN);
        // Restores the SKU so that a purchase result arriving after recreation can still name the
        // item bought.
        if (savedInstanceState != null) {
            buyingSku = savedInstanceState.getParcelable("buyingSku");
        }
        analyticsEvents = new AnalyticsEvents(this);

        messageTextView = findViewById(R.id.messageTextView);
        statusTextView = findViewById(R.id.statusTextView);
        priceTextView = findViewById(R.id.priceTextView);
        buyButton = findViewById(R.id.buyButton);
        promoCodeButton = findViewById(R.id.promoCodeButton);
        updateButton = findViewById(R.id.updateButton);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        promoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromoCodeDialog(LicenseInfoActivity.this, new PromoCodeDialog.Listener() {
                    @Override
                    public void onAccepted() {
                        // After the promo code is accepted, the loader updates; onLoadFinished
                        // shows the updating text until the new state arrives.
                        getLoader().requestUpdate(6);
                    }
                }).show();
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoader().requestUpdate(5);
            }
        });

        // Id 0 must match getLoader(); on recreation LoaderManager reuses the existing loader and
        // delivers its last result again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for the purchase result, which may arrive in a recreated activity.
        outState.putParcelable("buyingSku", buyingSku);
    }

    /**
     * The cast holds because onCreateLoader returns a LicenseStateLoader for this id.
     */
    private LicenseStateLoader getLoader() {
        return (LicenseStateLoader) LoaderManager.getInstance(this).<LicenseState>getLoader(0);
    }

    /**
     * Called from onLoadFinished only when the state is a first load; subclasses override it to
     * log their own screen event.
     */
    void logShown(String itemId, Integer loadErrorCode) {
        analyticsEvents.logScreenLicenseInfo(itemId, loadErrorCode, origin);
    }

    @Override
    public Loader<LicenseState> onCreateLoader(int id, Bundle args) {
        return new LicenseStateLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<LicenseState> loader, LicenseState state) {
        this.state = state;

        // A null state means an update is running.
        boolean idle = state != null;
        // When idle is false, the && stops before state is read, so a null state does not throw
        // here.
        buyButton.setEnabled(idle && !state.isLicensed);
        promoCodeButton.setEnabled(idle && !state.isLicensed);
        updateButton.setEnabled(idle);
        if (!idle) {
            statusTextView.setText(R.string.license_screen_updating);
            return;
        }

        if (state.isLicensed) {
            statusTextView.setText(R.string.license_screen_licensed);
            priceTextView.setText(null);
        } else {
            if (state.isTrialActive()) {
                statusTextView.setText(getString(R.string.license_screen_trial, DaysLeftFormatter.formatDaysLeft(this, state.trialDaysLeft)));
            } else {
                statusTextView.setText(R.string.license_screen_expired);
            }

            // A null error code means the price loaded. Code 17 gets the billing-unavailable text,
            // and any other code is shown in the error message; for example, with altSkuInfo set
            // the price line shows both the sale price and the regular price.
            if (state.loadErrorCode == null) {
                // A second SKU is the regular price while the active one is on sale.
                priceTextView.setText(state.altSkuInfo == null ? state.skuInfo.getPriceText()
                        : getString(R.string.license_screen_sale_price, state.skuInfo.getPriceText(), state.altSkuInfo.getPriceText()));
            } else if (state.loadErrorCode == 17) {
                priceTextView.setText(R.string.billing_unavailable);
            } else {
                priceTextView.setText(getString(R.string.license_screen_price_error, state.loadErrorCode));
            }
        }

        // The product id is null when no SKU loaded, in which case the error code carries the
        // reason.
        if (state.firstLoad) {
            logShown(state.skuInfo != null ? state.skuInfo.getSku().getProductId() : null, state.loadErrorCode);
        }

        // A non-null update result means an update has just finished. notifyRestoredIfLicensed
        // picks the restored or not-found toast over the plain updated toast.
        if (state.keyInfoUpdateResult != null) {
            if (state.notifyRestoredIfLicensed) {
                if (state.isLicensed) {
                    analyticsEvents.logPurchaseRestored();
                    Toasts.showText(this, R.string.license_screen_restored);
                } else {
                    analyticsEvents.logPurchaseNotFound();
                    Toasts.showText(this, R.string.license_screen_not_found);
                }
            } else {
                Toasts.showText(this, R.string.license_screen_updated);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<LicenseState> loader) {
    }

    /**
     * The buy intent comes from the Play billing service, which must not be asked on the main
     * thread.
     */
    private void buy() {
        // The button stays off until onBuyIntent, so a second tap cannot start a parallel request.
        buyingSku = state.skuInfo;
        buyButton.setEnabled(false);
        final Context context = getApplicationContext();
        // Created here on the main thread, since buy() runs from a click, so the posted result is
        // handled on the main thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BillingResult<PendingIntent> result = BuyIntentOperation.buy(context, buyingSku.getSku(), null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBuyIntent(result);
                    }
                });
            }
        }).start();
    }

    private void onBuyIntent(BillingResult<PendingIntent> result) {
        // The state may have changed while the worker ran, so the button follows the current state
        // rather than simply turning back on.
        buyButton.setEnabled(state != null && !state.isLicensed);
        if (result.isOk()) {
            BillingHelper.launchBuyIntent(this, result.getPayload(), REQUEST_BUY);
        } else {
            analyticsEvents.logPurchaseError(buyingSku.getSku().getProductId(), result.getResponseCode(), origin);
            showError(result.getResponseCode());
        }
    }

    private void showError(int resultCode) {
        // Uses REQUEST_BUY as the dialog id and "purchaseError" as the fragment tag.
        new SimpleDialogFragment.Builder(REQUEST_BUY)
                .setTitle(R.string.purchase_error_title)
                .setMessage(resultCode == 17 ? R.string.billing_unavailable : R.string.purchase_error)
                .setPositiveButton(R.string.ok)
                .create()
                .show(getSupportFragmentManager(), "purchaseError");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BUY) {
            return;
        }

        BillingResult<Purchase> result = BillingHelper.parseBuyIntentResult(data);
        // buyingSku comes from the field, which onCreate restores when the activity was recreated
        // during the purchase.
        String itemId = buyingSku.getSku().getProductId();
        analyticsEvents.logPurchaseAttempt(itemId, result.getResponseCode(), origin);
        // A purchase counts only if the response is OK and the licence verifies; then the
        // add-to-cart event is logged with the order id and the licence is reloaded.
        if (result.isOk() && PurchaseVerifier.verifyLicense(this, result.getPayload())) {
            analyticsEvents.logAddToCart(itemId, buyingSku.getPrice(), buyingSku.getCurrency(), result.getPayload().getOrderId(), origin);
            getLoader().requestUpdate(5);
        } else if (!result.isSpecialError()) {
            showError(result.getResponseCode());
        }
    }
}
