/*
 * Builds an alert with the app theme, a title, a message and a cancel button, and makes the
 * message's links clickable once it is shown. Pressing cancel or tapping a link sends an analytics
 * event, and a link tap also dismisses the dialog. Closing it any other way sends no event.
 */
package com.sollenia.android.calendar.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.ui.views.ListenerUrlSpan;

public class NoCalendarAppDialogFactory implements DialogFactory {
    private Context context;

    public NoCalendarAppDialogFactory(Context context) {
        this.context = context;
    }

    private void trackChoice(String choice) {
        AnalyticsTracker2.getInstance().event("Dialogs", "No calendar app", choice).send();
    }

    @SuppressLint("InlinedApi")
    @Override
    public Dialog create() {
        // Wrapping the given context with the app theme gives the alert app styling whatever the
        // caller's theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));

        builder.setTitle(R.string.no_cal_app_title);

        builder.setMessage(R.string.no_cal_app_text);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackChoice("cancel");
            }
        });

        final Dialog dialog = builder.create();

        // The message TextView exists only after the dialog is shown, so link handling is set up
        // in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView messageTextView = dialog.findViewById(android.R.id.message);
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // The cast assumes the message text is Spannable. Its URL spans are wrapped with a
                // listener that reports "google_calendar" and closes the dialog.
                ListenerUrlSpan.wrapUrlSpans((Spannable) messageTextView.getText(), new ListenerUrlSpan.OnSpanClickListener() {
                    @Override
                    public void onSpanClicked(ListenerUrlSpan span) {
                        trackChoice("google_calendar");
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
