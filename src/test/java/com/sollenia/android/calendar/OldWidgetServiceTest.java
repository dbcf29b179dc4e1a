/*
 * Drives the root WidgetService by calling onHandleIntent directly with intents from its own
 * buildIntent, and checks the results through Robolectric's shadows and WidgetSettingsCache. Each
 * test first places a widget with placeWidget, which binds an id to a provider and sends a
 * provider update carrying a default layout, so the service creates that widget's settings. Later
 * intents then act on those cached settings. The cache is static, so a test that rewrites stored
 * preferences must clear it before the next intent can see the change.
 */
package com.sollenia.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.view.View;

import com.sollenia.android.calendar.calendar.model.CalendarMonth;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.ui.LicenseInfoActivity;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The old root WidgetService, driven by the explicit intents its own buildIntent makes. */
@RunWith(RobolectricTestRunner.class)
public class OldWidgetServiceTest extends TestStatics {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears both static maps of WidgetSettingsCache by reflection, so the next getOrLoad cannot
     * return the settings already held in memory.
     */
    static void clearSettingsCache() throws Exception {
        ((SparseArray<?>) TestStatics.get(WidgetSettingsCache.class, null, "widgetsById")).clear();
        ((Map<?, ?>) TestStatics.get(WidgetSettingsCache.class, null, "widgetsByPrefs")).clear();
    }

