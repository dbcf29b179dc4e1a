/*
 * Carries out widget actions delivered as broadcast intents built by createIntent. dispatch
 * resolves the target ids against the active widgets and runs performAction for each.
 * performAction loads or creates the widget's settings, stamps the current time, runs the action
 * and saves. After the loop, dispatch logs timing, reschedules a single wake-up alarm, and enables
 * the environment-change receiver only while widgets exist. Month moves and updates end in
 * updateWidget, which refreshes events, rebuilds the views and notifies the agenda list.
 */
package com.sollenia.android.calendar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.Keep;

import app.log.Log2;

import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.EnvChangedReceiver;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.AnalyticsTracker2.HitBuilder;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.ui.settings.SettingsActivity;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import app.BundleUtil;
import lib.common.core.util.DebugText;

import java.util.Arrays;
import java.util.Calendar;

public class WidgetUpdater {

    private Context context;
    private AppWidgetManager appWidgetManager;

    private WidgetUpdater(Context context) {
        this.context = context;
    }

    /**
     * The action is stored both as a prefixed intent action and as an extra. Pending-intent
     * matching ignores extras, so the distinct intent action keeps pending intents for different
     * actions apart. With no ids, the "widgetIds" extra is left out, and dispatch then targets
     * every active widget.
     */
    public static Intent createIntent(Context ctx, String action, String caller, int... ids) {
        Intent intent = new Intent(ctx, WidgetActionReceiver.class);
        intent.setAction("WidgetUpdater.ACTION_" + action);
        intent.putExtra("action", action);
        intent.putExtra("caller", caller);

        if (ids != null && ids.length > 0)
            intent.putExtra("widgetIds", ids);

        return intent;
    }

    /**
     * Defaults the action to "update".
     */
    public static Intent createIntent(Context ctx, String caller, int... ids) {
        return createIntent(ctx, "update", caller, ids);
    }

    /**
     * Records whether this is the first widget ever added, logs the addition, and creates fresh
     * settings through the cache.
     */
    private WidgetSettings addWidget(int widgetId, WidgetLayout layout) {

        boolean first = InstallInfo.requireInstance().recordFirstWidget();

        AnalyticsTracker2 analyticsTracker = AnalyticsTracker2.getInstance();
        HitBuilder hit = analyticsTracker.event("Widget action", "Added", first ? "first" : "subsequent");
        hit.setDimension(8, layout.toString());
        hit.send();

        new AnalyticsEvents(context).logWidgetAdded(layout, first);


        Log2.log("updater", String.format("Widget added: id = %s; layout = %s", widgetId, layout));

        return WidgetSettingsCache.create(context, widgetId, layout);
    }

    /**
     * A new instance per intent, so appWidgetManager is resolved again for each dispatch.
     */
    static void handle(Context context, Intent intent) {
        new WidgetUpdater(context).dispatch(intent);
    }

    private void dispatch(Intent intent) {
        String action = null;
        int[] ids = null;

        long time = System.nanoTime();

        RemoteConfig.activate(context);

        try {
            Log2.log("updater", DebugText.intentToString(intent));

            if (appWidgetManager == null)
                appWidgetManager = AppWidgetManager.getInstance(context);

            // Sorted so that the binarySearch below gives correct results.
            int[] activeIds = WidgetIds.getAllWidgetIds(context);
            Arrays.sort(activeIds);

            action = intent.getStringExtra("action");

            ids = intent.getIntArrayExtra("widgetIds");

            if (ids == null)
                ids = activeIds;

            int success = 0;
            for (int id : ids) {
                // An id that is not active is still processed for "delete" and skipped silently
                // when the caller is "provider". For any other caller it throws, which aborts the
                // whole batch into the catch block and skips the alarm and receiver steps.
                if (Arrays.binarySearch(activeIds, id) < 0) {
                    if (!"delete".equals(action)) {
                        String caller = intent.getStringExtra("caller");
                        String msg = String.format("id = %s, caller = %s (activeIds = %s)", id, caller, Arrays.toString(activeIds));
                        if ("provider".equals(caller))
                            continue;
                        else
                            throw new WidgetNotActiveException(msg);
                    }
                }

                // Only actions that return true are counted. An "update" skipped for lack of a
                // default layout returns false.
                if (performAction(id, action, intent.getExtras()))
                    success++;
            }

            time = DebugText.elapsedMillis(System.nanoTime() - time);

            String label = String.valueOf(success);
            AnalyticsTracker2 analyticsTracker = AnalyticsTracker2.getInstance();
            HitBuilder hit = analyticsTracker.eventWithValue("Widget action [0.01%]", action, label, time);

            // The layout dimension is added only for a single successful non-delete action, when
            // the widget's settings still exist.
            if (ids.length == 1 && success == 1 && !"delete".equals(action)) {
                WidgetSettings widgetSettings = WidgetSettingsCache.getOrLoad(context, ids[0]);
                hit.setDimension(8, widgetSettings.getLayout().toString());
            }

            hit.setSampleRate(0.01f);
            hit.send();

            // Uses all active ids rather than the requested ones, so the alarm and the receiver
            // state reflect every widget.
            scheduleAlarm(activeIds);
            TrialManager.updateIfPaid(context, 3);
            setReceiverEnabled(activeIds.length > 0);
        } catch (Exception error) {
            String reason = "Error handling intent: " + DebugText.intentToString(intent);
            Exception e = new Exception(reason, error);
            ErrorReporter.getInstance().report(e, ids);

            new AnalyticsEvents(context).logThrowable(error, "widget_service");

            AnalyticsTracker2.getInstance().exception(error, "service/" + action, false).send();
        }

        App.getApp(context).flushLog();
    }

