/*
 * Lets the user import a widget's exported settings string, pasted into a text field or read from
 * a chosen text file, into that widget's preference store. ImportSettingsDialogFragment builds the
 * dialog from the widget id in its arguments and forwards the file picker's result to
 * handleFileResult, which fills the field. onStart clears the field on a fresh start, prefills it
 * from the clipboard and wires the import button; a successful import finishes the owner activity,
 * while a failure shows an error and keeps the dialog open. onStop reports whether the dialog
 * ended in an import or a cancel and where the text came from.
 */
package com.sollenia.android.calendar.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.ui.Toasts;
import com.sollenia.android.calendar.widgetsettings.PrefsStore;
import com.sollenia.android.calendar.widgetsettings.WidgetPreferences;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ImportSettingsDialog extends AlertDialog {

    private int widgetId;
    /**
     * True while the dialog is recreated from saved state, so onStart keeps the restored text;
     * onStop sets it back to false.
     */
    private boolean restoring;
    private EditText dataEditText;
    /**
     * Set only after a file's line has been loaded; together with imported it picks the outcome
     * event in onStop, and both are reset in onStart.
     */
    private boolean fromFile;
    private boolean imported;

    public ImportSettingsDialog(Context context, int widgetId, final ImportSettingsDialogFragment fragment) {
        super(context);
        setupView(context, widgetId, fragment);
    }

    private void setupView(final Context context, int widgetId, final ImportSettingsDialogFragment fragment) {
        this.widgetId = widgetId;

        setTitle(R.string.settings_import);

        View view = getLayoutInflater().inflate(R.layout.dialog_settings_import, null);

        this.dataEditText = view.findViewById(R.id.dataEditText);
        view.findViewById(R.id.fromFileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                try {
                    // request code 47826: pick settings file; the root SettingsActivity, a plain
                    // activity, has no fragment and receives the result itself
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, 47826);
                    } else {
                        getOwnerActivity().startActivityForResult(intent, 47826);
                    }
                } catch (ActivityNotFoundException e) {
                    ImportSettingsDialog.this.showError(getContext().getString(R.string.import_from_file_no_app));
                    AnalyticsTracker2.getInstance().event("Dialogs", "Import", "app_not_found").send();
                }
            }
        });

        setView(view);

        // handler will be set in onStart
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.import_), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    private void showError(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(message);

        dialog.setNegativeButton(R.string.close, null);
        dialog.create().show();
    }

    /**
     * The widget id travels in the fragment's arguments, so onCreateDialog can rebuild the dialog
     * whenever the fragment creates it again.
     */
    public static ImportSettingsDialogFragment newInstance(int widgetId) {
        ImportSettingsDialogFragment fragment = new ImportSettingsDialogFragment();

        Bundle args = new Bundle();
        args.putInt("widgetId", widgetId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Hands the field's text unchanged to the widget's store. On success it shows a toast and
     * finishes the owner activity; on an ImportException the error code goes both into the error
     * dialog and into an analytics label such as "code: 3", and false keeps the dialog open.
     */
    private boolean importSettings() {
        String settingsBase64 = dataEditText.getText().toString();

        WidgetSettings widgetConfig = WidgetSettingsCache.getOrLoad(getContext(), widgetId);
        WidgetPreferences prefs = widgetConfig.getOptions().getStore();

        try {
            prefs.importSettings(settingsBase64);
            Toasts.showText(getContext(), R.string.import_ok);
            getOwnerActivity().finish();
            return true;
        } catch (PrefsStore.ImportException e) {
            e.printStackTrace();

            showError(getContext().getString(R.string.import_error, e.getCode()));

            AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().event("Dialogs", "Import", "error_import");
            builder.setLabel("code: " + e.getCode());
            builder.send();

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoring = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        imported = false;
        fromFile = false;

        // Skipped when restoring, so the text the user had survives. Only clipboard text
        // containing the SETTINGS_ marker is copied in; other clipboard contents are ignored.
        if (!restoring) {
            dataEditText.setText(null);
            dataEditText.setError(null);

            ClipboardManager clipboard = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasText()) {
                String text = clipboard.getText().toString();
                if (text.contains("SETTINGS_")) {
                    dataEditText.setText(text);
                }
            }
        }

        {
            // The button's own click listener replaces the dialog's default handling, which would
            // dismiss on every click, so the dialog closes only when importSettings succeeds.
            Button btn = getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean success = importSettings();
                    if (success) {
                        imported = true;
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // imported is true only after a successful import, so every other stop is reported as
        // canceled.
        String actionName = imported ? "imported" : "canceled";
        String from = fromFile ? "file" : "clipboard";

        AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().event("Dialogs", "Import", actionName);
        builder.setLabel(from);
        builder.send();

        restoring = false;
    }

    /**
     * Ignores other request codes and cancelled picks; only the file's first line is read,
     * replacing what the field held.
     */
    public void handleFileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 47826 && resultCode == Activity.RESULT_OK) {
            try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(getContext().getContentResolver().openInputStream(data.getData())))) {
                dataEditText.setText(reader.readLine());
                fromFile = true;
            } catch (IOException e) {
                e.printStackTrace();
                showError(getContext().getString(R.string.import_from_file_error));

                // The error text is shortened before it becomes the analytics label: the exception
                // class name and a storage path prefix are abbreviated, and anything past 60
                // characters is cut, so a 75-character message becomes its first 60 characters
                // plus "...".
                String errorText = e.toString().replace("java.io.FileNotFoundException", "FileNotFoundException");
                errorText = errorText.replace("/storage/emulated/0/Android/data/", "/storage/../../data/");
                if (errorText.length() > 60) {
                    errorText = errorText.substring(0, 60) + "...";
                }

                AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().event("Dialogs", "Import", "error_read_file");
                builder.setLabel(errorText);
                builder.send();
            }
        }
    }

    /**
     * Hosts the dialog as a DialogFragment, so startActivityForResult delivers the file picker's
     * result to this fragment.
     */
    public static class ImportSettingsDialogFragment extends DialogFragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((ImportSettingsDialog) getDialog()).handleFileResult(requestCode, resultCode, data);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ImportSettingsDialog(getContext(), getArguments().getInt("widgetId"), this);
        }
    }
}
