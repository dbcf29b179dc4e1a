/*
 * Runs every widget command on the IntentService worker thread, one intent at a time. Callers
 * build intents with buildIntent, giving an action, a caller tag and optionally widget ids.
 * onHandleIntent resolves those ids against the active widgets and runs performAction for each. It
 * then reschedules the next alarm, asks TrialManager to refresh license state and turns two
 * receivers on or off. performAction loads or creates the widget's WidgetSettings, applies the
 * navigation or launch action, redraws through refreshWidget and saves the settings. Failures are
 * wrapped, reported to ErrorReporter and analytics, and stop the processing of the rest of the
 * intent.
 */
package com.sollenia.android.calendar.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.Keep;
import android.widget.RemoteViews;

import app.BundleUtil;
import app.log.Log2;
import lib.common.core.util.DebugText;
import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.EnvChangedReceiver;
import com.sollenia.android.calendar.PackageAddedReceiver;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.helper.AnalyticsEvents;
import com.sollenia.android.calendar.ui.settings.SettingsActivity;

import java.util.Arrays;
import java.util.Calendar;

public class WidgetService extends IntentService
{
    private static final String TAG = "WidgetService";

    /**
     * Obtained on the first intent and reused for later ones.
     */
    private AppWidgetManager appWidgetManager;

    public WidgetService()
    {
        super("widget_update");
    }

