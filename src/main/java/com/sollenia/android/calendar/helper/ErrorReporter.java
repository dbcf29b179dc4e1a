/*
 * Builds a plain-text diagnostic report for an error and offers it to the user as a prefilled
 * email. install must run once before getInstance. It makes the singleton the default
 * uncaught-exception handler and keeps the previous handler, which receives the crash last. report
 * logs the stack trace, works out which widgets should show the error, and then either posts a
 * notification or replaces those widgets' views; both open the email intent. writeReport is public
 * so other code can write the same device, install, license and log details to any Appendable.
 */
package com.sollenia.android.calendar.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.os.LocaleListCompat;
import app.log.Log2;
import app.log.PatternFormatter;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.WidgetProvider;
import com.sollenia.android.calendar.WidgetProviderAgenda;
import com.sollenia.android.calendar.WidgetProviderMonth;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.common.core.util.DebugText;

public class ErrorReporter implements Thread.UncaughtExceptionHandler
{
	/**
	 * Set once by install under the class lock; getInstance throws until then.
	 */
	private static ErrorReporter instance;
	
	private Context appContext;
	/**
	 * Handler that was the default before install; uncaughtException hands every crash on to it
	 * after its own reporting.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private ErrorReporter(
		Context appContext,
		Thread.UncaughtExceptionHandler defaultHandler)
	{
		// Keeps the application context rather than the one passed in, because the instance is
		// held in a static field.
		this.appContext = appContext.getApplicationContext();
		this.defaultHandler = defaultHandler;
	}
	
	private static Intent buildEmailIntent(Context context, String content)
	{
		final String subject = context.getString(R.string.app_name) + ": " + context.getString(R.string.error_report_email_subject);
		final String msg = context.getString(R.string.error_report_email_body_message);
		// The message appears both before and after the report, which is framed by dashed
		// separator lines.
		final String text = new StringBuilder()
			.append(msg).append("\n\n--------------------\n").append(content).append("--------------------\n\n").append(msg)
			.toString();
		return EmailSharer.createEmailIntent(context, subject, text, null);
	}
	
	public static ErrorReporter getInstance()
	{
		synchronized(ErrorReporter.class)
		{
			if(instance == null)
			{
				throw new RuntimeException("not initialized");
			}
			
			return instance;
		}
	}
	
	public void report(Throwable ex, int... widgetIds)
	{
		final String stackTrace = DebugText.stackTrace(ex);
		
		// A logging failure is caught so that the email and the notification or widget update
		// still happen.
		try
		{
			Log2.log("error", stackTrace);
		}
		catch(Exception loggingEx)
		{
			loggingEx.printStackTrace();
		}
		
		// Unknown ids are dropped, and if none remain every widget of the app is used instead, so
		// the array may still be empty.
		widgetIds = validWidgetIds(widgetIds);
		final String origin =
			widgetIds.length > 0 ? "error (widget)" : "error (notification)";
		final Intent emailIntent = buildEmailIntent(appContext, buildReport(appContext, origin, stackTrace));
		
		// With no widget at all the error goes to a notification. For example, report(ex) with no
		// ids on a device with widgets 5 and 9 updates both widgets.
		if(widgetIds.length <= 0)
		{
			showNotification(emailIntent);
		}
		else
		{
			updateWidgets(emailIntent, widgetIds);
		}
	}
	
	private static String widgetSummary(Context context)
	{
		StringBuilder builder = new StringBuilder();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		
		Map<String, String> providers = new HashMap<>();
		providers.put(WidgetProvider.class.getName(), "MA");
		providers.put(WidgetProviderMonth.class.getName(), "M");
		providers.put(WidgetProviderAgenda.class.getName(), "A");
		
		// Each widget is labelled by the short code from the map, or by its short class name if
		// unknown, giving output such as "12/M, 15/A".
		for(ComponentName cn : WidgetIds.getWidgetComponents(context))
		{
			String description = providers.get(cn.getClassName());
			if(description == null)
			{
				description = cn.getShortClassName();
			}
			
			int[] ids = manager.getAppWidgetIds(cn);
			for(int id : ids)
			{
				if(builder.length() > 0)
				{
					builder.append(", ");
				}
				
				builder.append(id).append("/").append(description);
			}
		}
		
		return builder.toString();
	}
	
	private static String permissionSummary(Context context, InstallInfo installInfo)
	{
		if(PermissionHelper.hasCalendarPermission(context))
		{
			return "granted";
		}
		else
		{
			// Adds whether InstallInfo records the permission as already requested.
			return "denied" + (installInfo.hasRequestedPermission() ? " (requested)" : " (not requested)");
		}
	}
	
	private static String buildReport(Context context, String origin, String stackTrace)
	{
		StringBuilder builder = new StringBuilder();
		// Any failure while gathering details is appended after the partial report, so the email
		// is still built.
		try
		{
			writeReport(context, builder, origin, stackTrace, true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			builder
				.append("\nError creating report:\n")
				.append(DebugText.stackTrace(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Writes one "Name: value" line per detail. An empty origin or a null stack trace leaves out
	 * its line, which ReportBuilder relies on when it passes null for both.
	 */
	public static void writeReport(Context context, Appendable writer, String origin, String stackTrace, boolean includeLog) throws IOException
	{
		writer.append("Date: ").append(DebugText.formatDate(System.currentTimeMillis())).append("\n");
		
		writer.append("Package: ").append(context.getPackageName()).append("\n");
		
		InstallInfo installInfo = InstallInfo.requireInstance();
		
		writer.append("Build: ").append(installInfo.getBuildInfo()).append("\n");
		writer.append("Device: ").append(installInfo.getDeviceInfo()).append("\n");
		writer.append("Launcher: ").append(installInfo.getLauncherApp()).append("\n");
		writer.append("Calendar app: ").append(installInfo.getCalendarApp()).append("\n");
		writer.append("Device id: ").append(installInfo.getDeviceId()).append("\n");
		writer.append("Install date: ").append(DebugText.formatDate(installInfo.getInstallDate())).append("\n");

		writer.append("Locales: ").append(localesSummary()).append("\n");
		
		writer.append("Widgets: ").append(widgetSummary(context)).append("\n");
		
		writer.append("Permission: ").append(permissionSummary(context, installInfo)).append("\n");
		
		String configTag = RemoteConfig.getInstance().getString("configTag", null);
		if(configTag != null)
		{
			writer.append("Config tag: ").append(configTag).append("\n");
		}
		
		TrialState state = TrialManager.getState(context);
		// The license code is printed as at least four uppercase hex digits, e.g. 42 becomes
		// 0x002A.
		String licenseInfo = String.format("%s (0x%04X)",
				state.getStatusName(),
				state.getLicenseCode());
		writer.append("License info: ").append(licenseInfo).append("\n");

		if(!TextUtils.isEmpty(origin))
		{
			writer.append("Origin: ").append(origin).append("\n");
		}

		if (stackTrace != null)
		{
			writer.append("\n").append(stackTrace).append("\n");
		}

		// Appends the app log through a formatter with a maximum length of 150 that replaces the
		// package name with [pkg].
		if(includeLog)
		{
			writer.append("\n");
			final String datePattern = "MM-dd HH:mm:ss.SSS";
			PatternFormatter formatter = new PatternFormatter(datePattern);
			formatter.setMaxLength(150);
			formatter.addReplacement(context.getPackageName(), "[pkg]");
			
			Log2.getAppender().dump(
				writer,
				formatter,
				null,
				20,
				false);
		}
	}
	
