/*
 * Scroll view that reports its new bounds to one optional listener after each layout pass in which
 * they changed. Setting a listener replaces the previous one, and null removes it.
 */
package com.sollenia.android.calendar.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewWithListeners extends ScrollView {
    private OnLayoutChangedListener layoutListener;

    public interface OnLayoutChangedListener {
        void onLayoutChanged(int left, int top, int right, int bottom);
    }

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
     * The four-argument ScrollView constructor exists only from Lollipop on, hence the API
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollViewWithListeners(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Base layout runs first, so children are already placed when the listener is called.
        super.onLayout(changed, left, top, right, bottom);
        // changed is true only when size or position differs from the last layout. Coordinates are
        // relative to the parent.
        if (changed && layoutListener != null) {
            layoutListener.onLayoutChanged(left, top, right, bottom);
        }
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        this.layoutListener = listener;
    }
}
