/*
 * Calls `WidgetService.onHandleIntent` directly with intents from `WidgetService.buildIntent`,
 * then checks the host's view and the cached settings for widget 7. Each intent carries the month
 * layout code as `EXTRA_DEFAULT_LAYOUT`. Tests cover month moves (right, left, center) and an
 * expired trial opening the licence screen. They also cover ids that are no longer placed, which
 * are skipped for the provider caller and shown as the error view for other callers, and a delete
 * that drops settings and turns the receivers off. Most tests start with a `CALLER_PROVIDER`
 * update so the widget is drawn and its settings exist before the action under test.
 */
package com.sollenia.android.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.sollenia.android.calendar.EnvChangedReceiver;
import com.sollenia.android.calendar.OldHandlersTestBase;
import com.sollenia.android.calendar.PackageAddedReceiver;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.WidgetProviderMonth;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.ui.LicenseInfoActivity;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetIntentServiceTest extends OldHandlersTestBase {
    /**
     * The placed widget id; the tests bind it to the month provider before the first update.
     */
    private static final int ID = 7;
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Computed when the test instance is built and compared with the month the widget shows after
     * an update.
     */
    private final CalendarMonth thisMonth = new CalendarMonth(Calendar.getInstance());
    private WidgetService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Runs the service's create step through Robolectric, so `onHandleIntent` can be called
        // without starting the service.
        service = Robolectric.buildService(WidgetService.class).create().get();
    }

    /**
     * Every intent carries the month layout code as its default layout.
     */
    private void handle(String action, String caller, int... ids) {
        service.onHandleIntent(WidgetService.buildIntent(app, action, caller, ids)
                .putExtra(WidgetService.EXTRA_DEFAULT_LAYOUT, WidgetLayout.MONTH.getCode()));
    }

    /**
     * Reads the month title from the view the shadow host holds for `ID`.
     */
    private String title() {
        return ((TextView) shadowOf(widgets).getViewFor(ID).findViewById(R.id.monthTextView)).getText().toString();
    }

    /**
     * Reads the active month from the settings cache, loading it if needed.
     */
    private CalendarMonth shownMonth() {
        return WidgetSettingsCache.getOrLoad(app, ID).getActiveMonth();
    }

    /**
     * Returns the package manager's enabled state for a receiver component.
     */
    private int state(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    @Test
    public void updateNextAndPreviousMonthRedrawWidget() {
        shadowOf(widgets).bindAppWidgetId(ID, new ComponentName(app, WidgetProviderMonth.class));
        handle(WidgetService.ACTION_UPDATE, WidgetService.CALLER_PROVIDER, ID);
        String current = title();
        assertEquals(thisMonth, shownMonth());
        // With a widget placed, the hourly alarm is set and both receivers are on.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(PackageAddedReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(EnvChangedReceiver.class));

        // `ACTION_RIGHT` moves one month forward and redraws with a different title.
        handle(WidgetService.ACTION_RIGHT, "widget", ID);
        assertEquals(thisMonth.nextMonth(), shownMonth());
        assertNotEquals(current, title());

        // Two `ACTION_LEFT` from next month land on the previous month, and `ACTION_CENTER`
        // returns to the current one with the original title.
        handle(WidgetService.ACTION_LEFT, "widget", ID);
        handle(WidgetService.ACTION_LEFT, "widget", ID);
        assertEquals(thisMonth.previousMonth(), shownMonth());
        handle(WidgetService.ACTION_CENTER, "widget", ID);
        assertEquals(current, title());
    }

    @Test
    public void expiredTrialBlocksMonthMovesAndOpensLicenceScreen() throws Exception {
        // The install date is moved 30 days back through `InstallInfo`'s editor before the widget
        // is placed, so the first update already runs unlicensed.
        app.prefs.PrefsEditor installed = InstallInfo.requireInstance().edit();
        installed.putLong("installDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
        installed.apply();
        shadowOf(widgets).bindAppWidgetId(ID, new ComponentName(app, WidgetProviderMonth.class));
        handle(WidgetService.ACTION_UPDATE, WidgetService.CALLER_PROVIDER, ID);
        String current = title();

        // The right move is refused: month and title are unchanged and the licence screen is
        // started instead.
        handle(WidgetService.ACTION_RIGHT, "widget", ID);
        assertEquals(thisMonth, shownMonth());
        assertEquals(current, title());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseInfoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void inactiveIdsFollowTheCallerRules() {
        shadowOf(widgets).bindAppWidgetId(ID, new ComponentName(app, WidgetProviderMonth.class));
        handle(WidgetService.ACTION_UPDATE, WidgetService.CALLER_PROVIDER, ID);
        // An id that is no longer placed: skipped quietly for the provider...
        handle(WidgetService.ACTION_UPDATE, WidgetService.CALLER_PROVIDER, 99);
        assertNull(shadowOf(widgets).getViewFor(ID).findViewById(R.id.sendReportButton));
        // ...from any other caller the intent fails and the error view goes on the placed widget.
        handle(WidgetService.ACTION_RIGHT, "widget", 99);
        assertNotNull(shadowOf(widgets).getViewFor(ID).findViewById(R.id.sendReportButton));
        // The failed intent for id 99 leaves widget 7's month unchanged.
        assertEquals(thisMonth, shownMonth());
    }

    @Test
    public void deletingLastWidgetDropsSettingsAndTurnsReceiversOff() {
        // Settings for id 8 are created without binding any widget, so the delete removes the only
        // widget. The package receivers then end up disabled.
        WidgetSettingsCache.create(app, 8, WidgetLayout.MONTH);
        handle(WidgetService.ACTION_DELETE, WidgetService.CALLER_PROVIDER, 8);
        assertNull(WidgetSettingsCache.getOrLoad(app, 8));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PackageAddedReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(EnvChangedReceiver.class));
    }
}