	private void showNotification(Intent emailIntent)
	{
		final String title = appContext.getString(R.string.app_name)
			+ ": " + appContext.getString(R.string.error_report_notification_title);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
		builder.setSmallIcon(android.R.drawable.stat_notify_error);
		builder.setContentTitle(title);
		builder.setContentText(appContext.getString(R.string.error_report_notification_text));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent for every report
		// and replaces its extras with the newest email.
		PendingIntent pi = PendingIntent.getActivity(appContext, 0, emailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi);
		builder.setAutoCancel(true);
		NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes a new error notification replace the previous one instead of
		// stacking.
		nm.notify(0, builder.build());
	}
	
	private void updateWidgets(Intent emailIntent, int[] widgetIds)
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);

		for(int id : widgetIds)
		{
			// Every listed widget gets an error view whose action opens the same email intent.
			RemoteViews views = com.sollenia.android.calendar.widget.ErrorViewBuilder.build(appContext, id, emailIntent);
			appWidgetManager.updateAppWidget(id, views);
		}
	}
	
	private int[] validWidgetIds(int... widgetIds)
	{
		final int[] allIds = WidgetIds.getAllWidgetIds(appContext);
		// binarySearch below needs the array sorted.
		Arrays.sort(allIds);
		
		final List<Integer> validIds = new ArrayList<>();
		if(widgetIds!= null)
		{
			for(int id : widgetIds)
			{
				if(Arrays.binarySearch(allIds, id) >= 0)
				{
					validIds.add(id);
				}
			}
		}
		
		if(validIds.size() > 0)
		{
			int[] array = new int[validIds.size()];
			for(int i = 0; i < validIds.size(); i++)
			{
				array[i] = validIds.get(i);
			}
			return array;
		}
		else
		{
			// Falls back to every widget of the app when none of the requested ids exist, which
			// includes a null or empty widgetIds.
			return allIds;
		}
	}

	private static String localesSummary()
	{
		final StringBuilder builder = new StringBuilder();

		LocaleListCompat locales = LocaleListCompat.getDefault();
		// Lists the default locales in preference order, separated by commas, e.g. "en_US, de_DE".
		for(int i = 0; i < locales.size(); i++)
		{
			if(i > 0)
			{
				builder.append(", ");
			}

			builder.append(locales.get(i).toString());
		}

		return builder.toString();
	}
	
	public static void install(Context context)
	{
		synchronized(ErrorReporter.class)
		{
			// A second install would capture the first instance as its previous handler, so it is
			// refused with an exception.
			if(instance != null)
			{
				throw new RuntimeException("already initialized");
			}
			
			instance = new ErrorReporter(
				context,
				Thread.getDefaultUncaughtExceptionHandler());
			
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// All reporting steps share one try. A failure skips the remaining steps but is only
		// logged, so the crash still reaches the previous handler.
		try
		{
			report(ex);
			new AnalyticsEvents(appContext).logThrowable(ex, "unhandled_exception");
			AnalyticsTracker2.getInstance()
				.exception(ex, null, true)
				.send();
		}
		catch(Exception ex2)
		{
			Log.e("ErrorReporter", "Error during uncaught exception handling", ex2);
		}
		
		// Handing on to the previous handler lets the platform's usual crash handling run after
		// reporting.
		defaultHandler.uncaughtException(thread, ex);
	}
}
