/*
 * Applies per-widget actions for the calendar home-screen widgets, one intent at a time on the
 * IntentService worker thread. Callers build intents through buildIntent, startAction or
 * requestUpdate with an action name, a caller tag and optional widget ids. onHandleIntent checks
 * the ids against the active widget list and passes each to performAction, which dispatches to
 * month navigation, opening the calendar or settings, updating or deleting. Changes go through
 * WidgetSettings from WidgetSettingsCache, which are saved and then rendered by
 * CalendarWidgetBuilder into RemoteViews. After each intent it sends a timing hit, schedules the
 * next update alarm, calls TrialManager and enables the receivers only while widgets exist.
 */
package com.sollenia.android.calendar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.BundleUtil;
import app.log.Log2;
import lib.common.core.util.DebugText;
import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.widget.CalendarWidgetBuilder;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.util.Arrays;
import java.util.Calendar;

public class WidgetService extends IntentService
{
	private static final String TAG = WidgetService.class.getSimpleName();

	/**
	 * Fetched on the first handled intent and reused for later ones.
	 */
	private AppWidgetManager appWidgetManager;

	public static Intent buildIntent(Context context, String action, String caller, int... widgetIds)
	{
		Intent result = new Intent(context, WidgetService.class);

		// Putting the action name into the intent action keeps intents for different actions
		// distinct, since intent matching compares the action but ignores extras.
		result.setAction("com.sollenia.android.calendar.WidgetService.ACTION_" + action);
		result.putExtra("action", action);
		result.putExtra("caller", caller);

		// When no ids are given the extra is left out, and onHandleIntent then applies the action
		// to every active widget.
		if (widgetIds != null && widgetIds.length > 0) result.putExtra("widgetIds", widgetIds);

		return result;
	}

	private WidgetSettings loadSettings(int widgetId, boolean mustExist)
	{
		// now is reset on each load, so the settings always work from the current time.
		WidgetSettings result = WidgetSettingsCache.getOrLoad(this, widgetId);
		// The settings' dates follow "now", which the caller sets before any action.
		if (result != null) result.setNow(System.currentTimeMillis());

		if (result == null && mustExist)
			throw new RuntimeException("Widget settings not found: widgetId = " + widgetId);

		return result;
	}

	private static WidgetLayout layoutFromBundle(Bundle extras)
	{
		// null (not set) is the result when there is no bundle or no "defaultLayout" key;
		// otherwise the layout is read from that key.
		WidgetLayout result = null;

		if (extras != null && extras.containsKey("defaultLayout"))
			result = WidgetLayout.fromCode(extras.getInt("defaultLayout"));

		return result;
	}

	private void nextMonth(int widgetId)
	{
		if (!TrialManager.showExpiredIfNeeded(this))
		{
			WidgetSettings s = loadSettings(widgetId, true);

			// The timeout is extended and saved before refreshWidget, so its expiry check sees the
			// new timeout and does not snap the widget straight back to the current month.
			s.moveToNextMonth();

			s.extendInteractionTimeout();
			s.save();

			refreshWidget(s);

			trackUsage("Next month", s.getLayout());
		}
	}

	private void openCalendar(int widgetId, long beginDate, boolean showAgenda)
	{
		WidgetSettings s = loadSettings(widgetId, true);
		s.extendInteractionTimeout();
		s.save();

		String action = "Open calendar";
		if (showAgenda) action += " (agenda)";
		// Usage is tracked before the trial check, so it is recorded even when the trial has
		// expired.
		trackUsage(action, s.getLayout());

		if (!TrialManager.showExpiredIfNeeded(this))
			CalendarEvents.openDay(this, beginDate);
	}

	private void removeWidget(int widgetId, WidgetLayout layout)
	{
		// The layout comes from the intent extras and may be null, in which case the tracked
		// dimension is the string "null".
		WidgetSettingsCache.delete(this, widgetId);

		trackAction("Removed", null, layout);
	}

	private void performAction(int widgetId, String action, Bundle data)
	{
		try
		{
			switch (action)
			{
				case "update":
				{
					// A null bundle or a missing key both count as no settings change.
					boolean settingsUpdated = data != null && data.getBoolean("settingsUpdated", false);
					WidgetLayout defaultLayout = layoutFromBundle(data);

					updateWidget(widgetId, settingsUpdated, defaultLayout);

					break;
				}
				case "delete":
				{
					WidgetLayout defaultLayout = layoutFromBundle(data);

					removeWidget(widgetId, defaultLayout);

					break;
				}
				case "next_month":
				{
					nextMonth(widgetId);
					break;
				}
				case "prev_month":
				{
					previousMonth(widgetId);
					break;
				}
				case "curr_month":
				{
					currentMonth(widgetId);
					break;
				}
				case "cal_app":
				case "cal_app_agenda":
				{
					// Bundle.getLong returns 0 when "beginDate" is missing.
					long beginTime = data.getLong("beginDate");
					openCalendar(widgetId, beginTime, "cal_app_agenda".equals(action));
					break;
				}
				case "settings":
				{
					openSettings(widgetId);
					break;
				}
				default:
					throw new RuntimeException("Unknown action: " + action);
			}
		}
		catch (Exception e)
		{
			// The wrapped message carries the action, the widget id and a dump of the extras, and
			// the caller reports it.
			String m = String.format(
					 "Error performing action: action = %s, widgetId = %s, extras: %s"
					,action
					,widgetId
					,BundleUtil.dump(data, false));

			throw new RuntimeException(m, e);
		}
	}

