/*
 * Receives widget action broadcasts and hands each one to the app's update queue. goAsync keeps
 * the broadcast alive until the queued update calls onDone, which finishes it.
 */
package com.sollenia.android.calendar.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollenia.android.calendar.App;

public class WidgetActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {

        final PendingResult result = goAsync();
        App.getApp(context).getWidgetManager().enqueueUpdate(intent, new AsyncWidgetUpdater.UpdateCallback() {
            @Override
            public void onDone() {
                result.finish();
            }
        });
        App.getApp(context).flushLog();
    }
}
