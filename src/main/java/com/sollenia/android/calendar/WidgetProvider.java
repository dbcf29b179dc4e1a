/*
 * Widget broadcast receiver that logs each intent, pulls widget ids from its extras, and turns
 * update and deleted actions into update work on the shared widget updater. The work is tagged
 * "provider" and carries the default layout code from getLayout, which subclasses override to
 * reuse this receiver. goAsync keeps the broadcast open until the updater calls back; any other
 * action is only logged.
 */
package com.sollenia.android.calendar;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import lib.common.core.util.DebugText;
import app.log.Log2;

import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widget.WidgetUpdater;

/**
 * Provides widget functionality.
 */
public class WidgetProvider extends BroadcastReceiver {

    /**
     * Prefers the non-empty id array, then a single id; without either extra, including when
     * extras is null, it returns null, which is passed on unchanged.
     */
    private int[] getWidgetIds(Bundle extras) {
        if (extras != null) {
            int ids[] = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if ((ids != null) && (ids.length > 0)) {
                return ids;
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                return new int[] {extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)};
            }
        }
        return null;
    }

    protected WidgetLayout getLayout() {
        return WidgetLayout.MONTH_AGENDA;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.log("provider", DebugText.intentToString(intent));

        int[] widgetIds = getWidgetIds(intent.getExtras());

        String action = intent.getAction();

        String workerAction;
        switch (action) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                workerAction = "update";
                break;
            case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                workerAction = "delete";
                break;
            // Any other action gets no widget work, only logging and a log flush.
            default:
                workerAction = null;
        }

        if (workerAction != null) {
            Intent widgetIntent = WidgetUpdater.createIntent(context, workerAction,"provider", widgetIds);
            // The layout code comes from the subclass's getLayout, so one receiver serves each
            // widget type.
            widgetIntent.putExtra("defaultLayout", getLayout().getCode());

            // Released by finish in onDone; until then the broadcast stays open.
            final PendingResult pendingResult = goAsync();
            App.getApp(context).getWidgetManager().enqueueUpdate(widgetIntent, new AsyncWidgetUpdater.UpdateCallback() {
                @Override
                public void onDone() {
                    pendingResult.finish();
                }
            });
        }

        // Runs for every action, after any enqueueing, waiting up to 100 ms.
        App.getApp(context).flushLog();
    }
}
