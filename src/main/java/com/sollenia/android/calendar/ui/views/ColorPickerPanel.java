/*
 * Pairs a color wheel with a hex text field so each reflects the other. Wheel changes rewrite the
 * hex text, and any typed text that parses as hex is pushed back to the wheel as an opaque color.
 * Both views come from the inflated layout, so buildLayout must run before the other methods touch
 * them.
 */
package com.sollenia.android.calendar.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenia.android.calendar.R;

public class ColorPickerPanel extends LinearLayout {

	private ColorPickerWheel colorWheel;
	private TextView hexEdit;
	
	public ColorPickerPanel(Context context) {
		super(context);
		buildLayout();
	}

	private void buildLayout() {
		setOrientation(LinearLayout.VERTICAL);
		
		inflate(getContext(), R.layout.color_picker_custom, this);
		
		colorWheel = (ColorPickerWheel)findViewById(R.id.wheel);
		colorWheel.setListener(new ColorPickerWheel.OnColorChangedListener() {
			@Override
			public void onColorChanged() {
				updateHexText(colorWheel.getColor());
			}
		});

		hexEdit = (TextView)findViewById(R.id.hexTextEdit);
		hexEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Only the low 24 bits of the parsed value are kept and alpha is forced to
					// opaque, so "80ff00" becomes 0xff80ff00; text that is not hex throws and the
					// wheel is left unchanged.
					int newColor = 0xff000000 | (0x00ffffff & Integer.parseInt(s.toString(), 16));
					colorWheel.setColor(newColor);
				} catch (NumberFormatException e) {
					// incomplete or invalid hex input is ignored
				} 
				
			}
		});
	}

	private void updateHexText(int color) {
		// Drops alpha and zero-pads to six lowercase hex digits, so 0xff00a0ff shows as "00a0ff".
		hexEdit.setText(String.format("%06x", color & 0x00ffffff));
	}
	
	public int getColor() {
		return colorWheel.getColor();
	}

	public void setColor(int color) {
		colorWheel.setColor(color);
		updateHexText(color);
	}
}
