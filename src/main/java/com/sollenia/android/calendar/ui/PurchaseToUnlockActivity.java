/*
 * Licence screen for a locked option: start passes the option's key as the origin, onCreate swaps
 * title and message after the base setup, and logShown logs its own event.
 */
package com.sollenia.android.calendar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollenia.android.calendar.R;

/**
 * The licence screen opened from a locked option; the option's key is the analytics origin.
 */
public class PurchaseToUnlockActivity extends LicenseInfoActivity {

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, unlike in the base start.
     */
    public static void start(Context context, String prefKey) {
        Intent intent = new Intent(context, PurchaseToUnlockActivity.class);
        intent.putExtra(EXTRA_ORIGIN, prefKey);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the base onCreate finds messageTextView.
        super.onCreate(savedInstanceState);
        setTitle(R.string.purchase_to_unlock_title);
        messageTextView.setText(R.string.purchase_to_unlock_message);
    }

    @Override
    void logShown(String itemId, Integer loadErrorCode) {
        analyticsEvents.logDialogPurchaseToUnlock(itemId, loadErrorCode, origin);
    }
}
