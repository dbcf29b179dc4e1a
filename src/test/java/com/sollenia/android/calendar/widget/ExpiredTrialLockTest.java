/*
 * Checks the widget's licence lock: once the install date is moved eight days back, the app counts
 * as unlicensed, and both the test and the widget code read that state. Month moves and calendar
 * opening from the month widget then start the licence screen instead, and premium preferences
 * read as their defaults. After `saveLicence` stores a licence, both come back. The first test
 * reads the month from the same `WidgetSettings` instance after each `WidgetUpdater.handle` call,
 * so it relies on the handler changing that cached object.
 */
package com.sollenia.android.calendar.widget;

import static com.sollenia.android.calendar.license.LicenceTestSupport.DAY;
import static com.sollenia.android.calendar.license.LicenceTestSupport.installedAgo;
import static com.sollenia.android.calendar.license.LicenceTestSupport.saveLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.WidgetProviderMonth;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;
import com.sollenia.android.calendar.ui.LicenseInfoActivity;
import com.sollenia.android.calendar.widgetsettings.WidgetPreferences;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpiredTrialLockTest extends TestStatics {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes one intent off Robolectric's queue of started activities, so each call consumes it.
     * Returns the class name for an explicit intent, otherwise the action, and null when the queue
     * is empty.
     */
    private String nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void expiredTrialBlocksMonthNavigationAndCalendarOpening() {
        int id = 42;
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, WidgetProviderMonth.class));
        // The test keeps this instance and reads it after each handled intent, so it depends on
        // the handler updating this cached object in place.
        WidgetSettings settings = WidgetSettingsCache.create(app, id, WidgetLayout.MONTH);
        WidgetUpdater.handle(app, WidgetUpdater.createIntent(app, "curr_month", "test", id));
        CalendarMonth current = settings.getActiveMonth();
        WidgetUpdater.handle(app, WidgetUpdater.createIntent(app, "next_month", "test", id));
        CalendarMonth next = settings.getActiveMonth();
        assertNotEquals(current, next);
        // While still in the trial, moving to the next month starts no activity.
        assertNull(nextStartedActivity());

        // Eight days after install the app is unlicensed here, so the next navigation must be
        // refused.
        installedAgo(8 * DAY);
        WidgetUpdater.handle(app, WidgetUpdater.createIntent(app, "prev_month", "test", id));
        // The refused `prev_month` leaves the widget on the month it had moved to.
        assertEquals(next, settings.getActiveMonth());
        assertEquals(LicenseInfoActivity.class.getName(), nextStartedActivity());
        // A tap that would open the calendar app at a date is redirected to the same licence
        // screen.
        WidgetUpdater.handle(app, WidgetUpdater.createIntent(app, "cal_app", "test", id).putExtra("beginDate", System.currentTimeMillis()));
        assertEquals(LicenseInfoActivity.class.getName(), nextStartedActivity());
        // Each refused action starts exactly one activity, so the queue is now empty.
        assertNull(nextStartedActivity());

        // With a licence stored, `prev_month` works again and moves from next back to the current
        // month.
        saveLicence(app, 6, 0);
        WidgetUpdater.handle(app, WidgetUpdater.createIntent(app, "prev_month", "test", id));
        assertEquals(current, settings.getActiveMonth());
    }

    @Test
    public void premiumOptionsReadAsTheirDefaultsUntilTheAppIsLicensed() {
        // Stored values are written straight into the backing preferences, bypassing any licence
        // check, so only the getters can hide them.
        WidgetPreferences prefs = new WidgetPreferences(app, app.getSharedPreferences("premium", 0));
        prefs.getPreferences().edit()
                .putBoolean(app.getString(R.string.PREF_HIDE_TODAY_DATE), true)
                .putInt(app.getString(R.string.PREF_WIDGET_BG_COLOR), 0x80FF0000)
                .commit();
        installedAgo(8 * DAY);
        assertFalse(prefs.getBoolean(R.string.PREF_HIDE_TODAY_DATE));
        // Unlicensed, the stored red background `0x80FF0000` reads back as the default
        // `0x80000000`.
        assertEquals(0x80000000, prefs.getInt(R.string.PREF_WIDGET_BG_COLOR));

        saveLicence(app, 6, 0);
        assertTrue(prefs.getBoolean(R.string.PREF_HIDE_TODAY_DATE));
        assertEquals(0x80FF0000, prefs.getInt(R.string.PREF_WIDGET_BG_COLOR));
    }
}
