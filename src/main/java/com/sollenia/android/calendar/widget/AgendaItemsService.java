/*
 * Supplies the agenda list of each home-screen widget with a RemoteViewsFactory. It reads the
 * widget id from the binding intent and reuses one factory per id for the life of the process,
 * through a static map shared by every instance of the service.
 */
package com.sollenia.android.calendar.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AgendaItemsService extends RemoteViewsService {

    /**
     * Keyed by widget id. Nothing here ever removes an entry, so each factory and the settings it
     * holds stay cached.
     */
    private static final SparseArray<AgendaRemoteViewsFactory> factories = new SparseArray<>();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // One factory per widget, created and looked up under the lock.
        synchronized (factories) {
            AgendaRemoteViewsFactory factory = factories.get(widgetId);
            if(factory== null){
                factory  = new AgendaRemoteViewsFactory(getApplicationContext(), widgetId);
                factories.put(widgetId, factory);
            }
            return factory;
        }
    }
}
