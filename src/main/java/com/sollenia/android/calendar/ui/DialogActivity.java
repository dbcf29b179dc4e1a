/*
 * Hosts a single non-cancelable dialog, chosen by id, in an activity of its own, and finishes the
 * activity when the dialog is dismissed. createIntent starts it in a new task with the dialog id;
 * onCreate maps that id through createDialogFactory to a factory and shows the dialog the factory
 * builds.
 */
package com.sollenia.android.calendar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.ui.dialogs.DialogFactory;
import com.sollenia.android.calendar.ui.dialogs.NoCalendarAppDialogFactory;
import com.sollenia.android.calendar.ui.dialogs.WidgetDialogHolder;

public class DialogActivity extends Activity {

    /**
     * Read from the "widgetId" extra, defaulting to 0; only dialog 1 uses it.
     */
    private int widgetId;

    public static Intent createIntent(Context context, int dialogId) {
        final Intent intent = new Intent(context, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialogId", dialogId);
        return intent;
    }

    private DialogFactory createDialogFactory(int dialogId) {
        DialogFactory dialogHolder;
        // Id 1 is the widget dialog and id 2 the no-calendar-app dialog; any other id, including
        // the default 0, throws IllegalArgumentException.
        switch (dialogId) {
            case 1: {
                dialogHolder = new WidgetDialogHolder(this, widgetId);
                break;
            }
            case 2: {
                dialogHolder = new NoCalendarAppDialogFactory(this);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown dialog id: " + dialogId);
        }
        return dialogHolder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        widgetId = getIntent().getIntExtra("widgetId", 0);

        final int dialogId = getIntent().getIntExtra("dialogId", 0);
        final DialogFactory dialogHolder = createDialogFactory(dialogId);
        final Dialog dialog = dialogHolder.create();
        // The user cannot dismiss the dialog with back or an outside tap, so the activity closes
        // only when the dialog's own actions dismiss it.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getApp(this).flushLog();
    }
}
