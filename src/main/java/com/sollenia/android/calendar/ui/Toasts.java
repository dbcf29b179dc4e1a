/*
 * Builds long-duration toasts restyled with the app's frame background and text color, and the two
 * show helpers create and display one at once.
 */
package com.sollenia.android.calendar.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sollenia.android.calendar.R;

public class Toasts {

    public static void showText(Context context, int textResId) {
        showToast(context, context.getText(textResId));
    }

    public static void showToast(Context context, CharSequence text) {
        makeToast(context, text).show();
    }


    public static Toast makeToast(Context context, CharSequence text) {
        // The toast is built on the application context, so it keeps no reference to a context
        // passed in as an activity.
        context = context.getApplicationContext();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // Styling assumes the default toast view, whose text sits in the android.R.id.message
        // TextView.
        View view = toast.getView();
        view.setBackgroundResource(R.drawable.toast_frame);
        int textColor = ContextCompat.getColor(context, R.color.toast_text_color);
        TextView textView = (TextView) view.findViewById(android.R.id.message);
        textView.setTextColor(textColor);
        return toast;
    }
}
