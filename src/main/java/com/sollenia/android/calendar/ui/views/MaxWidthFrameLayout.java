/*
 * A FrameLayout that caps its measured width at a pixel limit and can force a fixed aspect ratio.
 * Both settings are read from XML attributes. The one-argument constructor leaves the width
 * uncapped and the ratio off.
 */
package com.sollenia.android.calendar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sollenia.android.calendar.R;

public class MaxWidthFrameLayout extends FrameLayout {

	private final int maxWidth;
	private final int aspectWidth;
	private final int aspectHeight;
	
	public MaxWidthFrameLayout(Context context) {
		super(context);
		maxWidth = Integer.MAX_VALUE;
		aspectWidth = 0;
		aspectHeight = 0;
	}

	public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attrArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthFrameLayout);
		maxWidth = attrArray.getDimensionPixelSize(R.styleable.MaxWidthFrameLayout_maxFrameWidth, Integer.MAX_VALUE);
		aspectWidth = attrArray.getInt(R.styleable.MaxWidthFrameLayout_aspectWidth, 0);
		aspectHeight = attrArray.getInt(R.styleable.MaxWidthFrameLayout_aspectHeight, 0);

		attrArray.recycle();
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxW = maxWidth;
		// Only the size is capped and the parent's mode is kept, so EXACTLY 1080 with a 600 cap
		// becomes EXACTLY 600.
		if (maxW < MeasureSpec.getSize(widthMeasureSpec)) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.getMode(widthMeasureSpec));
		}
		
		// A ratio applies only when both parts are nonzero. Width becomes exact and height is
		// derived by integer division, so width 600 at 16:9 gives height 337.
		if (aspectWidth != 0 && aspectHeight != 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = w * aspectHeight / aspectWidth;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
