/*
 * Frame layout that caps its measured width and can force a fixed aspect ratio. The XML
 * constructor reads max width, ratio width and ratio height from styleable indices 0 to 2. The
 * plain constructor sets no cap and no ratio. onMeasure first clamps the width spec and then, when
 * both ratio parts are non-zero, measures with exact width and derived height.
 */
package com.sollenia.android.calendar.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sollenia.android.calendar.StyleResources;

public class MaxWidthFrameLayout extends FrameLayout {
    private final int maxWidth;
    private final int ratioWidth;
    private final int ratioHeight;

    public MaxWidthFrameLayout(Context context) {
        super(context);
        // Integer.MAX_VALUE is never below a spec size, so the width is not capped.
        maxWidth = Integer.MAX_VALUE;
        ratioWidth = 0;
        ratioHeight = 0;
    }

    public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleResources.Styleable.MaxWidthFrameLayout);
        maxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
        ratioWidth = a.getInt(1, 0);
        ratioHeight = a.getInt(2, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the incoming mode. With maxWidth 600, a spec of AT_MOST 1080 becomes AT_MOST 600.
        if (maxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        if (ratioWidth != 0 && ratioHeight != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division, so width 600 with ratio 16:9 gives 337. The incoming height spec
            // is ignored in this branch.
            int height = width * ratioHeight / ratioWidth;
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
