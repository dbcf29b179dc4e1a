/*
 * Feedback dialog that turns the user's message, a generated report and an optional debug log
 * archive into an email, with a DialogFragment wrapper that rebuilds it from a screen name
 * argument. The positive button's handler is attached after show(), so a failed validation keeps
 * the dialog open, and only valid input runs sendFeedback() and then dismisses. On stop, an
 * analytics event records whether an email was created, unless the stop follows a state save.
 */
package com.sollenia.android.calendar.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.EmailSharer;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.ReportBuilder;

import java.io.File;
import java.io.IOException;

public class FeedbackDialogFactory extends AlertDialog {
    private EditText messageEditText;
    private CheckBox debugInfoCheckBox;
    /**
     * Set only after a successful send, and decides the outcome label ("email created" or
     * "canceled") reported in onStop().
     */
    private boolean emailCreated;
    private String screenName;
    /**
     * True from onSaveInstanceState() until onRestoreInstanceState(), and stops the analytics
     * event from firing for a stop that follows a state save.
     */
    private boolean instanceStateSaved;

    public FeedbackDialogFactory(Context context, String screenName) {
        super(context);
        setUp(context, screenName);
    }

    /**
     * The screen name travels in the arguments bundle, so the fragment can rebuild the dialog
     * whenever it is recreated.
     */
    public static Fragment newInstance(String screenName) {
        Fragment fragment = new Fragment();
        Bundle args = new Bundle();
        args.putString("ARG_SCREEN_NAME", screenName);
        fragment.setArguments(args);
        return fragment;
    }

    private void setUp(Context context, String screenName) {
        this.screenName = screenName;
        setTitle(R.string.feedback_dialog_title);

        View layoutView = getLayoutInflater().inflate(R.layout.dialog_feedback, null);

        // The OK button's label is put into the message text, which is then rendered as HTML.
        String messageHtml = context.getString(R.string.feedback_dialog_message, context.getString(R.string.feedback_dialog_ok));
        TextView messageTextView = layoutView.findViewById(R.id.messageTextView);
        messageTextView.setText(Html.fromHtml(messageHtml));

        messageEditText = layoutView.findViewById(R.id.messageEditText);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error set by validate().
                FeedbackDialogFactory.this.messageEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                //nop
            }
        });

        debugInfoCheckBox = layoutView.findViewById(R.id.debugInfoCheckBox);

        setView(layoutView);

        // The listeners are null here because show() attaches the positive handler straight to the
        // button, which stops AlertDialog from dismissing on every click.
        setButton(BUTTON_POSITIVE, context.getText(R.string.feedback_dialog_ok), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

        emailCreated = false;
        setCanceledOnTouchOutside(false);
    }

    private void sendFeedback() {
        StringBuilder message = new StringBuilder();
        String text = messageEditText.getText().toString();
        // Blank text adds nothing, so the body then starts with the separator line.
        if (!TextUtils.isEmpty(text)) {
            message.append(text);
            message.append("\n\n");
        }

        message.append("--------------------\n");
        try {
            // The report is appended between the two separator lines, and an IOException is
            // rethrown as an unchecked exception.
            ErrorReporter.writeReport(getContext(), message, screenName, null, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        message.append("--------------------\n\n");

        String subject = getContext().getString(R.string.app_name) + ": " + getContext().getString(R.string.feedback_email_subject);

        File logsArchive = null;
        // The archive is created only when the checkbox is ticked, and it is deleted once
        // EmailSharer.send() returns.
        if (debugInfoCheckBox.isChecked()) {
            message.append("[debug info attached]\n\n");
            logsArchive = ReportBuilder.createLogArchive(getContext());
        }

        EmailSharer.send(getContext(), subject, message.toString(), logsArchive);

        if (logsArchive != null) {
            logsArchive.delete();
        }
    }

    private boolean validate() {
        boolean result = true;

        // Ticking debug info waives the text check. Otherwise at least three characters are
        // needed, so "ok" (length 2) fails and "bug" (length 3) passes.
        if (!debugInfoCheckBox.isChecked()) {
            String message = messageEditText.getText().toString();
            if (TextUtils.isEmpty(message) || message.length() < 3) {
                result = false;
                messageEditText.setError(getContext().getText(R.string.feedback_empty_message));
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The first Back press only clears a visible validation error, and the next one goes on to
        // the default handling.
        if (messageEditText.getError() != null) {
            messageEditText.setError(null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        instanceStateSaved = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        instanceStateSaved = true;
        return super.onSaveInstanceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!instanceStateSaved) {
            AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().event("Dialogs", "Feedback", emailCreated ? "email created" : "canceled");
            builder.setLabel(screenName);
            builder.send();
        }
    }

    @Override
    public void show() {
        super.show();
        // getButton() gives the button only after the dialog has been shown, so the listener must
        // be set after super.show().
        Button positiveButton = getButton(BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    sendFeedback();
                    emailCreated = true;
                    dismiss();
                }
            }
        });
    }

    public static class Fragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity serves as the dialog's context, and the screen name comes from the
            // arguments set by newInstance().
            return new FeedbackDialogFactory(getActivity(), getArguments().getString("ARG_SCREEN_NAME"));
        }
    }
}
