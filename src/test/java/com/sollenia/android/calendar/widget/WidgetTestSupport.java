package com.sollenia.android.calendar.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.sollenia.android.calendar.EmptyContentProvider;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;
import com.sollenia.android.calendar.model.MonthGrid;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Widget test wiring: the host's calendar provider with rows, placing widgets, waiting for the worker. */
public abstract class WidgetTestSupport extends TestStatics {
    /** The calendar provider: an SQLite table that answers the Instances queries. */
    public static class TestCalendarProvider extends EmptyContentProvider {
        public SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, which is gone once tearDown closes it.
            db = SQLiteDatabase.create(null);
            // selfAttendeeStatus defaults to 1 because addEvent never sets it; insert fills in
            // startDay.
            db.execSQL("CREATE TABLE instances (event_id INTEGER, calendar_id INTEGER, begin INTEGER, end INTEGER, allDay INTEGER,"
                    + " title TEXT, calendar_color INTEGER, eventColor INTEGER, selfAttendeeStatus INTEGER DEFAULT 1, startDay INTEGER)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments(); // instances/when/<begin>/<end>
            // Only instances that overlap the range are returned: one ending exactly at the
            // range's begin, or starting at its end, is left out. The caller's selection is
            // parenthesised so an OR in it cannot escape the added ANDs. Non-numeric bounds throw
            // NumberFormatException.
            String where = "(" + selection + ") AND begin < " + Long.parseLong(path.get(3)) + " AND end > " + Long.parseLong(path.get(2));
            return db.query("instances", projection, where, null, null, null, sort);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // startDay counts whole UTC days since the epoch: a begin of 90,000,000 ms gives 1.
            values.put("startDay", values.getAsLong("begin") / 86400000L);
            db.insert("instances", null, values);
            return uri;
        }
    }

    protected Application ctx;
    protected AppWidgetManager awm;
    protected TestCalendarProvider provider;
    /**
     * Captured when JUnit creates the instance for each test, before setUp changes them, and put
     * back in tearDown.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Locale savedLocale = Locale.getDefault();

    @Before
    public void setUpWidgets() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(ctx);
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR);
        prepareWidgetWorker(ctx);
        provider = Robolectric.buildContentProvider(TestCalendarProvider.class).create("com.android.calendar").get();
        // a zone where it is now about noon, so "earlier today" and "later today" both exist
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour: at 03:xx UTC the zone is GMT+9 and local time is
        // 12:xx; at 20:xx UTC it is GMT-8. Offsets run from +12 to -11, all valid GMT zone ids.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDownWidgets() throws Exception {
        // Pending updates finish before the database closes, so none of them queries a closed
        // table.
        awaitWidgetUpdates(ctx);
        provider.db.close();
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    /** Sends a home-screen broadcast to one provider. Robolectric also hands an explicit broadcast to
     *  every receiver whose filter matches; a type no filter takes keeps it to the named one, as on a phone. */
    protected void toProvider(Class<?> providerClass, String action, String extra, Object ids) throws Exception {
        Intent intent = new Intent(action).setComponent(new ComponentName(ctx, providerClass)).setType("test/only");
        // An int[] goes in as an array extra, anything else as one Integer; a value that is not an
        // Integer throws ClassCastException.
        ctx.sendBroadcast(ids instanceof int[] ? intent.putExtra(extra, (int[]) ids) : intent.putExtra(extra, (Integer) ids));
        awaitWidgetUpdates(ctx);
    }

    /** Places a widget as the home screen does: binds an id, then APPWIDGET_UPDATE to its provider. */
    protected int place(Class<?> providerClass) throws Exception {
        // The id follows from the class name: WidgetProvider gives 114, WidgetProviderMonth 119.
        // Placing the same class twice reuses the id.
        int id = 100 + providerClass.getSimpleName().length();
        shadowOf(awm).bindAppWidgetId(id, new ComponentName(ctx, providerClass));
        toProvider(providerClass, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        return id;
    }

    /** Adds a provider row; day 0 = today, hours of the local day. */
    protected void addEvent(int eventId, int calendarId, int day, double fromHour, double toHour, String title) {
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("calendar_id", calendarId);
        // Fractional hours are allowed: 15.5 is 15:30.
        v.put("begin", at(day, fromHour));
        v.put("end", at(day, toHour));
        v.put("allDay", 0);
        v.put("title", title);
        v.put("calendar_color", 0xFF3366CC);
        ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/instances"), v);
    }

    protected static long at(int day, double hour) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient here, so a day past the month's end rolls into the next month.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Hours are added as milliseconds, so 24 or more spills into the next day: at(0, 15.25) is
        // local midnight plus 54,900,000 ms.
        return c.getTimeInMillis() + Math.round(hour * 3600000);
    }

    /** Writes an option and sends the update the settings screen sends when it is left. */
    protected void setOption(int id, int keyRes, Object value) throws Exception {
        // Mode 0 is MODE_PRIVATE; each widget has its own widget_<id> file.
        SharedPreferences.Editor e = ctx.getSharedPreferences("widget_" + id, 0).edit();
        // A value that is not a Boolean is cast to String, and the cast throws if the value is
        // neither.
        if (value instanceof Boolean) e.putBoolean(ctx.getString(keyRes), (Boolean) value);
        else e.putString(ctx.getString(keyRes), (String) value);
        // commit writes synchronously, so the update below already reads the new value.
        e.commit();
        ctx.sendBroadcast(WidgetUpdater.createIntent(ctx, "settings", id).putExtra("settingsUpdated", true));
        awaitWidgetUpdates(ctx);
    }

    protected View widget(int id) {
        return shadowOf(awm).getViewFor(id);
    }

    protected static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** The id of a grid cell's "TextView" or "ImageView" for a day of the current month. */
    protected int cell(String kind, int dayOfMonth) {
        Calendar now = Calendar.getInstance();
        CalendarDay[] days = new MonthGrid(new CalendarMonth(now), now.getFirstDayOfWeek()).getDays();
        // For a day not in the grid, indexOf gives -1, which names no resource, so getIdentifier
        // returns 0.
        int ix = Arrays.asList(days).indexOf(new CalendarDay(new CalendarMonth(now), dayOfMonth));
        // This is string concatenation, not addition: index 15 gives "day21" + kind.
        return ctx.getResources().getIdentifier("day" + ix / 7 + ix % 7 + kind, "id", ctx.getPackageName());
    }

    /** Width of an ImageView's bitmap: an event mark is 13 px wide, the empty image 1 px. */
    protected static int imageWidth(View w, int viewId) {
        return ((BitmapDrawable) ((ImageView) w.findViewById(viewId)).getDrawable()).getBitmap().getWidth();
    }

    /** Taps a view of the widget: its click PendingIntent goes out, then the work is waited for. */
    protected void tap(int id, int viewId) throws Exception {
        widget(id).findViewById(viewId).performClick();
        awaitWidgetUpdates(ctx);
    }

    /** The widget's agenda list factory, as the launcher binds it through AgendaItemsService. */
    protected RemoteViewsFactory agenda(int id) {
        RemoteViewsFactory f = Robolectric.setupService(AgendaItemsService.class).onGetViewFactory(
                new Intent(ctx, AgendaItemsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onDataSetChanged loads the rows before they are read, as a launcher does.
        f.onDataSetChanged();
        f.getCount();
        return f;
    }

    protected String[] agendaRows(int id) {
        RemoteViewsFactory f = agenda(id);
        String[] rows = new String[f.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = text(f.getViewAt(i).apply(ctx, null), R.id.agendaTextView);
        }
        return rows;
    }
}
