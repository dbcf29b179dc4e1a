/*
 * Dialog preference that stores one int per key: 1 for auto mode, 2 for dynamic mode, or else an
 * ARGB color built from a palette color and a transparency slider. onCreateDialogView looks up the
 * widgets, onBindDialogView checks the radio matching colorMode and loads the palette and slider,
 * and a positive close packs the widgets back into colorMode and persists it. In auto and dynamic
 * modes the dialog previews the color already saved for this key in the widget settings store. The
 * auto and dynamic radios appear only when their label attributes are non-empty, and the palette
 * and slider appear only in manual mode.
 */
package com.sollenia.android.calendar.settings.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.widgetsettings.WidgetPreferences;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;
import com.sollenia.android.calendar.utils.colorpicker.ColorPickerPalette;

/**
 * Hold a color and a transparency percent, or one of the auto (1) and dynamic (2) modes
 */
public class ColorPreference extends DialogPreference implements ColorChangeListener {

    // dialog contents
    private SeekBar seekBar;
    private TextView percentText;
    private RadioGroup radioGroup;
    private RadioButton autoRadio;
    private RadioButton dynamicRadio;
    private RadioButton manualRadio;
    private ColorPickerPalette palette;
    private ScrollView scrollView;

    /**
     * Radio labels read from the primaryText and secondaryText attributes. An empty or missing
     * label hides its radio, and if both are missing the whole group is hidden.
     */
    private CharSequence autoLabel, dynamicLabel;
    /**
     * Holds either mode 1 or 2, or a full ARGB color. setColorMode keeps it in step with the
     * persisted int.
     */
    private int colorMode;
    /**
     * Requested palette visibility, kept so it can be applied once the dialog views exist. Even
     * when this is true, the palette stays hidden outside manual mode.
     */
    private boolean paletteVisible;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPreference);
            autoLabel = a.getText(R.styleable.ColorPreference_primaryText);
            dynamicLabel = a.getText(R.styleable.ColorPreference_secondaryText);
            a.recycle();
        }

        initDialog();
    }

    public ColorPreference(Context context) {
        super(context, null);
        initDialog();
    }

    private void initDialog() {
        paletteVisible = true;
        setDialogTitle(getTitle());
        setDialogLayoutResource(R.layout.color_preference);
    }

    private void updatePercentText() {
        // Each seek bar step is ten percent, so progress 7 shows 70.
        percentText.setText(getContext().getString(R.string.percent, seekBar.getProgress() * 10));
    }

    private void applyColor(int color) {
        palette.setSelectedColor(makeOpaque(color));
        seekBar.setProgress(alphaToPercent(getAlpha(color)));
        updatePercentText();
    }

    /**
     * Color.BLACK is 0xFF000000, so the OR sets the alpha byte to 255 and keeps the RGB. This lets
     * the palette match a saved color that is partly transparent.
     */
    private int makeOpaque(int color) {
        return Color.BLACK | color;
    }

    private void updateVisibility() {
        boolean hasAuto = !TextUtils.isEmpty(autoLabel);
        boolean hasDynamic = !TextUtils.isEmpty(dynamicLabel);
        if (!hasAuto && !hasDynamic) {
            // no label, no selection between auto & dynamic
            radioGroup.setVisibility(View.GONE);
        } else {
            // show selection
            radioGroup.setVisibility(View.VISIBLE);
            autoRadio.setVisibility(hasAuto ? View.VISIBLE : View.GONE);
            dynamicRadio.setVisibility(hasDynamic ? View.VISIBLE : View.GONE);
        }
        setPaletteVisible(paletteVisible);

        int visibility = manualRadio.isChecked() ? View.VISIBLE : View.GONE;
        seekBar.setVisibility(visibility);
        percentText.setVisibility(visibility);
    }

    /**
     * Modes 1 and 2 are not colors, so the preview falls back to the int saved for this key. Any
     * other mode is already the color itself.
     */
    private int getPreviewColor() {
        int mode = colorMode;
        if (mode == 1 || mode == 2) {
            mode = getSavedColor();
        }
        return mode;
    }

    private int getAlpha(int color) {
        return Color.alpha(color);
    }

    /**
     * Gets the store tied to this preference's SharedPreferences and reads the int under the id
     * that store gives for this preference's key.
     */
    private int getSavedColor() {
        WidgetPreferences settingsStore = WidgetSettingsCache.getByPreferences(getSharedPreferences()).getOptions().getStore();
        return settingsStore.getInt(settingsStore.getKeyId(getKey()));
    }

    /**
     * Maps a slider step to an alpha byte. Step 10 gives 255, step 5 gives round(127.5) = 128, and
     * step 0 gives 0.
     */
    private int percentToAlpha(int percent) {
        return Math.round(percent * 25.5f);
    }

    /**
     * Reverses percentToAlpha, rounding to the nearest step. Alpha 128 gives round(5.02) = 5, and
     * alpha 255 gives 10.
     */
    private int alphaToPercent(int alpha) {
        return Math.round(alpha / 25.5f);
    }

    private void saveSelection() {
        if (autoRadio.isChecked()) {
            setColorMode(1);
        } else if (dynamicRadio.isChecked()) {
            setColorMode(2);
        } else {
            // Packs the slider alpha into the top byte over the palette's RGB. For example,
            // progress 5 with palette 0xFF3366CC gives 0x80000000 | 0x003366CC = 0x803366CC.
            setColorMode(percentToAlpha(seekBar.getProgress()) << 24 | (palette.getColor() & 0x00ffffff));
        }
    }

    @Override
    public void setColorMode(int color) {
        colorMode = color;
        persistInt(colorMode);
    }

    public void setPaletteVisible(boolean visible) {
        paletteVisible = visible;
        if (palette != null) {
            // Reads manualRadio, which exists whenever palette does, because onCreateDialogView
            // assigns both.
            int visibility = visible && manualRadio.isChecked() ? View.VISIBLE : View.GONE;
            palette.setVisibility(visibility);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The radio is restored from colorMode before applyColor and updateVisibility, because
        // updateVisibility reads manualRadio to decide what to show.
        if (colorMode == 1) {
            autoRadio.setChecked(true);
        } else if (colorMode == 2) {
            dynamicRadio.setChecked(true);
        } else {
            manualRadio.setChecked(true);
        }

        applyColor(getPreviewColor());
        updateVisibility();
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // This listener is registered before the radio fields are assigned. It first fires from
        // onBindDialogView's setChecked, and by then those fields are set.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (autoRadio.isChecked() || dynamicRadio.isChecked()) {
                    // Switching to auto or dynamic reloads the palette and slider from the saved
                    // color, discarding any manual edits still in the widgets.
                    applyColor(getSavedColor());
                }
                updateVisibility();
                if (manualRadio.isChecked()) {
                    // make sure the palette is visible by scrolling to the bottom
                    Handler handler = new Handler();
                    // The delay gives the newly visible palette time to be laid out, so scrolling
                    // to the bottom then brings it into view.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 500);
                }
            }
        });

        autoRadio = (RadioButton) view.findViewById(R.id.autoRadioButton);
        autoRadio.setText(autoLabel);
        dynamicRadio = (RadioButton) view.findViewById(R.id.dynamicRadioButton);
        dynamicRadio.setText(dynamicLabel);
        manualRadio = (RadioButton) view.findViewById(R.id.manualRadioButton);

        palette = (ColorPickerPalette) view.findViewById(R.id.colorPickerPalette);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePercentText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        percentText = (TextView) view.findViewById(R.id.textView);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves colorMode and the stored value unchanged, and the widgets
        // reload from colorMode on the next bind.
        if (positiveResult) {
            saveSelection();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersisted, Object defaultValue) {
        if (restorePersisted) {
            // With nothing persisted this gives 0, which is neither mode. It is therefore treated
            // as manual black with zero alpha.
            colorMode = getPersistedInt(0);
        } else {
            colorMode = (Integer) defaultValue;
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        setDialogTitle(getTitle());
    }
}
