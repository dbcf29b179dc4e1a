package com.sollenia.android.calendar.ui.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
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
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.WidgetProvider;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.widget.AsyncWidgetUpdater;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Shared set-up of the settings tests: a placed widget, a calendar provider with two calendars,
 * and the settings screen opened the way the widget opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestBase {
    static final int ID = 7;
    Application app;
    ActivityController<SettingsActivity> controller;

    /** Calendars 1 "Home" and 2 "Work"; other queries (events) find nothing. */
    public static class Calendars extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (!uri.getPath().startsWith("/calendars")) return null;
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] cal : new Object[][]{{1L, "Home"}, {2L, "Work"}}) {
                MatrixCursor.RowBuilder row = c.newRow();
                for (String column : p) {
                    row.add("_id".equals(column) ? cal[0] : column.equals(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME) ? cal[1] : null);
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void placeWidget() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Robolectric's AppWidgetManager applies the views on the calling (update) thread, and the
        // agenda list adapter needs a Looper there.
        updateThread().execute(Looper::prepare);
        place(ID, WidgetLayout.MONTH_AGENDA);
    }

    private Executor updateThread() throws Exception {
        Field f = AsyncWidgetUpdater.class.getDeclaredField("executor");
        f.setAccessible(true);
        return (Executor) f.get(App.getApp(app).getWidgetManager());
    }

    void place(int id, WidgetLayout layout) {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, WidgetProvider.class));
        WidgetSettingsCache.create(app, id, layout);
    }

    /** Static state outlives a test: cleared for the next one. */
    @After
    public void resetStatics() throws Exception {
        awaitWidgetUpdates();
        clear(WidgetSettingsCache.class, "widgetsById");
        clear(WidgetSettingsCache.class, "widgetsByPrefs");
        set(WidgetIds.class, "widgetComponents", null);
        set(InstallInfo.class, "instance", null);
        Field handler = ErrorReporter.class.getDeclaredField("defaultHandler");
        handler.setAccessible(true);
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) handler.get(ErrorReporter.getInstance()));
        set(ErrorReporter.class, "instance", null);
        // JobIntentService keeps each service's enqueuer, and with it this test's JobScheduler.
        clear(JobIntentService.class, "sClassWorkEnqueuer");
    }

    /** Delivers pending broadcasts and waits until the app's widget update thread is idle. */
    void awaitWidgetUpdates() throws Exception {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        updateThread().execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object o = f.get(null);
        if (o instanceof Map) ((Map<?, ?>) o).clear(); else ((android.util.SparseArray<?>) o).clear();
    }

    SharedPreferences prefs() {
        return WidgetSettingsCache.getOrLoad(app, ID).getPrefs();
    }

    String key(int resId) {
        return app.getString(resId);
    }

    /** Opens the screen as the widget's settings button does (SettingsActivity.start). */
    SettingsActivity open(int widgetId) {
        controller = Robolectric.buildActivity(SettingsActivity.class, startIntent(widgetId)).setup();
        idle();
        return controller.get();
    }

    Intent startIntent(int widgetId) {
        SettingsActivity.start(app, widgetId);
        return shadowOf(app).getNextStartedActivity();
    }

    int startedWidgetId() {
        return shadowOf(app).getNextStartedActivity().getIntExtra(SettingsActivity.class.getName() + ".widgetId", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    PreferenceFragmentCompat screen() {
        idle();
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragmentCompat) f;
    }

    <T extends Preference> T pref(int keyResId) {
        return screen().findPreference(key(keyResId));
    }

    /** Clicks a row, then returns the dialog it opened, if any. */
    AlertDialog click(int keyResId) {
        pref(keyResId).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The dialog's check box, or null. */
    static CheckBox checkBox(Dialog dialog) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Don't show again", android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (CheckBox) found.get(0);
    }

    /** Taps list items of a dialog; a multi-choice dialog is then confirmed with OK. */
    static void choose(AlertDialog dialog, int... positions) {
        ListView list = dialog.getListView();
        for (int p : positions) {
            list.performItemClick(null, p, p);
        }
        if (dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }
}
