package com.sollenia.android.calendar.ui.settings.preferences;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.ui.views.ColorPickerPalette;
import com.sollenia.android.calendar.ui.views.ColorPickerPanel;

/**
 * The dialog of a ColorPreference (R.layout.dialog_color): "auto" (the stored value 1, offered when
 * the preference has a primary text) or a palette colour with an opacity in steps of ten percent.
 * The palette's custom cell opens a ColorPickerPanel (wheel and hex field).
 */
public class ColorPreferenceFragment extends PreferenceDialogFragmentCompat {
    private RadioGroup radioGroup;
    private RadioButton autoRadio;
    private ColorPickerPalette palette;
    private SeekBar seekBar;
    private TextView percentText;

    private ColorPreference getColorPreference() {
        // This fragment must only be attached to a ColorPreference, or the cast throws.
        return (ColorPreference) getPreference();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final ColorPreference preference = getColorPreference();

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        autoRadio = (RadioButton) view.findViewById(R.id.autoRadioButton);
        RadioButton manualRadio = (RadioButton) view.findViewById(R.id.manualRadioButton);
        TextView autoText = (TextView) view.findViewById(R.id.autoTextView);
        palette = (ColorPickerPalette) view.findViewById(R.id.colorPickerPalette);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        percentText = (TextView) view.findViewById(R.id.textView);

        // Only a preference with an auto colour names its auto choice; the others get no choice.
        boolean hasAuto = !TextUtils.isEmpty(preference.getPrimaryText());
        radioGroup.setVisibility(hasAuto ? View.VISIBLE : View.GONE);
        // When hasAuto is false the group is hidden, so these texts are set but never seen.
        autoRadio.setText(preference.getPrimaryText());
        autoText.setText(preference.getSecondaryText());
        autoText.setVisibility(hasAuto && !TextUtils.isEmpty(preference.getSecondaryText()) ? View.VISIBLE : View.GONE);

        int color = preference.getSelectedColor();
        // 1 means auto only when auto is offered. Otherwise it is an ordinary colour and shows as
        // 0xFF000001.
        boolean auto = hasAuto && color == 1;
        if (auto) {
            autoRadio.setChecked(true);
            // The dialog previews the colour auto stands for.
            color = preference.getColorFromSettings();
        } else {
            manualRadio.setChecked(true);
        }

        // The palette always gets an opaque colour, since opacity is held by the seek bar.
        // 0x803366CC shows as 0xFF3366CC.
        palette.setColor(Color.BLACK | color);
        // Without a licence only the opacity may change: the palette is greyed out.
        palette.setEnabled(preference.isColorEnabled());
        palette.setListener(new ColorPickerPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected() {
                // A disabled palette takes no taps, so this comes only while it is enabled.
                showCustomColorPicker();
            }
        });

        // Eleven steps, 0 to 10, each ten percent.
        seekBar.setMax(10);
        // Alpha 0–255 maps onto those steps at 25.5 per step. Alpha 0x80 (128) gives 5.02, which
        // rounds to 5; 0xFF gives 10.
        seekBar.setProgress(Math.round(Color.alpha(color) / 25.5f));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePercentText();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Called once here, because the listener fires only on later changes.
        updatePercentText();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateVisibility();
            }
        });
        // Applies the initial radio choice before any change event arrives.
        updateVisibility();
    }

    private void updatePercentText() {
        // Step 7 reads as 70 percent.
        percentText.setText(getString(R.string.opacity_percent, seekBar.getProgress() * 10));
    }

    private void updateVisibility() {
        // Palette and opacity apply only to a chosen colour, not to auto.
        int visibility = autoRadio.isChecked() ? View.GONE : View.VISIBLE;
        palette.setVisibility(visibility);
        seekBar.setVisibility(visibility);
        percentText.setVisibility(visibility);
    }

    private void showCustomColorPicker() {
        final ColorPickerPanel panel = new ColorPickerPanel(getContext());
        // The panel starts from the palette colour. OK writes the result back; Cancel leaves the
        // palette unchanged.
        panel.setColor(palette.getColor());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.custom_color)
                .setView(panel)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        palette.setColor(panel.getColor());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel or any other dismissal leaves the stored value untouched.
        if (!positiveResult) {
            return;
        }
        ColorPreference preference = getColorPreference();
        int value;
        if (autoRadio.isChecked()) {
            // This is the same 1 that onBindDialogView reads back as auto.
            value = 1;
        } else {
            // Alpha from the seek bar; RGB from the palette, or the stored RGB while the palette
            // is locked. Progress 5 with 0xFF3366CC gives 0x803366CC.
            int rgb = preference.isColorEnabled() ? palette.getColor() : preference.getSelectedColor();
            // The mask drops the palette's own alpha, so only the seek bar sets opacity. Step 0
            // gives alpha 0, fully transparent.
            value = Math.round(seekBar.getProgress() * 25.5f) << 24 | (rgb & 0x00ffffff);
        }
        // The change listener can veto the value; it is stored only when the listener returns
        // true.
        if (preference.callChangeListener(value)) {
            preference.setSelectedColor(value);
        }
    }
}
