/*
 * A ScrollView that reports its new bounds to one optional listener after each layout pass in
 * which its size or position changed. Passes with no change are not reported.
 */
package com.sollenia.android.calendar.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewWithListeners extends ScrollView {

    public interface OnLayoutChangedListener {
        void onLayoutChanged(int left, int top, int right, int bottom);
    }

    private OnLayoutChangedListener layoutListener;

    public ScrollViewWithListeners(Context context) {
        super(context);
    }

    public ScrollViewWithListeners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithListeners(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs API 21, the level at which ScrollView gained the constructor that takes a default
     * style resource.
     */
    @TargetApi(21)
    public ScrollViewWithListeners(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass lays out the children first, so the listener sees the finished layout.
        super.onLayout(changed, l, t, r, b);
        if (!changed)
            return;

        if (layoutListener != null) {
            layoutListener.onLayoutChanged(l, t, r, b);
        }
    }

    /**
     * Only one listener is kept, so a later call replaces it and null turns reporting off.
     */
    public void setOnLayoutChangedListener(OnLayoutChangedListener layoutListener) {
        this.layoutListener = layoutListener;
    }
}
