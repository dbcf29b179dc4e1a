/*
 * Non-cancelable permission alert with two modes: with fromSettings it offers to open the app's
 * system settings page, otherwise it shows a request button. Each button leads to report(), which
 * logs the choice, sends analytics events and then calls the ActionListener with a retry flag and
 * the don't-show-again state. An optional checkbox supplies that state. The nested Fragment
 * rebuilds the dialog from its arguments and casts the host activity to ActionListener.
 */
package com.sollenia.android.calendar.ui.promocode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;

import app.log.Log2;

public class PermissionDialog extends AlertDialog {
    private ActionListener callback;
    private CheckBox dontShowAgainCheckbox;
    /**
     * Selects settings mode, which also changes the event name and the type label in report().
     */
    private boolean fromSettings;

    PermissionDialog(Context context, ActionListener callback,
                     boolean fromSettings, boolean showDontShowAgain) {
        super(context);
        setUp(callback, fromSettings, showDontShowAgain);
    }

    public static Fragment newInstance(boolean fromSettings, boolean showDontShowAgain) {
        Fragment fragment = new Fragment();
        Bundle args = new Bundle();
        args.putBoolean("fromSettings", fromSettings);
        args.putBoolean("dontShowAgainCheckbox", showDontShowAgain);
        fragment.setArguments(args);
        return fragment;
    }

    private void setUp(ActionListener callback, boolean fromSettings, boolean showDontShowAgain) {
        this.callback = callback;
        this.fromSettings = fromSettings;

        setTitle(R.string.perm_dialog_title);

        int actionButtonTextResId;
        DialogInterface.OnClickListener actionListener;
        String messageStr = getContext().getText(R.string.perm_dialog_message).toString();
        if (fromSettings) {
            actionButtonTextResId = R.string.perm_dialog_settings;
            // In settings mode an extra sentence is added after the base message, separated by a
            // space.
            messageStr += " " + getContext().getText(R.string.perm_dialog_message_settings).toString();

            actionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this package's application details screen through a "package" URI,
                    // then reports with retry=false.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    getContext().startActivity(i);
                    report(false, "settings");
                }
            };

        } else {
            actionButtonTextResId = R.string.perm_dialog_request;
            actionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request mode only reports retry=true, leaving any permission request to the
                    // ActionListener.
                    report(true, "request");
                }
            };
        }

        setButton(BUTTON_NEGATIVE, getContext().getText(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(false, "close");
                    }
                }
        );

        if (showDontShowAgain) {
            dontShowAgainCheckbox = new CheckBox(getContext());
            dontShowAgainCheckbox.setText(R.string.dont_show_again);
            float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts 16dp to pixels, so a density of 2.0 gives 32px, used on the left, top and
            // right with no bottom spacing.
            int padding = Math.round(16 * scale);
            setView(dontShowAgainCheckbox, padding, padding, padding, 0);
        }

        setButton(BUTTON_POSITIVE, getContext().getText(actionButtonTextResId), actionListener);
        setMessage(messageStr);

        setCancelable(false);
    }

    private void report(boolean retry, String action) {
        String dontShowLabel;
        boolean dontShow;
        // Without the checkbox, dontShow is false and the label reads "dontShow: null", so logs
        // and analytics tell it apart from an unticked box.
        if (dontShowAgainCheckbox != null) {
            if (dontShowAgainCheckbox.isChecked()) {
                dontShow = true;
                dontShowLabel = "dontShow: true";
            } else {
                dontShow = false;
                dontShowLabel = "dontShow: false";
            }
        } else {
            dontShow = false;
            dontShowLabel = "dontShow: null";
        }

        String event = "Permission";
        if (fromSettings) {
            // For example, closing in settings mode sends the event "Permission
            // (never_show_again)" with action "close".
            event += " (never_show_again)";
        }

        // For example, this logs "close (type=manual, dontShow: true)" under the "no_perm_dialog"
        // tag.
        Log2.log("no_perm_dialog", String.format("%s (type=%s, %s)",
                action, fromSettings ? "manual" : "regular", dontShowLabel));

        AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().event("Dialogs", event, action);
        builder.setLabel(dontShowLabel);
        builder.send();

        new AnalyticsEvents(getContext()).logDialogNoPerm(fromSettings, action, dontShow);

        // The listener runs only after the log entry and both analytics calls.
        callback.onChoice(retry, dontShow);
    }

    public interface ActionListener {
        void onChoice(boolean retry, boolean dontShowAgain);
    }


    public static class Fragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host activity must implement ActionListener, or this cast throws
            // ClassCastException.
            ActionListener callback = (ActionListener) getActivity();
            // The fragment hands its own flag (true by default) to the dialog, over the dialog's.
            setCancelable(false);
            return new PermissionDialog(getContext(), callback,
                    getArguments().getBoolean("fromSettings"),
                    getArguments().getBoolean("dontShowAgainCheckbox")
            );
        }
    }
}
