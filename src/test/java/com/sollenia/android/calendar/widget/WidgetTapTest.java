/*
 * Sends the broadcasts a home screen and the system would send, then checks the results. The
 * broadcasts are click `PendingIntent`s fired by `performClick` on the host's view, the alarm's
 * operation, a locale change, the calendar listener job and the delete broadcast. The checks cover
 * month titles, started activities and their extras, alarm times, receiver states, the error view
 * and notifications. Each step waits for the widget worker through `awaitWidgetUpdates` before
 * asserting.
 */
package com.sollenia.android.calendar.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollenia.android.calendar.EnvChangedReceiver;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.WidgetProvider;
import com.sollenia.android.calendar.WidgetProviderMonth;
import com.sollenia.android.calendar.calendar.CalendarListenerService;
import com.sollenia.android.calendar.helper.DateFormatter;
import com.sollenia.android.calendar.ui.DialogActivity;
import com.sollenia.android.calendar.ui.settings.SettingsActivity;
import com.sollenia.android.calendar.ui.views.ListenerUrlSpan;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/** Issue 6: widget taps, refreshes and removal, each from its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest extends WidgetTestSupport {
    /**
     * Today's day of month, read after the base class has set the near-noon zone.
     */
    private int today;

    @Before
    public void today() {
        today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);  // in the test's zone
    }

    /**
     * Sets day 1 before adding months so a date like the 31st cannot skip a month. The first
     * letter is upper-cased as in the widget title.
     */
    private static String monthTitle(int monthsAhead) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsAhead);
        String s = DateFormatter.formatMonthYear(c.getTime());
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Consumes the next started activity intent, or null when none is queued.
     */
    private Intent nextActivity() {
        return shadowOf(ctx).getNextStartedActivity();
    }

    /**
     * Peeks without removing, so repeated calls see the same alarm; returns null when none is set.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void nextPreviousAndCurrentMonth() throws Exception {
        int id = place(WidgetProviderMonth.class);
        // The current-month button stays hidden while the current month is shown.
        assertEquals(View.GONE, widget(id).findViewById(R.id.currentMonthImageView).getVisibility());
        // The bottom-right cell moves forward and the top-left cell back, so one forward and two
        // back end on the previous month. The title tap returns to the current month.
        tap(id, R.id.day56ImageView);
        assertEquals(monthTitle(1), text(widget(id), R.id.monthTextView));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.currentMonthImageView).getVisibility());
        tap(id, R.id.day00ImageView);
        tap(id, R.id.day00ImageView);
        assertEquals(monthTitle(-1), text(widget(id), R.id.monthTextView));
        tap(id, R.id.monthTitleView);
        assertEquals(monthTitle(0), text(widget(id), R.id.monthTextView));
    }

    @Test
    public void dayCellAgendaAndRowsOpenTheCalendarAppOrTheNoCalendarAppDialog() throws Exception {
        // Event 7 runs 15:00–16:00 today, the only event on any day.
        addEvent(7, 1, 0, 15, 16, "Meeting");
        int id = place(WidgetProvider.class);
        // Tapping today's cell opens the calendar at 15:00 today, the start of that event.
        tap(id, cell("TextView", today));
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.android.calendar/time/" + at(0, 15), open.getDataString());
        // Another day opens at 08:00 of that day. The offset is 1 when today is the 1st (day 2),
        // otherwise `1 - today`; for example, on the 10th it is -9.
        tap(id, cell("TextView", today == 1 ? 2 : 1));
        assertEquals(at(today == 1 ? 1 : 1 - today, 8), nextActivity().getLongExtra("beginTime", 0));
        // A tap on the agenda area opens at today's event start.
        tap(id, R.id.agendaRootView);
        assertEquals(at(0, 15), nextActivity().getLongExtra("beginTime", 0));

        // an agenda row: its fill-in intent merged into the list's template intent
        RemoteViews row = agenda(id).getViewAt(0);
        // Marking the row as a collection child makes `apply` store its click as a fill-in intent
        // tag. The private `mFillIntent` is then read by reflection and its extras sent with the
        // `cal_app_event` broadcast.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        Object response = row.apply(ctx, null).getTag(com.android.internal.R.id.fillInIntent);
        ctx.sendBroadcast(WidgetUpdater.createIntent(ctx, "cal_app_event", "widget", id).putExtras((Intent) TestStatics.get(response.getClass(), response, "mFillIntent")));
        awaitWidgetUpdates(ctx);
        open = nextActivity();
        // The row's extras lead to a view of event 7, with its 16:00 end time passed along.
        assertEquals("content://com.android.calendar/events/7", open.getDataString());
        assertEquals(at(0, 16), open.getLongExtra("endTime", 0));

        // With activity checking on, an intent no installed activity resolves fails, so the widget
        // falls back to its no-calendar-app dialog.
        shadowOf(ctx).checkActivities(true);
        tap(id, R.id.agendaRootView);
        Intent dialogIntent = nextActivity();
        assertEquals(DialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        // Creates the dialog activity from the widget's intent. Its message must contain exactly
        // one `ListenerUrlSpan`, and the negative button must finish the activity once the main
        // looper runs.
        Activity activity = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spanned message = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        assertEquals(1, message.getSpans(0, message.length(), ListenerUrlSpan.class).length);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsButtonOpensTheSettingsOfThatWidget() throws Exception {
        int id = place(WidgetProviderMonth.class);
        tap(id, R.id.settingsButton);
        Intent intent = nextActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The widget id travels as an int extra keyed by the settings activity's class name plus
        // `.widgetId`.
        assertEquals(id, intent.getIntExtra(SettingsActivity.class.getName() + ".widgetId", 0));
    }

    @Test
    public void hourlyAlarmAndInteractionTimeoutRedrawTheWidgets() throws Exception {
        int id = place(WidgetProviderMonth.class);
        // `at(0, hour + 1)` is the top of the next hour; at hour 23 it rolls over to midnight. The
        // alarm fires 5000 ms after it.
        long nextHour = at(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1);
        assertEquals(nextHour + 5000, alarm().triggerAtTime);

        tap(id, R.id.day56ImageView);
        WidgetSettings settings = WidgetSettingsCache.getOrLoad(ctx, id);
        // After a month move the alarm fires 5 s after the earlier of the interaction timeout and
        // the next hour.
        assertEquals(Math.min(settings.getInteractionTimeout(), nextHour) + 5000, alarm().triggerAtTime);
        // the two minutes pass: the alarm's update brings the widget back to the current month
        TestStatics.set(WidgetSettings.class, settings, "interactionTimeout", 1L);
        alarm().operation.send();
        awaitWidgetUpdates(ctx);
        assertEquals(monthTitle(0), text(widget(id), R.id.monthTextView));
    }

    @Test
    public void environmentAndCalendarChangesRedrawAndRemovalDeletesTheSettings() throws Exception {
        PackageManager pm = ctx.getPackageManager();
        ComponentName env = new ComponentName(ctx, EnvChangedReceiver.class);
        int id = place(WidgetProviderMonth.class);
        // With a widget placed, the environment receiver is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(env));

        // `monthTitle` formats in the new German locale too, so the check passes only if the
        // widget redrew after the locale broadcast.
        Locale.setDefault(Locale.GERMANY);
        ctx.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        awaitWidgetUpdates(ctx);
        assertEquals(monthTitle(0), text(widget(id), R.id.monthTextView));

        addEvent(1, 1, 0, 15, 16, "New");
        // The listener job is started directly; the redraw it causes must give today the 13 px
        // event mark.
        Robolectric.setupService(CalendarListenerService.class).onStartJob(null);
        awaitWidgetUpdates(ctx);
        assertEquals(13, imageWidth(widget(id), cell("ImageView", today)));

        // the home screen drops the widget, then tells its provider
        ((Map<?, ?>) TestStatics.get(shadowOf(awm).getClass(), shadowOf(awm), "widgetInfos")).remove(id);
        toProvider(WidgetProviderMonth.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The delete removes the settings, disables the environment receiver and cancels the
        // alarm.
        assertFalse(WidgetSettings.isCreated(ctx, id));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(env));
        assertNull(alarm());
    }

    @Test
    public void aFailureShowsTheErrorViewOrWithNoWidgetANotification() throws Exception {
        // The action names id 77 with no widget placed, so the failure is reported as one
        // notification.
        ctx.sendBroadcast(WidgetUpdater.createIntent(ctx, "curr_month", "widget", 77));
        awaitWidgetUpdates(ctx);
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().size());

        int id = place(WidgetProviderMonth.class);
        // "x" is not a valid first day of week, so drawing fails with a `NumberFormatException`
        // and the error view replaces the widget.
        setOption(id, R.string.PREF_FIRST_DAY_OF_WEEK, "x");
        View error = widget(id);
        // The report button starts a `SENDTO` intent addressed to the support address, whose text
        // includes the exception name.
        error.findViewById(R.id.sendReportButton).performClick();
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(ctx.getString(R.string.config_support_email), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("NumberFormatException"));
        // The error view's settings button still leads, after the worker runs, to the settings
        // screen.
        error.findViewById(R.id.settingsButton).performClick();
        awaitWidgetUpdates(ctx);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