	private void updateWidget(int widgetId, boolean settingsUpdated, WidgetLayout defaultLayout)
	{
		WidgetSettings s =  loadSettings(widgetId, false);
		// Missing settings mean the widget was never set up, so it is created with the layout from
		// the intent and tracked as "Added".
		if (s == null) s = addWidget(widgetId, defaultLayout);

		if (settingsUpdated)
		{
			s.reloadOptions();

			s.extendInteractionTimeout();
			s.save();
		}

		refreshWidget(s);
	}

	public static void requestUpdate(Context context, String caller, int... widgetIds)
	{
		startAction(context, "update", caller, widgetIds);
	}

	private void refreshWidget(WidgetSettings s)
	{
		// Switches to the current month only after expiry, and only when the widget shows another
		// month and auto-switch is on.
		if (System.currentTimeMillis() > s.getInteractionTimeout() && !s.isActiveMonthCurrent() && s.getOptions().isReturnToCurrentMonth())
		{
			// Displayed month has expired, switch to the current one
			s.moveToCurrentMonth();

			s.save();
		}

		s.refreshEvents();
		// Events are refreshed before the views are built so the rendered widget shows the latest
		// events for the chosen month.
		RemoteViews views = CalendarWidgetBuilder.buildWidget(this, s);
		appWidgetManager.updateAppWidget(s.getWidgetId(), views);
	}

	private void trackUsage(String action, WidgetLayout layout)
	{
		 AnalyticsTracker2.getInstance()
		 .event("Widget usage [b]", action, null)
		 .asBehavior()
		 .setDimension(8, String.valueOf(layout))
		 .send();
	}

	private void trackAction(String action, String label, WidgetLayout layout)
	{
		AnalyticsTracker2.getInstance()
				.event("Widget action", action, label)
				.setDimension(8, String.valueOf(layout))
				.send();
	}

	private void setReceiversEnabled(boolean enabled)
	{
		int newReceiverStatus = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		ComponentName packageAddedReceiver = new ComponentName(this, PackageAddedReceiver.class);
		ComponentName envChangedReceiver = new ComponentName(this, EnvChangedReceiver.class);

		PackageManager pm = getPackageManager();

		// Each receiver is changed and logged only when its state differs; DONT_KILL_APP keeps the
		// app's process running during the change.
		if (newReceiverStatus != pm.getComponentEnabledSetting(packageAddedReceiver))
		{
			Log2.log("service", (enabled ? "enable" : "disable") +  " receiver: " + packageAddedReceiver.getShortClassName());

			pm.setComponentEnabledSetting(packageAddedReceiver, newReceiverStatus, PackageManager.DONT_KILL_APP);
		}

		if (newReceiverStatus != pm.getComponentEnabledSetting(envChangedReceiver))
		{
			Log2.log("service", (enabled ? "enable" : "disable") +  " receiver: " + envChangedReceiver.getShortClassName());

			pm.setComponentEnabledSetting(envChangedReceiver, newReceiverStatus, PackageManager.DONT_KILL_APP);
		}
	}

	private void scheduleAlarm(int[] widgetIds)
	{
		// Starts at Long.MAX_VALUE, and keeps it when no widget shows another month with
		// return-to-current-month on.
		long expiredAt = Long.MAX_VALUE;

		for (int widgetId : widgetIds)
		{
			WidgetSettings ws = loadSettings(widgetId, false);
			if (ws != null
					&& !ws.isActiveMonthCurrent()
					&& ws.getOptions().isReturnToCurrentMonth()
					&& ws.getInteractionTimeout() < expiredAt)
				expiredAt = ws.getInteractionTimeout();
		}

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Wake up no later than the start of the next hour
		cal.add(Calendar.HOUR_OF_DAY, 1);

		// Plus 5 seconds
		expiredAt = Math.min(expiredAt, cal.getTimeInMillis()) + 5*1000;

		Intent serviceIntent = WidgetService.buildIntent(this, "update", "alarm");
		// With a fixed request code and an identical intent, the same PendingIntent is reused, so
		// setting the alarm replaces the earlier one and only one alarm is pending.
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

		// Set one-time alarm
		if (widgetIds.length > 0)
			alarmManager.set(AlarmManager.RTC, expiredAt, alarmIntent);
		else
			alarmManager.cancel(alarmIntent);
	}

