package com.sollenia.android.calendar;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view; an app targeting API 29 gets the framework's toast view
 * (a frame holding android.R.id.message) on a phone, so the host gives it one too.
 */
@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {
    /**
     * Robolectric's text toast has no view of its own; this one gets a frame holding a TextView,
     * so getView() is never null for a text toast.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        // This is the framework's id for a toast's text, so lookups by android.R.id.message in
        // getView() find it.
        message.setId(android.R.id.message);
        message.setText(text);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
        frame.addView(message);
        toast.setView(frame);
        return toast;
    }
}
