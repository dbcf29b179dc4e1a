/*
 * Finds the app widget receivers in this app and gathers the IDs of every placed widget across all
 * of them. The receiver list is looked up from the package manager once and cached in a static
 * field for the life of the process. getAllWidgetIds combines that list with the widget manager's
 * per-receiver ID lists.
 */
package com.sollenia.android.calendar.helper;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class WidgetIds {

    private static ComponentName[] widgetComponents;

    /**
     * Works in two passes: first it fetches each receiver's IDs and adds up their count, then it
     * copies them into one array of that size. For example, IDs {3, 7} and {12} give {3, 7, 12};
     * no receivers or no widgets give an empty array.
     */
    public static int[] getAllWidgetIds(Context context) {
        ComponentName[] components = getWidgetComponents(context);
        int[][] componentIds = new int[components.length][];
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        int totalIds = 0;
        for (int i = 0; i < components.length; i++) {
            int[] ids = mgr.getAppWidgetIds(components[i]);
            componentIds[i] = ids;
            totalIds += ids.length;
        }

        int[] widgetIds = new int[totalIds];
        int concatOffset = 0;
        for (int[] ids : componentIds) {
            System.arraycopy(ids, 0, widgetIds, concatOffset, ids.length);
            concatOffset += ids.length;
        }

        return widgetIds;
    }

    /**
     * The null check runs again inside the lock, so two threads that both see null run the query
     * only once.
     */
    public static ComponentName[] getWidgetComponents(Context context) {
        if (widgetComponents == null) {
            synchronized (WidgetIds.class) {
                if (widgetComponents == null) {
                    widgetComponents = queryWidgetComponents(context);
                }
            }
        }

        return widgetComponents;
    }

    /**
     * Matches broadcast receivers in this package that handle ACTION_APPWIDGET_UPDATE; an empty
     * result gives an empty array.
     */
    private static ComponentName[] queryWidgetComponents(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        ComponentName[] componentNames = new ComponentName[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            String name = infos.get(i).activityInfo.name;
            componentNames[i] = new ComponentName(context, name);
        }

        return componentNames;
    }
}
