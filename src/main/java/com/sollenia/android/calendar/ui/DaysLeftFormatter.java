/*
 * Turns a count of remaining trial days into a localized plural string that includes the count.
 */
package com.sollenia.android.calendar.ui;

import android.content.Context;

import com.sollenia.android.calendar.R;

public class DaysLeftFormatter {

    public static String formatDaysLeft(Context context, int daysLeft) {
        return context.getResources().getQuantityString(R.plurals.days_left, daysLeft, daysLeft);
    }
}