	private WidgetSettings addWidget(int widgetId, WidgetLayout defaultLayout)
	{
		// The label is "first" when recordFirstWidget returns true and "subsequent" otherwise.
		trackAction("Added", InstallInfo.requireInstance().recordFirstWidget() ? "first" : "subsequent", defaultLayout);
		Log2.log("service", String.format("Widget added: id = %s; layout = %s", widgetId, defaultLayout));

		WidgetSettings result = WidgetSettingsCache.create(this, widgetId, defaultLayout);
		// Created settings do not pass through loadSettings, so now is set here.
		result.setNow(System.currentTimeMillis());
		return result;
	}

	private void previousMonth(int widgetId)
	{
		if (!TrialManager.showExpiredIfNeeded(this))
		{
			WidgetSettings s = loadSettings(widgetId, true);
			s.moveToPreviousMonth();
			s.extendInteractionTimeout();
			s.save();

			refreshWidget(s);

			trackUsage("Previous month", s.getLayout());
		}
	}

	public static void startAction(Context context, String action, String caller, int... widgetIds)
	{
		context.startService(buildIntent(context, action, caller, widgetIds));
	}

	private void currentMonth(int widgetId)
	{
		if (!TrialManager.showExpiredIfNeeded(this))
		{
			WidgetSettings s = loadSettings(widgetId, true);
			s.moveToCurrentMonth();
			s.extendInteractionTimeout();
			s.save();

			refreshWidget(s);

			trackUsage("Current month", s.getLayout());
		}
	}

	public WidgetService()
	{
		// The name is given to the IntentService worker thread.
		super("widget_update");
	}

	private void openSettings(int widgetId)
	{
		WidgetSettings s = loadSettings(widgetId, true);
		s.extendInteractionTimeout();
		s.save();

		// Unlike the month moves, opening settings does not check the trial.
		SettingsActivity.startSettings(this, widgetId);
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
		long startNanos = System.nanoTime();

		int[] widgetIds = null;

		try
		{
			Log2.log("service", DebugText.intentToString(intent));

			if (appWidgetManager == null)
				appWidgetManager = AppWidgetManager.getInstance(this);

			int[] activeIds = WidgetIds.getAllWidgetIds(this);
			// Sorted because the loop below looks ids up with a binary search.
			Arrays.sort(activeIds);

			String action = intent.getStringExtra("action");

			if (action == null)
			{
				// Intents without an action extra are treated as "update"
				if ("com.sollenia.android.calendar.WidgetService.ACTION_0".equals(intent.getAction()))
					action = "update";
			}

			// Get widget IDs
			widgetIds = intent.getIntArrayExtra("widgetIds");

			if (widgetIds == null) widgetIds = activeIds;

			for (int id : widgetIds)
			{
				// A "delete" goes through even for an id no longer listed as active, so its cached
				// settings are still removed.
				if (Arrays.binarySearch(activeIds, id) < 0
					&& !"delete".equals(action))
				{
					// No widget with specified ID exists
					String caller = intent.getStringExtra("caller");
					String m = String.format("Widget not active: id = %s, caller = %s (activeIds = %s)", id, caller, Arrays.toString(activeIds));

					// Inactive ids from the "provider" caller are skipped without error; from any
					// other caller the exception stops the loop and is reported below.
					if (!"provider".equals(caller))
						throw new RuntimeException(m);
				}
				else
				{
					performAction(id, action, intent.getExtras());
				}
			}

			long durationMs = DebugText.elapsedMillis(System.nanoTime() - startNanos);

			// Sent for 1 in 10,000 calls; the label is the number of widgets handled.
			AnalyticsTracker2.HitBuilder event = AnalyticsTracker2.getInstance().timing("Widget action [0.01%]", action, String.valueOf(widgetIds.length), durationMs);

			// Track widget layout only for single-widget calls
			if (widgetIds.length == 1 && !"delete".equals(action))
			{
				WidgetSettings s = loadSettings(widgetIds[0], false);

				if (s != null)
					event.setDimension(8, s.getLayout().toString());
			}

			event.setSampleRate(0.01F);

			event.send();

			// Schedule alarm to refresh widgets
			scheduleAlarm(activeIds);

			// Runs after every handled intent; the meaning of 3 comes from TrialManager.
			TrialManager.updateIfPaid(this, 3);

			// Enable receivers when we have widgets
			setReceiversEnabled(activeIds.length > 0);
		}
		catch (Exception e)
		{
			String m = "Error handling intent: " + DebugText.intentToString(intent);

			// widgetIds is still null if the failure came before the extras were read.
			ErrorReporter.getInstance().report(new Exception(m, e), widgetIds);
		}
	}
}
