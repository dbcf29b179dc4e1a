/*
 * Logs each environment broadcast it receives and asks the shared widget updater to refresh
 * widgets, tagging the request "env_receiver". goAsync keeps the broadcast open until the
 * updater's callback runs.
 */
package com.sollenia.android.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.common.core.util.DebugText;
import app.log.Log2;

import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widget.WidgetUpdater;

/**
 * Broadcast receiver to handle environment events
 */
public class EnvChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.log("env_receiver", DebugText.intentToString(intent));

        final Intent widgetIntent = WidgetUpdater.createIntent(context, "env_receiver");

        // goAsync must be called inside onReceive; finish in onDone releases the broadcast, and if
        // onDone never runs it stays pending until the system times it out.
        final PendingResult pendingResult = goAsync();
        App.getApp(context).getWidgetManager().enqueueUpdate(widgetIntent, new AsyncWidgetUpdater.UpdateCallback() {
            @Override
            public void onDone() {
                pendingResult.finish();
            }
        });

        // Runs right after enqueueing, on the receiver thread, blocking up to 100 ms.
        App.getApp(context).flushLog();
    }
}
