package com.sollenia.android.calendar.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.sollenia.android.calendar.R;

/**
 * The per-widget dialog (DialogActivity id 1): a dialog for the given widget that only closes.
 * Nothing in the app asks for it.
 */
public class WidgetDialogHolder implements DialogFactory {
    private Activity activity;
    private int widgetId;

    public WidgetDialogHolder(Activity activity, int widgetId) {
        this.activity = activity;
        this.widgetId = widgetId;
    }

    @Override
    public Dialog create() {
        // The button's null listener only closes the dialog. That dismissal finishes
        // DialogActivity.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