    /**
     * The action is also written into the intent's action string, so intents for different actions
     * do not compare equal and the PendingIntents for each action stay separate. A null or empty
     * id list leaves the extra out, which onHandleIntent reads as every active widget.
     */
    public static Intent buildIntent(Context context, String action, String caller, int... widgetIds)
    {
        Intent intent = new Intent(context, WidgetService.class);
        intent.setAction("com.sollenia.android.calendar.widget.WidgetService.ACTION_" + action);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_DEBUG_CALLER, caller);
        if (widgetIds != null && widgetIds.length > 0) {
            intent.putExtra(EXTRA_WIDGET_IDS, widgetIds);
        }
        return intent;
    }

    public static void updateWidgets(Context context, String caller, int... widgetIds)
    {
        WidgetService.startUpdate(context, ACTION_UPDATE, caller, widgetIds);
    }

    public static void startUpdate(Context context, String action, String caller, int... widgetIds)
    {
        Intent intent = buildIntent(context, action, caller, widgetIds);
        context.startService(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        App.getApp(this).flushLog();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        long startTimeNanos = System.nanoTime();
        RemoteConfig.activate(this);

        int[] widgetIds = null;
        String actionName = null;
        try {
            Log2.log("service", DebugText.intentToString(intent));
            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }

            int[] activeIds = WidgetIds.getAllWidgetIds(this);
            // Sorted so the loop below can use binarySearch.
            Arrays.sort(activeIds);

            actionName = intent.getStringExtra(EXTRA_ACTION);
            // An intent with no action extra is treated as an update when its action string is
            // ACTION_PREFIX followed by 0.
            if (actionName == null && (ACTION_PREFIX + 0).equals(intent.getAction())) {
                actionName = ACTION_UPDATE;
            }

            widgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
            // No explicit ids means every active widget.
            if (widgetIds == null) {
                widgetIds = activeIds;
            }

            int actionCount = 0;
            for (int id : widgetIds) {
                // Deletes are let through for inactive ids, because a removed widget is no longer
                // in the active list.
                if (Arrays.binarySearch(activeIds, id) >= 0 || ACTION_DELETE.equals(actionName)) {
                    if (performAction(id, actionName, intent.getExtras())) {
                        actionCount++;
                    }
                } else {
                    String message = String.format("id = %s, caller = %s (activeIds = %s)",
                                                   id, intent.getStringExtra(EXTRA_DEBUG_CALLER), Arrays.toString(activeIds));
                    // Stale ids from the provider caller are skipped without error. From any other
                    // caller the exception ends the loop, and the catch below then skips the
                    // alarm, trial and receiver steps for this intent.
                    if (!CALLER_PROVIDER.equals(intent.getStringExtra(EXTRA_DEBUG_CALLER))) {
                        throw new WidgetNotActiveException(message);
                    }
                }
            }

            long duration = DebugText.elapsedMillis(System.nanoTime() - startTimeNanos);
            String actionResult = String.valueOf(actionCount);
            AnalyticsTracker2.HitBuilder builder = AnalyticsTracker2.getInstance().eventWithValue("Widget action [0.01%]", actionName, actionResult, duration);
            // The layout dimension is added only for a single successful non-delete action, where
            // that one widget's settings exist.
            if (widgetIds.length == 1 && actionCount == 1 && !ACTION_DELETE.equals(actionName)) {
                WidgetSettings widgetSettings = WidgetSettingsCache.getOrLoad(this, widgetIds[0]);
                builder.setDimension(8, widgetSettings.getLayout().toString());
            }
            builder.setSampleRate(0.01f);
            builder.send();

            // Runs after the actions so the alarm reflects any interaction timeouts they just
            // extended.
            scheduleUpdate(activeIds);
            TrialManager.updateIfPaid(this, 3);
            // The receivers stay enabled only while at least one widget exists.
            setReceiversEnabled(activeIds.length > 0);
        } catch (Exception exception) {
            // widgetIds is still null here if the failure came before the ids were read.
            ErrorReporter.getInstance().report(new Exception("Error handling intent: " + DebugText.intentToString(intent), exception), widgetIds);
            AnalyticsTracker2.getInstance().exception(exception, "service/" + actionName, false).send();
        }
    }

    /**
     * Returns true when the action ran, and false when an update reaches a widget that has no
     * settings and no default layout to create them from. Any exception is rethrown wrapped with
     * the action, the id and a dump of the extras.
     */
    private boolean performAction(int widgetId, String actionName, Bundle extras)
    {
        try {
            WidgetLayout defaultLayout = null;
            // The default layout comes only from the extras, as a code decoded by
            // WidgetLayout.fromCode.
            if (extras.containsKey(EXTRA_DEFAULT_LAYOUT)) {
                int defaultLayoutCode = extras.getInt(EXTRA_DEFAULT_LAYOUT);
                defaultLayout = WidgetLayout.fromCode(defaultLayoutCode);
            }

            if (ACTION_DELETE.equals(actionName)) {
                WidgetSettingsCache.delete(this, widgetId);
                AnalyticsTracker2.getInstance().event("Widget action", "Removed", null).setDimension(8, defaultLayout.toString()).send();
                new AnalyticsEvents(this).logWidgetRemoved(defaultLayout);
                return true;
            } else {
                WidgetSettings widgetSettings = WidgetSettingsCache.getOrLoad(this, widgetId);
                // Missing settings are an error for every action except update, and an update
                // creates them only when a default layout was supplied.
                if (widgetSettings == null) {
                    if (!ACTION_UPDATE.equals(actionName)) {
                        throw new SettingsNotFoundException("widgetId = " + widgetId);
                    }
                    if (defaultLayout != null) {
                        widgetSettings = addWidget(widgetId, defaultLayout);
                    } else {
                        Log2.log("service", "Def layout is not determined. Skip update (widgetId=" + widgetId + ")");
                        return false;
                    }
                }

                // KeyInfoUpdateService sets this when license state changes; it forces fresh
                // options and restarts the interaction timeout.
                if (extras.getBoolean(WidgetService.EXTRA_SETTINGS_UPDATED, false)) {
                    widgetSettings.reloadOptions();
                    widgetSettings.extendInteractionTimeout();
                }

                long currTimeMillis;
                // setNow gets either the real time or, when test events are shown, the 15th of the
                // current month at the current time of day.
                if (widgetSettings.getOptions().isShowTestEvents()) {
                    // fixed day of the current month
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DATE, 15);
                    currTimeMillis = calendar.getTimeInMillis();
                } else {
                    currTimeMillis = System.currentTimeMillis();
                }
                widgetSettings.setNow(currTimeMillis);

                // Updates are not logged as interactions.
                if (!ACTION_UPDATE.equals(actionName)) {
                    new AnalyticsEvents(this).logWidgetInteraction(actionName, widgetSettings.getLayout());
                }

                switch (actionName) {
                case ACTION_UPDATE:
                    refreshWidget(widgetSettings);
                    break;
                case ACTION_LEFT:
                    moveToPreviousMonth(widgetSettings);
                    break;
                case ACTION_RIGHT:
                    moveToNextMonth(widgetSettings);
                    break;
                case ACTION_CENTER:
                    moveToCurrentMonth(widgetSettings);
                    break;
                case ACTION_SETTINGS:
                    openSettings(widgetSettings);
                    break;
                case ACTION_CAL_APP:
                case ACTION_CAL_APP_AGENDA:
                    long beginDate = extras.getLong("beginDate");
                    openCalendar(widgetSettings, beginDate, ACTION_CAL_APP_AGENDA.equals(actionName));
                    break;
                case ACTION_CAL_APP_EVENT:
                    openEvent(widgetSettings,
                              extras.getInt("eventId"),
                              extras.getLong("eventBeginDate"),
                              extras.getLong("eventEndDate"));
                    break;
                default:
                    // Any action string not listed here fails, and the wrapper below reports it.
                    throw new RuntimeException("Unknown action: " + actionName);
                }

                // Saved after the action so month moves and timeouts persist.
                widgetSettings.save();
                return true;
            }
        } catch (Exception e) {
            throw new RuntimeException(
                String.format("Error performing action: action = %s, widgetId = %s, extras: %s", actionName, widgetId, BundleUtil.dump(extras, false)), e);
        }
    }

    private WidgetSettings addWidget(int widgetId, WidgetLayout layout)
    {
        // recordFirstWidget's result labels this addition in analytics as the first widget or a
        // later one.
        boolean firstWidget = InstallInfo.requireInstance().recordFirstWidget();
        AnalyticsTracker2.getInstance().event("Widget action", "Added", firstWidget ? "first" : "subsequent").setDimension(8, layout.toString()).send();
        new AnalyticsEvents(this).logWidgetAdded(layout, firstWidget);

        Log2.log("service", String.format("Widget added: id = %s; layout = %s", widgetId, layout));
        return WidgetSettingsCache.create(this, widgetId, layout);
    }

    /**
     * Each navigation handler first extends the interaction timeout and stops there if
     * TrialManager shows the expired notice; otherwise it moves the month, redraws and logs usage.
     */
    private void moveToPreviousMonth(WidgetSettings widgetSettings)
    {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(this)) {
            widgetSettings.moveToPreviousMonth();
            refreshWidget(widgetSettings);
            trackUsage("Previous month", widgetSettings.getLayout());
        }
    }

    private void moveToNextMonth(WidgetSettings widgetSettings)
    {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(this)) {
            widgetSettings.moveToNextMonth();
            refreshWidget(widgetSettings);
            trackUsage("Next month", widgetSettings.getLayout());
        }
    }

    private void moveToCurrentMonth(WidgetSettings widgetSettings)
    {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(this)) {
            widgetSettings.moveToCurrentMonth();
            refreshWidget(widgetSettings);
            trackUsage("Current month", widgetSettings.getLayout());
        }
    }

    /**
     * Opening settings is not gated by the trial check.
     */
    private void openSettings(WidgetSettings widgetSettings)
    {
        widgetSettings.extendInteractionTimeout();
        SettingsActivity.start(this, widgetSettings.getWidgetId());
    }

    /**
     * beginDate comes from the extras, and a missing value reads as 0; the agenda flag changes
     * only the usage label.
     */
    private void openCalendar(WidgetSettings widgetSettings, long beginDate, boolean agenda)
    {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(this)) {
            String action = "Open calendar";
            if (agenda) {
                action += " (agenda)";
            }
            trackUsage(action, widgetSettings.getLayout());
            CalendarEvents.openDay(this, beginDate);
        }
    }

    private void openEvent(WidgetSettings widgetSettings, int eventId, long begin, long end)
    {
        widgetSettings.extendInteractionTimeout();
        if (!TrialManager.showExpiredIfNeeded(this)) {
            trackUsage("Open event", widgetSettings.getLayout());
            CalendarEvents.openEvent(this, eventId, begin, end);
        }
    }

    /**
     * Before drawing, a widget left on another month past its interaction timeout goes back to the
     * current month if its options allow, and that move is saved at once. The agenda list data is
     * invalidated before updateAppWidget so the list reloads along with the new views.
     */
    private void refreshWidget(WidgetSettings widgetSettings)
    {
        long currTime = System.currentTimeMillis();
        if (currTime > widgetSettings.getInteractionTimeout() && !widgetSettings.isActiveMonthCurrent()) {
            if (widgetSettings.getOptions().isReturnToCurrentMonth()) {
                widgetSettings.moveToCurrentMonth();
                widgetSettings.save();
            }
        }
        widgetSettings.refreshEvents();
        RemoteViews widgetView = CalendarWidgetBuilder.buildWidget(this, widgetSettings);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetSettings.getWidgetId(), R.id.agendaListView);
        appWidgetManager.updateAppWidget(widgetSettings.getWidgetId(), widgetView);
    }

    private void trackUsage(String action, WidgetLayout widgetLayout)
    {
        AnalyticsTracker2.getInstance().event("Widget usage [b]", action, null).asBehavior().setDimension(8, widgetLayout.toString()).send();
    }

    /**
     * Schedules the next update at whichever comes first, plus five seconds: the earliest
     * interaction timeout among widgets that will return to the current month, or the next full
     * hour. Example: at 14:37, with one such widget timing out at 14:50:00, the alarm is set for
     * 14:50:05; with none it is 15:00:05.
     */
    private void scheduleUpdate(int[] activeIds)
    {
        long time = Long.MAX_VALUE;
        for (int id : activeIds) {
            WidgetSettings widgetSettings = WidgetSettingsCache.getOrLoad(this, id);
            // Only a widget showing another month with return enabled can need a redraw before the
            // hour.
            if (widgetSettings != null && !widgetSettings.isActiveMonthCurrent() && widgetSettings.getOptions().isReturnToCurrentMonth() && widgetSettings.getInteractionTimeout() < time) {
                time = widgetSettings.getInteractionTimeout();
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        time = Math.min(time, calendar.getTimeInMillis()) + 5000; // Add 5 seconds

        // The request code and intent are the same each time, so FLAG_UPDATE_CURRENT and set
        // replace the previous alarm instead of adding a second one; an RTC alarm does not wake
        // the device.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, buildIntent(this, ACTION_UPDATE, "alarm"), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (activeIds.length > 0) {
            alarmManager.set(AlarmManager.RTC, time, pendingIntent);
        } else {
            // With no widgets left, the pending alarm is cancelled.
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Writes each receiver's state only when it differs from the current setting; a never-set
     * component reports the default state, so the first call always writes. DONT_KILL_APP keeps
     * the running process alive through the change.
     */
    private void setReceiversEnabled(boolean enabled)
    {
        int enabledState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName packageAddedReceiverName = new ComponentName(this, PackageAddedReceiver.class);
        ComponentName envChangedReceiverName = new ComponentName(this, EnvChangedReceiver.class);
        PackageManager packageManager = getPackageManager();
        if (enabledState != packageManager.getComponentEnabledSetting(packageAddedReceiverName)) {
            Log2.log("service", (enabled ? "enable" : "disable") + " receiver: " + packageAddedReceiverName.getShortClassName());
            packageManager.setComponentEnabledSetting(packageAddedReceiverName, enabledState, PackageManager.DONT_KILL_APP);
        }
        if (enabledState != packageManager.getComponentEnabledSetting(envChangedReceiverName)) {
            Log2.log("service", (enabled ? "enable" : "disable") + " receiver: " + envChangedReceiverName.getShortClassName());
            packageManager.setComponentEnabledSetting(envChangedReceiverName, enabledState, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Caller tag whose stale widget ids onHandleIntent tolerates.
     */
    public static final String CALLER_PROVIDER = "provider";

    public static final String ACTION_PREFIX = "com.sollenia.android.calendar.WidgetService." + "ACTION_";
    /**
     * Action names travel in EXTRA_ACTION and select the branch in performAction.
     */
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_LEFT = "prev_month";
    public static final String ACTION_RIGHT = "next_month";
    public static final String ACTION_CENTER = "curr_month";
    public static final String ACTION_SETTINGS = "settings";
    public static final String ACTION_CAL_APP = "cal_app";
    public static final String ACTION_CAL_APP_AGENDA = "cal_app_agenda";
    public static final String ACTION_CAL_APP_EVENT = "cal_app_event";

    public static final String EXTRA_ACTION = "action";
    /**
     * Integer layout code, decoded with WidgetLayout.fromCode.
     */
    public static final String EXTRA_DEFAULT_LAYOUT = "defaultLayout";
    public static final String EXTRA_DEBUG_CALLER = "caller";
    public static final String EXTRA_WIDGET_IDS = "widgetIds";
    public static final String EXTRA_SETTINGS_UPDATED = "settingsUpdated";

    @Keep
    public static class WidgetNotActiveException extends RuntimeException implements AnalyticsTracker2.Describable
    {
        WidgetNotActiveException(String message)
        {
            super(message);
        }

        @Override
        public String getDescription()
        {
            return "WidgetNotActiveException";
        }

    }

    /**
     * Thrown when a non-update action finds no saved settings for the widget.
     */
    @Keep
    public static class SettingsNotFoundException extends RuntimeException implements AnalyticsTracker2.Describable
    {
        SettingsNotFoundException(String message)
        {
            super(message);
        }

        @Override
        public String getDescription()
        {
            return "SettingsNotFoundException";
        }
    }
}
