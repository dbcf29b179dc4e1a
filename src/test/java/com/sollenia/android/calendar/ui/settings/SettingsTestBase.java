/*
 * Prepares each settings test. A Calendars provider is registered under the calendar authority,
 * READ_CALENDAR is granted, the widget worker is prepared, and widget ID is placed with the
 * MONTH_AGENDA layout. Subclasses open SettingsActivity with the intent SettingsActivity.start
 * issues, then reach the current PreferenceFragmentCompat through the content container and find
 * rows by the string resource of their key. Helpers that read the screen or a dialog idle the main
 * looper first, so posted fragment transactions and dialog shows have already run.
 */
package com.sollenia.android.calendar.ui.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollenia.android.calendar.EmptyContentProvider;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.WidgetProvider;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared set-up of the settings tests: a placed widget, a calendar provider with two calendars,
 * and the settings screen opened the way the widget opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestBase extends TestStatics {
    /**
     * The widget id placed before every test and used by prefs().
     */
    static final int ID = 7;
    Application app;
    /**
     * Set by open(). It is null until a test opens the screen.
     */
    ActivityController<SettingsActivity> controller;

    /** Calendars 1 "Home" and 2 "Work"; other queries (events) find nothing. */
    public static class Calendars extends EmptyContentProvider {
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Only calendar list queries get rows. Event and any other queries return null.
            if (!uri.getPath().startsWith("/calendars")) return null;
            // The cursor's columns follow the requested projection, so the caller's column indexes
            // match.
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] cal : new Object[][]{{1L, "Home"}, {2L, "Work"}}) {
                MatrixCursor.RowBuilder row = c.newRow();
                for (String column : p) {
                    // Only the id and display-name columns carry values. Every other requested
                    // column is null in both rows.
                    row.add("_id".equals(column) ? cal[0] : column.equals(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME) ? cal[1] : null);
                }
            }
            return c;
        }
    }

    @Before
    public void placeWidget() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The widget worker is prepared before the widget is placed.
        prepareWidgetWorker(app);
        place(ID, WidgetLayout.MONTH_AGENDA);
    }

    void place(int id, WidgetLayout layout) {
        // Binding the id to WidgetProvider makes AppWidgetManager report the widget as placed.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, WidgetProvider.class));
        // Creates the widget's settings entry with the given layout, which prefs() and the
        // settings screen read afterwards.
        WidgetSettingsCache.create(app, id, layout);
    }

    SharedPreferences prefs() {
        return WidgetSettingsCache.getOrLoad(app, ID).getPrefs();
    }

    String key(int resId) {
        return app.getString(resId);
    }

    /** Opens the screen as the widget's settings button does (SettingsActivity.start). */
    SettingsActivity open(int widgetId) {
        // setup() takes the activity through create, start, resume and visible with the recorded
        // start intent.
        controller = Robolectric.buildActivity(SettingsActivity.class, startIntent(widgetId)).setup();
        idle();
        return controller.get();
    }

    Intent startIntent(int widgetId) {
        // start() sends its intent through the application, where the shadow records it.
        // getNextStartedActivity then removes it from the queue, so later checks of started
        // activities do not see it.
        SettingsActivity.start(app, widgetId);
        return shadowOf(app).getNextStartedActivity();
    }

    int startedWidgetId() {
        // Consumes the next started activity and returns its widget-id extra, or 0 if it is
        // absent.
        return shadowOf(app).getNextStartedActivity().getIntExtra(SettingsActivity.class.getName() + ".widgetId", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    PreferenceFragmentCompat screen() {
        // Idling first commits any fragment switch a row click posted, so the lookup finds the
        // screen now shown.
        idle();
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragmentCompat) f;
    }

    <T extends Preference> T pref(int keyResId) {
        // findPreference returns null when the key is not on the current screen, and the result is
        // cast unchecked to the caller's type.
        return screen().findPreference(key(keyResId));
    }

    /** Clicks a row, then returns the dialog it opened, if any. */
    AlertDialog click(int keyResId) {
        pref(keyResId).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may come from an earlier click, so a dismissed or non-AlertDialog
        // result yields null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The dialog's check box, or null. */
    static CheckBox checkBox(Dialog dialog) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Finds the box by its visible text in the whole window and returns the first match.
        dialog.getWindow().getDecorView().findViewsWithText(found, "Don't show again", android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (CheckBox) found.get(0);
    }

    /** Taps list items of a dialog; a multi-choice dialog is then confirmed with OK. */
    static void choose(AlertDialog dialog, int... positions) {
        ListView list = dialog.getListView();
        for (int p : positions) {
            // Items are clicked without a view, by position. A single-choice dialog that closes on
            // the tap is no longer showing, so it skips the OK press.
            list.performItemClick(null, p, p);
        }
        if (dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }
}
