/*
 * Builds the expired-trial alert entirely in the constructor: a title, a summary message and an
 * inflated extra layout. Its positive button sends the user to the app's market page through
 * MarketLauncher, and its negative button only closes the dialog. Callers just construct it and
 * show it.
 */
package com.sollenia.android.calendar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.MarketLauncher;

/**
 * Tells the user that the trial period is over, with a button to the app's market page.
 */
public class LicenseNoticeDialog extends AlertDialog {

    public LicenseNoticeDialog(final Context context, int widgetId) {
        super(context);
        setTitle(R.string.trial_period_expired);
        setMessage(context.getText(R.string.trial_period_expired_summary));
        setView(getLayoutInflater().inflate(R.layout.license_warning, null));
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MarketLauncher.open(context);
            }
        });
        // A null listener leaves the button with AlertDialog's default action, which is to
        // dismiss.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.close), (DialogInterface.OnClickListener) null);
    }
}
