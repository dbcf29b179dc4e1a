/*
 * Widget receiver identical to its parent except that its default layout is MONTH.
 */
package com.sollenia.android.calendar;

import com.sollenia.android.calendar.widget.WidgetLayout;

public class WidgetProviderMonth extends WidgetProvider {

    @Override
    protected WidgetLayout getLayout() {
        return WidgetLayout.MONTH;
    }
}