    /**
     * The interaction timeout is extended in every case. The month moves only when
     * showExpiredIfNeeded returns false.
     */
    private void showCurrentMonth(WidgetSettings widgetSettings) {
        widgetSettings.extendInteractionTimeout();

        if (!TrialManager.showExpiredIfNeeded(context)) {
            widgetSettings.moveToCurrentMonth();
            updateWidget(widgetSettings);

            logUsage("Current month", widgetSettings.getLayout());
        }
    }

    private void openEvent(WidgetSettings widgetSettings, int eventId, long beginDate, long endDate) {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(context)) {
            logUsage("Open event", widgetSettings.getLayout());
            CalendarEvents.openEvent(context, eventId, beginDate, endDate);
        }
    }

    private void openCalendar(WidgetSettings widgetSettings, long beginDate, boolean agenda) {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(context)) {
            String eventName = agenda ? "Open calendar (agenda)" : "Open calendar";
            logUsage(eventName, widgetSettings.getLayout());

            CalendarEvents.openDay(context, beginDate);
        }
    }

    private void logUsage(String eventName, WidgetLayout layout) {
        AnalyticsTracker2 analyticsTracker = AnalyticsTracker2.getInstance();
        HitBuilder hit = analyticsTracker.event("Widget usage [b]", eventName, null);
        hit.asBehavior();
        hit.setDimension(8, layout.toString());
        hit.send();
    }

    /**
     * Compares with the current setting first, so the component state is changed only when it
     * differs. DONT_KILL_APP keeps the app process running.
     */
    private void setReceiverEnabled(boolean enabled) {
        final int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName receiver = new ComponentName(context, EnvChangedReceiver.class);
        PackageManager pm = context.getPackageManager();

        if (state != pm.getComponentEnabledSetting(receiver)) {
            Log2.log("updater", (enabled? "enable": "disable") + " receiver: " + receiver.getShortClassName());
            pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Picks the earliest interaction timeout among widgets that are away from the current month
     * and set to return to it. With none, Long.MAX_VALUE leaves the next full hour as the limit.
     */
    private void scheduleAlarm(int[] widgetIds) {
        long interactionTimeout = Long.MAX_VALUE;
        for (int id : widgetIds) {
            WidgetSettings widgetSettings = WidgetSettingsCache.getOrLoad(context, id);
            if (widgetSettings != null) {
                if (!widgetSettings.isActiveMonthCurrent() && widgetSettings.getOptions().isReturnToCurrentMonth()) {
                    if (widgetSettings.getInteractionTimeout() < interactionTimeout) {
                        interactionTimeout = widgetSettings.getInteractionTimeout();
                    }
                }
            }
        }

        //Wake up at the next full hour at the latest
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.HOUR_OF_DAY, 1);

        // For example, at 14:20 with an earliest timeout of 14:45, the alarm is set for 14:45:05.
        // With no timeout it is 15:00:05 after the 5 s added below.
        long alarmTime = Math.min(interactionTimeout, cal.getTimeInMillis());

        alarmTime += 5000;


        // Resolves to the overload whose caller is "alarm": action "update" with no ids, so the
        // alarm updates every active widget. Request code 0 with the same intent means each call
        // replaces the previous alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, createIntent(context, "alarm"), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC does not wake a sleeping device. With no widgets left, the alarm is cancelled.
        if (widgetIds.length > 0)
            am.set(AlarmManager.RTC, alarmTime, alarmIntent);
        else
            am.cancel(alarmIntent);
    }

    /**
     * Returns true when the action ran, false when an update was skipped. Any failure is rethrown
     * wrapped with the action, the id and an extras dump.
     */
    private boolean performAction(int widgetId, String action, Bundle extras) {

        try {
            WidgetLayout defaultLayout = null;
            // The default layout comes only from the extras; without the key it stays null.
            if (extras.containsKey("defaultLayout"))
                defaultLayout = WidgetLayout.fromCode(extras.getInt("defaultLayout"));

            if ("delete".equals(action)) {
                WidgetSettingsCache.delete(context, widgetId);

                AnalyticsTracker2 analyticsTracker = AnalyticsTracker2.getInstance();
                HitBuilder hit = analyticsTracker.event("Widget action", "Removed", null);
                hit.setDimension(8, defaultLayout.toString());
                hit.send();

                new AnalyticsEvents(context).logWidgetRemoved(defaultLayout);

                return true;
            }

            WidgetSettings widgetSettings = WidgetSettingsCache.getOrLoad(context, widgetId);

            // Missing settings: an "update" with a default layout creates the widget's settings,
            // an "update" without one is skipped, and any other action throws
            // SettingsNotFoundException.
            if (widgetSettings == null) {
                if ("update".equals(action)) {
                    if (defaultLayout != null)
                        widgetSettings = addWidget(widgetId, defaultLayout);
                    else {
                        Log2.log("updater", "Def layout is not determined. Skip update (widgetId=" + widgetId + ")");
                        return false;
                    }
                } else {
                    throw new SettingsNotFoundException("widgetId = " + widgetId);
                }
            }

            // After a settings change, options are reloaded before rendering and the interaction
            // timeout is extended.
            if (extras.getBoolean("settingsUpdated", false)) {
                widgetSettings.reloadOptions();
                widgetSettings.extendInteractionTimeout();
            }

            long now;

            // With test events on, now is the 15th of the current month at the current time of
            // day.
            if (widgetSettings.getOptions().isShowTestEvents()) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 15);

                now = cal.getTimeInMillis();
            } else {
                now = System.currentTimeMillis();
            }

            widgetSettings.setNow(now);

            // Every action except a plain update is logged as an interaction.
            if (!"update".equals(action))
                new AnalyticsEvents(context).logWidgetInteraction(action, widgetSettings.getLayout());

            switch (action) {
                case "next_month":
                    showNextMonth(widgetSettings);
                    break;
                case "prev_month":
                    showPrevMonth(widgetSettings);
                    break;
                case "curr_month":
                    showCurrentMonth(widgetSettings);
                    break;
                case "settings":
                    openSettings(widgetSettings);
                    break;
                case "cal_app":
                case "cal_app_agenda":
                    // Both calendar actions open the day given by beginDate; only the analytics
                    // label differs.
                    openCalendar(widgetSettings, extras.getLong("beginDate"), "cal_app_agenda".equals(action));
                    break;
                case "cal_app_event":
                    openEvent(widgetSettings, extras.getInt("eventId"), extras.getLong("eventBeginDate"), extras.getLong("eventEndDate"));
                    break;
                case "update":
                    updateWidget(widgetSettings);
                    break;
                default:
                    throw new RuntimeException("Unknown action: " + action);
            }

            // Saved after every action that completes, so changes the action made to the settings
            // are persisted.
            widgetSettings.save();

            return true;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error performing action: action = %s, widgetId = %s, extras: %s", action, widgetId, BundleUtil.dump(extras, false)), e);
        }
    }

    private void showNextMonth(WidgetSettings widgetSettings) {
        widgetSettings.extendInteractionTimeout();

        if (!TrialManager.showExpiredIfNeeded(context)) {
            widgetSettings.moveToNextMonth();
            updateWidget(widgetSettings);

            logUsage("Next month", widgetSettings.getLayout());
        }
    }

    private void showPrevMonth(WidgetSettings widgetSettings) {
        widgetSettings.extendInteractionTimeout();

        if (!TrialManager.showExpiredIfNeeded(context)) {
            widgetSettings.moveToPreviousMonth();
            updateWidget(widgetSettings);

            logUsage("Previous month", widgetSettings.getLayout());
        }
    }

    private void openSettings(WidgetSettings widgetSettings) {
        widgetSettings.extendInteractionTimeout();

        SettingsActivity.start(context, widgetSettings.getWidgetId());
    }

    /**
     * If the interaction timeout has passed and the widget is away from the current month with the
     * return option on, it moves back and is saved before rendering.
     */
    private void updateWidget(WidgetSettings widgetSettings) {
        if (System.currentTimeMillis() > widgetSettings.getInteractionTimeout()) {
            if (!widgetSettings.isActiveMonthCurrent() && widgetSettings.getOptions().isReturnToCurrentMonth()) {
                widgetSettings.moveToCurrentMonth();
                widgetSettings.save();
            }
        }

        widgetSettings.refreshEvents();

        RemoteViews widgetViews = CalendarWidgetBuilder.buildWidget(context, widgetSettings);
        // Notifying the list makes its factory run onDataSetChanged and build a new snapshot from
        // the refreshed events.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetSettings.getWidgetId(), R.id.agendaListView);

        appWidgetManager.updateAppWidget(widgetSettings.getWidgetId(), widgetViews);
    }

    @Keep
    public static class SettingsNotFoundException extends RuntimeException implements AnalyticsTracker2.Describable {
        SettingsNotFoundException(String message) {
            super(message);
        }

        @Override
        public String getDescription() {
            return "SettingsNotFoundException";
        }
    }

    /**
     * Thrown by dispatch for inactive ids unless the caller is "provider". Like
     * SettingsNotFoundException, it carries a fixed description.
     */
    @Keep
    public static class WidgetNotActiveException extends RuntimeException implements AnalyticsTracker2.Describable {
        WidgetNotActiveException(String message) {
            super(message);
        }

        @Override
        public String getDescription() {
            return "WidgetNotActiveException";
        }
    }
}
