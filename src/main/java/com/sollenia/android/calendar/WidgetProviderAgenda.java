/*
 * Widget receiver identical to its parent except that its default layout is AGENDA.
 */
package com.sollenia.android.calendar;

import com.sollenia.android.calendar.widget.WidgetLayout;

public class WidgetProviderAgenda extends WidgetProvider {

    @Override
    protected WidgetLayout getLayout() {
        return WidgetLayout.AGENDA;
    }
}
