/*
 * Builds a widget's error layout with two buttons. The settings button broadcasts a "settings"
 * action to the widget action receiver for this widget; the report button launches the intent the
 * caller passed in as an activity. Both pending intents use the widget id as their request code,
 * so each widget keeps its own pair.
 */
package com.sollenia.android.calendar.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.sollenia.android.calendar.R;

public class ErrorViewBuilder {

    private int widgetId;
    private Context context;
    private Intent intent;

    private ErrorViewBuilder(Context context, int widgetId, Intent intent)
    {
        this.context = context;
        this.widgetId = widgetId;
        this.intent = intent;
    }

    private PendingIntent actionPendingIntent(String action)
    {
        return actionPendingIntent(action, null);
    }

    private PendingIntent actionPendingIntent(String action, Bundle extra)
    {
        Intent intent = WidgetUpdater.createIntent(context, action, "widget_error", widgetId);
        if (extra != null)
            intent.putExtras(extra);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent, so the
        // latest extras win.
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews buildViews()
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_error);

        rv.setOnClickPendingIntent(R.id.settingsButton, actionPendingIntent("settings"));
        rv.setOnClickPendingIntent(R.id.sendReportButton, PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return rv;
    }

    public static RemoteViews build(Context context, int widgetId, Intent intent)
    {
        return new ErrorViewBuilder(context, widgetId, intent).buildViews();
    }
}