    /** Places a widget of the given provider and lets the old service create its settings. */
    static void placeWidget(Context ctx, int id, Class<?> provider, WidgetLayout layout) {
        // Binding first makes the id one of the app's widgets; an unbound id, such as 55 in
        // inactiveWidgetFailsUnlessTheProviderAsks, is handled differently by the service.
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, new ComponentName(ctx, provider));
        Intent intent = WidgetService.buildIntent(ctx, "update", "provider", id);
        // The layout code goes along as an extra, and the first test reads it back through the
        // created settings' getLayout.
        intent.putExtra("defaultLayout", layout.getCode());
        handle(intent);
    }

    static void handle(Intent intent) {
        // Each call sets up a fresh service and runs onHandleIntent on the test thread, so its
        // effects can be checked as soon as it returns.
        Robolectric.setupService(WidgetService.class).onHandleIntent(intent);
    }

    static void send(Context ctx, String action, String caller, int... ids) {
        // The ids are varargs. Passing none, as alarmAndReceiversFollowWhetherAnyWidgetExists
        // does, builds the intent with an empty id array.
        handle(WidgetService.buildIntent(ctx, action, caller, ids));
    }

    /** True when the widget shows the error view that ErrorReporter puts on a failed action. */
    static boolean showsError(Context ctx, int id) {
        // getViewFor gives null for an id that never had a view applied, so an unplaced widget
        // counts as showing no error.
        View view = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        return view != null && view.findViewById(R.id.sendReportButton) != null;
    }

    private CalendarMonth shownMonth(int id) {
        // Reads the month from the cached settings, so it shows what the last handled intent left
        // there.
        return WidgetSettingsCache.getOrLoad(app, id).getActiveMonth();
    }

    private static CalendarMonth thisMonth() {
        // Built from the clock on each call, so expectations follow the real current month.
        return new CalendarMonth(Calendar.getInstance());
    }

    @Test
    public void updateNextPreviousCurrentSettingsAndDeleteEachActOnTheWidget() {
        // Placing alone must create settings with the requested layout, apply a view to the id and
        // start on the current month.
        placeWidget(app, 7, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        assertEquals(WidgetLayout.MONTH_AGENDA, WidgetSettingsCache.getOrLoad(app, 7).getLayout());
        assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(7));
        assertEquals(thisMonth(), shownMonth(7));

        send(app, "next_month", "widget", 7);
        assertEquals(thisMonth().nextMonth(), shownMonth(7));
        // Steps of +1, -1 and -1 must end one month before this one, which proves that each step
        // moves by exactly one month.
        send(app, "prev_month", "widget", 7);
        send(app, "prev_month", "widget", 7);
        assertEquals(thisMonth().previousMonth(), shownMonth(7));
        send(app, "curr_month", "widget", 7);
        assertEquals(thisMonth(), shownMonth(7));

        Intent day = WidgetService.buildIntent(app, "cal_app", "widget", 7);
        // beginDate is in milliseconds; the started activity's data is the calendar time URI with
        // that value appended, here 86400000.
        day.putExtra("beginDate", 86400000L);
        handle(day);
        assertEquals("content://com.android.calendar/time/86400000", shadowOf(app).getNextStartedActivity().getDataString());

        send(app, "settings", "widget", 7);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The widget id is 7, so the default of 0 would show up if the activity's extra were
        // missing.
        assertEquals(7, started.getIntExtra("com.sollenia.android.calendar.SettingsActivity.EXTRA_WIDGET_ID", 0));

        // Delete carries the same provider caller and layout extra as placement. Afterwards no
        // settings load for the id, and the error view must not appear.
        Intent delete = WidgetService.buildIntent(app, "delete", "provider", 7);
        delete.putExtra("defaultLayout", WidgetLayout.MONTH_AGENDA.getCode());
        handle(delete);
        assertNull(WidgetSettingsCache.getOrLoad(app, 7));
        assertFalse(showsError(app, 7));
    }

    @Test
    public void settingsUpdateReloadsOptionsAndExpiredInteractionReturnsToCurrentMonth() throws Exception {
        // A MONTH layout placed through WidgetProviderMonth, then moved one month ahead before the
        // options change.
        placeWidget(app, 8, WidgetProviderMonth.class, WidgetLayout.MONTH);
        send(app, "next_month", "widget", 8);

        // The option is written straight to the widget's preferences. Only the update from the
        // settings caller, with settingsUpdated true, must bring it into the cached settings.
        WidgetSettings.getPrefs(app, 8).edit()
                .putBoolean(app.getString(R.string.PREF_SHOW_WEEK_NUMBERS), true).commit();
        Intent update = WidgetService.buildIntent(app, "update", "settings", 8);
        update.putExtra("settingsUpdated", true);
        handle(update);
        assertTrue(WidgetSettingsCache.getOrLoad(app, 8).getOptions().isShowWeekNumbers());
        // Within the interaction timeout the widget stays on the month the user chose.
        assertEquals(thisMonth().nextMonth(), shownMonth(8));

        // Timeout passed (as stored by an earlier run): the next update returns to this month.
        WidgetSettings.getPrefs(app, 8).edit().putLong("interactionTimeout", 1).commit();
        // A stored timeout of 1 ms lies far in the past. Clearing the cache makes the alarm update
        // read that value from preferences rather than from the settings in memory.
        clearSettingsCache();
        send(app, "update", "alarm", 8);
        assertEquals(thisMonth(), shownMonth(8));
        assertFalse(showsError(app, 8));
    }

    @Test
    public void lockedAppBlocksMonthNavigationAndShowsTheLicenceScreen() {
        placeWidget(app, 9, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        // An install date 30 days back puts the app in the locked state this test needs. The
        // next-month request is then refused and the licence screen opens instead.
        InstallInfo.requireInstance().edit()
                .putLong("installDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)).apply();

        send(app, "next_month", "widget", 9);
        assertEquals(thisMonth(), shownMonth(9));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseInfoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void inactiveWidgetFailsUnlessTheProviderAsks() {
        placeWidget(app, 10, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        // The provider caller may name an unbound id, here 55, next to a placed one without the
        // error view appearing.
        send(app, "update", "provider", 10, 55);
        assertFalse(showsError(app, 10));

        send(app, "next_month", "widget", 55);
        // Reported on the app's widgets, since 55 is not one of them.
        assertTrue(showsError(app, 10));
        // The failed request for 55 leaves widget 10 on the current month.
        assertEquals(thisMonth(), shownMonth(10));
    }

    @Test
    public void alarmAndReceiversFollowWhetherAnyWidgetExists() {
        PackageManager pm = app.getPackageManager();
        ComponentName env = new ComponentName(app, EnvChangedReceiver.class);
        ComponentName pkg = new ComponentName(app, PackageAddedReceiver.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // With no widget placed, an alarm update leaves both receivers disabled and schedules no
        // alarm.
        send(app, "update", "alarm");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(env));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(pkg));
        assertNull(alarms.getNextScheduledAlarm());

        // Placing the first widget enables both receivers and schedules the hourly alarm.
        placeWidget(app, 11, WidgetProviderAgenda.class, WidgetLayout.AGENDA);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(env));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(pkg));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        // The next full hour plus 5 s at the latest.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + TimeUnit.HOURS.toMillis(1) + 5000);

        // On another month with return-to-current on, the alarm wakes at the interaction timeout.
        send(app, "next_month", "widget", 11);
        long timeout = WidgetSettingsCache.getOrLoad(app, 11).getInteractionTimeout();
        // The expected trigger time is the earlier of the timeout and the hourly time, plus 5 s.
        // For example, with the hourly alarm at 10:00:05 and the timeout at 09:40:00, the alarm
        // moves to 09:40:05.
        assertEquals(Math.min(timeout, alarm.triggerAtTime - 5000) + 5000, alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
