/*
 * Dialog that exports one widget's settings, either as shared text or as a file attached to a
 * share intent, chosen by a radio button, with an option to include only appearance settings. The
 * nested DialogFragment rebuilds the dialog from the widget id stored in its arguments. onCreate
 * records whether saved state exists, so onStart fills in defaults only for a fresh dialog. The
 * positive button sets the exported flag, and onStop turns that flag and the chosen format into an
 * analytics event.
 */
package com.sollenia.android.calendar.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.AttachmentStore;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsExportDialog extends AlertDialog {
    private EditText nameEditText;
    private RadioButton textRadioButton;
    private CheckBox appearanceOnlyCheckBox;

    /**
     * True when the dialog was recreated from saved state. It keeps onStart from overwriting the
     * restored inputs and is cleared in onStop.
     */
    private boolean restoredState;
    /**
     * Set only after exportSettings returns from the positive button. It is reset in each onStart
     * and reported in onStop.
     */
    private boolean exported;
    private int widgetId;

    public SettingsExportDialog(Context context, int widgetId) {
        super(context);
        setupView(context, widgetId);
    }

    /**
     * Each run of non-word characters in the name becomes one underscore, so "My widget (v2)" maps
     * to "My_widget_v2_.settings.txt" in the app's files directory.
     */
    private File getSettingsFile(String name) {
        return new File(getContext().getFilesDir(), name.replaceAll("\\W+", "_") + ".settings.txt");
    }

    /**
     * Any earlier file with the same sanitized name is replaced. The file is then turned into a
     * Uri through AttachmentStore, committed, and sent via a chooser with the raw name as both
     * subject and text. A write failure is rethrown unchecked before anything is shared.
     */
    private void exportToFile(String name, String text) {
        File target = getSettingsFile(name);
        if (target.exists()) {
            target.delete();
        }

        try {
            FileWriter writer = new FileWriter(target);
            writer.append(text);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        AttachmentStore attachmentStore = new AttachmentStore(getContext());
        Uri attachment = attachmentStore.attach(target);
        attachmentStore.commit();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, name);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);

        getContext().startActivity(Intent.createChooser(intent, getContext().getText(R.string.settings_export)));
    }

    private void setupView(Context context, int widgetId) {
        this.widgetId = widgetId;

        setTitle(R.string.settings_export);
        View v = getLayoutInflater().inflate(R.layout.dialog_settings_export, null);

        nameEditText = v.findViewById(R.id.nameEditText);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Export is only possible with a non-empty name
                String name = nameEditText.getText().toString();
                // setText in onStart also triggers this callback, so the button state follows the
                // default name from the start.
                Button okButton = getButton(BUTTON_POSITIVE);
                okButton.setEnabled(!TextUtils.isEmpty(name));
            }
        });
        textRadioButton = v.findViewById(R.id.textRadioButton);
        appearanceOnlyCheckBox = v.findViewById(R.id.appearanceOnlyCheckBox);

        setView(v);

        setButton(BUTTON_POSITIVE, context.getText(R.string.export),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exportSettings();
                        exported = true;
                    }
                });

        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
    }

    private void shareText(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        getContext().startActivity(Intent.createChooser(intent, getContext().getText(R.string.settings_export)));
    }

    /**
     * Returns the fragment wrapper, not this dialog. The widget id travels in its arguments under
     * "widgetId", so a recreated fragment rebuilds the dialog for the same widget.
     */
    public static SettingsExportDialogFragment newInstance(int widgetId) {
        SettingsExportDialogFragment fragment = new SettingsExportDialogFragment();

        Bundle args = new Bundle();
        args.putInt("widgetId", widgetId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The settings text comes from the widget's settings store through WidgetSettingsCache, and
     * the checkbox limits it to appearance settings. The text option shares it inline; otherwise
     * it goes through a file.
     */
    private void exportSettings() {
        String name = nameEditText.getText().toString();
        String text = WidgetSettingsCache.getOrLoad(getContext(), widgetId).getOptions().getStore().exportSettings(appearanceOnlyCheckBox.isChecked());

        if (textRadioButton.isChecked()) {
            shareText(name, text);
        } else {
            exportToFile(name, text);
        }
    }

    /**
     * A fixed US locale keeps the digits ASCII. The result is year, month and day, an underscore,
     * hour, minute and second, then "_calendar_widget".
     */
    private String defaultFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date now = new Date();
        return dateFormat.format(now) + "_calendar_widget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredState = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        exported = false;

        // A fresh dialog gets a timestamped name, the text format and all settings. A restored
        // dialog keeps what the user had entered.
        if (!restoredState) {
            nameEditText.setText(defaultFileName());
            textRadioButton.setChecked(true);
            appearanceOnlyCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        restoredState = false;

        // The label combines format and option, for example "file_appearance" for a file export of
        // appearance settings only. The state "exported" or "canceled" is the event's third
        // argument.
        String state = exported ? "exported" : "canceled";
        String format = textRadioButton.isChecked() ? "text" : "file";
        if (appearanceOnlyCheckBox.isChecked()) {
            format += "_appearance";
        }

        AnalyticsTracker2.HitBuilder hb = AnalyticsTracker2.getInstance().event("Dialogs", "Export", state);
        hb.setLabel(format);
        hb.send();
    }

    public static class SettingsExportDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            return new SettingsExportDialog(getContext(), args.getInt("widgetId"));
        }
    }
}
