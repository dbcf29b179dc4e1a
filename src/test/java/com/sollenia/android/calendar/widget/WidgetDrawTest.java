/*
 * Places month, agenda and month-plus-agenda widgets through `WidgetTestSupport`, fills its
 * calendar provider with rows, and inspects the views the host holds. Checks cover the month
 * title, weekday headers, day-cell event marks, weekend shading and week numbers. They also cover
 * agenda rows from the list factory, the expired-events and excluded-calendar options, and the
 * built-in test events. A native-graphics test renders the widget over a wallpaper colour into a
 * PNG and checks pixels, and a final test covers what is drawn without calendar permission.
 */
package com.sollenia.android.calendar.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.WidgetProvider;
import com.sollenia.android.calendar.WidgetProviderAgenda;
import com.sollenia.android.calendar.WidgetProviderMonth;
import com.sollenia.android.calendar.calendar.model.CalendarMonth;
import com.sollenia.android.calendar.helper.DateFormatter;
import com.sollenia.android.calendar.model.MonthGrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/** Issue 5: each widget, placed, draws the month and/or today's agenda with the calendar's events. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawTest extends WidgetTestSupport {
    /**
     * Today and its month grid, rebuilt before each test so the expected headers and week numbers
     * match what the widget computes.
     */
    private Calendar now;
    private MonthGrid grid;

    @Before
    public void today() {
        now = Calendar.getInstance();  // in the test's zone
        grid = new MonthGrid(new CalendarMonth(now), now.getFirstDayOfWeek());
    }

    /**
     * Looks up a view id by its resource name; `getIdentifier` returns 0 when no such id exists.
     */
    private int id(String name) {
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }

    /**
     * Width of a day cell's image bitmap: 13 when the day carries an event mark, 1 when it is
     * empty.
     */
    private int mark(View w, int dayOfMonth) {
        return imageWidth(w, cell("ImageView", dayOfMonth));
    }

    @Test
    public void monthWidgetDrawsTheCurrentMonthWithItsEvents() throws Exception {
        // At the near-noon zone, 15:00–16:00 today is still ahead, so today gets a mark.
        addEvent(1, 1, 0, 15, 16, "Later");
        int id = place(WidgetProviderMonth.class);
        View w = widget(id);

        String title = DateFormatter.formatMonthYear(now.getTime());
        // The widget capitalises only the first letter of the formatted month and year.
        assertEquals(Character.toUpperCase(title.charAt(0)) + title.substring(1), text(w, R.id.monthTextView));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        // `getWeekdays()` gives a `Calendar` weekday constant for each column, which indexes the
        // 1-based `getShortWeekdays()` array.
        assertEquals(names[grid.getWeekdays()[0]], text(w, R.id.weekDay0TextView));
        assertEquals(names[grid.getWeekdays()[6]], text(w, R.id.weekDay6TextView));
        int today = now.get(Calendar.DAY_OF_MONTH);
        assertEquals(String.valueOf(today), text(w, cell("TextView", today)));
        assertEquals(13, mark(w, today));
        // Checks a day with no event: day 2 when today is the 1st, otherwise day 1.
        assertEquals(1, mark(w, today == 1 ? 2 : 1));
        // Week numbers are hidden until the option is turned on.
        assertEquals(View.GONE, w.findViewById(R.id.weekNum0TextView).getVisibility());
        assertNull(w.findViewById(R.id.agendaListView));

        // weekend columns (Sat, Sun) get the weekend background, the others none (in a row without today)
        String row = ctx.getResources().getResourceEntryName(cell("ImageView", today)).startsWith("day5") ? "day0" : "day5";
        // The row checked is `day0` unless today lies in row 0, in which case it is `day5`. For
        // example, if today's image id starts with `day0`, row `day5` is used, so today's
        // highlight cannot be mistaken for weekend shading.
        for (int c = 0; c < 7; c++) {
            int weekday = grid.getWeekdays()[c];
            int color = ((ColorDrawable) w.findViewById(id(row + c + "ImageView")).getBackground()).getColor();
            // A non-zero background colour must appear exactly on the Saturday and Sunday columns.
            assertEquals(weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY, color != 0);
        }

        // the settings screen turns week numbers on; the widget reloads its options
        setOption(id, R.string.PREF_SHOW_WEEK_NUMBERS, true);
        // The host holds a new view after the update, so it is fetched again.
        w = widget(id);
        assertEquals(View.VISIBLE, w.findViewById(R.id.weekNum0TextView).getVisibility());
        // Row 5 shows the sixth week number the grid computes.
        assertEquals(String.valueOf(grid.getWeekNumbers()[5]), text(w, R.id.weekNum5TextView));
    }

    @Test
    public void agendaWidgetListsTodayAndTheNextDays() throws Exception {
        // Day offsets 0, 1 and 40: the first three events fall in the listed range, and event 4,
        // 40 days ahead, must not appear.
        addEvent(1, 1, 0, 8, 9, "Breakfast");
        addEvent(2, 1, 0, 15, 16, "Meeting");
        addEvent(3, 2, 1, 10, 11, "Call");
        addEvent(4, 2, 40, 10, 11, "Too far");
        int id = place(WidgetProviderAgenda.class);
        View w = widget(id);

        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(w, R.id.todayDateTextView));
        assertEquals(DateFormatter.formatWeekday(now.getTimeInMillis()), text(w, R.id.todayWeekdayTextView));
        assertEquals(View.GONE, w.findViewById(R.id.fakeLinesParentView).getVisibility());
        assertNull(w.findViewById(R.id.monthTextView));
        String[] rows = agendaRows(id);
        assertEquals(3, rows.length);
        assertTrue(rows[0], rows[0].endsWith(" Breakfast"));
        assertTrue(rows[1], rows[1].endsWith(" Meeting"));
        // A row from a day other than today is prefixed with its date in brackets, here tomorrow's
        // 10:00 formatted as a medium date.
        assertTrue(rows[2], rows[2].startsWith("[" + DateFormatter.formatMediumDate(at(1, 10)) + "] ") && rows[2].endsWith(" Call"));
    }

    @Test
    public void expiredEventsAreListedCollapsedOrHiddenAndAnEmptyMonthSaysSo() throws Exception {
        // At local noon A (8–9) and B (9–10) are over and C (15–16) is still ahead.
        addEvent(1, 1, 0, 8, 9, "A");
        addEvent(2, 1, 0, 9, 10, "B");
        addEvent(3, 1, 0, 15, 16, "C");
        int id = place(WidgetProvider.class);
        // Mode "1" collapses the two expired events into one summary row with count 2, followed by
        // C.
        setOption(id, R.string.PREF_EXPIRED_EVENTS, "1");
        String[] rows = agendaRows(id);
        assertEquals(2, rows.length);
        assertEquals(ctx.getString(R.string.expired_events_today, 2), rows[0]);
        // Mode "2" hides expired events, leaving only C.
        setOption(id, R.string.PREF_EXPIRED_EVENTS, "2");
        rows = agendaRows(id);
        assertEquals(1, rows.length);
        assertTrue(rows[0].endsWith(" C"));

        // Tapping the bottom-right cell moves the widget to the next month, which has no events.
        // The expected month is built from day 1 plus one month, so a date like the 31st cannot
        // overflow past the next month.
        tap(id, R.id.day56ImageView);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertArrayEquals(new String[] {ctx.getString(R.string.no_events_month, DateFormatter.formatMonthYear(next.getTime()))}, agendaRows(id));
    }

    @Test
    public void excludedCalendarsLeaveOutTheirEvents() throws Exception {
        addEvent(1, 1, 0, 15, 16, "Meeting");
        addEvent(2, 2, 0, 17, 18, "Private");
        int id = place(WidgetProvider.class);
        assertEquals(2, agendaRows(id).length);

        // The excluded-calendars option is stored as a string of calendar ids; "2" drops the
        // `Private` event.
        setOption(id, R.string.PREF_EXCLUDED_CALENDARS, "2");
        String[] rows = agendaRows(id);
        assertEquals(1, rows.length);
        assertTrue(rows[0].endsWith(" Meeting"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void monthAgendaWidgetDrawsTheBuiltInTestEventsOnARoundedPanel() throws Exception {
        int id = place(WidgetProvider.class);
        View w = widget(id);
        assertEquals(View.VISIBLE, w.findViewById(R.id.fakeLinesParentView).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.fakeAgendaLine4TextView).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.fakeAgendaLine5TextView).getVisibility());
        assertEquals(0, agendaRows(id).length);

        // Turning test events on makes the widget show built-in data: today reads "15", day 10 has
        // a mark and day 11 has none.
        setOption(id, R.string.PREF_SHOW_TEST_EVENTS, true);
        w = widget(id);
        assertEquals("15", text(w, R.id.todayDateTextView));
        assertEquals(13, mark(w, 10));
        assertEquals(1, mark(w, 11));
        String[] rows = agendaRows(id);
        assertTrue(Arrays.toString(rows), rows[0].endsWith(ctx.getString(R.string.test_event_all_day)));
        assertTrue(Arrays.toString(rows), rows[1].endsWith(ctx.getString(R.string.test_event_expired)));
        assertTrue(Arrays.toString(rows), rows[2].endsWith(ctx.getString(R.string.test_event_today)));

        // drawn on a wallpaper into target/widget-render.png, with the rows the launcher would show
        final RemoteViewsFactory list = agenda(id);
        ((ListView) w.findViewById(R.id.agendaListView)).setAdapter(new BaseAdapter() {
            // The adapter stands in for the launcher, feeding the `ListView` the factory's rows so
            // they appear in the render.
            @Override public int getCount() { return list.getCount(); }
            @Override public Object getItem(int i) { return null; }
            @Override public long getItemId(int i) { return i; }
            // Each row's `RemoteViews` is inflated into the list as its parent.
            @Override public View getView(int i, View v, ViewGroup parent) { return list.getViewAt(i).apply(ctx, parent); }
        });
        // Lays the widget out at exactly 320×400 px, matching the bitmap, before drawing.
        w.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        w.layout(0, 0, 320, 400);
        preDraw(w);
        Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the canvas with a wallpaper colour whose red component, `0x4A`, is the reference
        // for the pixel checks below.
        canvas.drawColor(0xFF4A6A8A);
        w.draw(canvas);
        // Writes the render to `target/widget-render.png` under the working directory;
        // try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream("target/widget-render.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the rounded corners let the wallpaper through; the edge is the light border, inside the dimmed panel
        assertTrue(Math.abs(Color.red(bitmap.getPixel(0, 0)) - 0x4A) < 6);
        assertTrue(Math.abs(Color.red(bitmap.getPixel(319, 399)) - 0x4A) < 6);
        // At mid-height the outermost column is over 20 brighter than the wallpaper (the border)
        // and the next column over 20 darker (the dimmed panel).
        assertTrue(Color.red(bitmap.getPixel(0, 200)) > 0x4A + 20);
        assertTrue(Color.red(bitmap.getPixel(1, 200)) < 0x4A - 20);
        // the weekday names are drawn, light on the panel, in the 18 dp row above the grid's top line
        Rect line = new Rect();
        ((ViewGroup) w).offsetDescendantRectToMyCoords(w.findViewById(R.id.gridHoriz0View), line);
        int light = 0;
        // Counts pixels with red above `0x80` in the 18 rows above that line, from its left edge
        // to x 316; more than 50 means the weekday names were drawn.
        for (int x = line.left; x < 316; x++) for (int y = line.top - 18; y < line.top; y++) light += Color.red(bitmap.getPixel(x, y)) > 0x80 ? 1 : 0;
        assertTrue("weekday row pixels: " + light, light > 50);
    }

    /** The pre-draw pass an attached host view gets on a launcher (this view is drawn detached): in it a
     *  single-line centred TextView (the weekday names) scrolls its text into view. */
    public static void preDraw(View v) {
        // Depth-first over the whole tree: this view's observer first, then each child's subtree.
        v.getViewTreeObserver().dispatchOnPreDraw();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) preDraw(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void withoutCalendarPermissionTheWidgetDrawsNoEventsAndTheWarningIcon() throws Exception {
        addEvent(1, 1, 0, 15, 16, "Meeting");
        // Permission is denied before the widget is placed, so its first draw runs without
        // calendar access.
        shadowOf(ctx).denyPermissions(Manifest.permission.READ_CALENDAR);
        int id = place(WidgetProvider.class);
        // Today's event gets no mark and no agenda row.
        assertEquals(1, mark(widget(id), now.get(Calendar.DAY_OF_MONTH)));
        assertEquals(0, agendaRows(id).length);
        // the warning icon is 22 px wide, the settings icon 28 px
        assertEquals(22, imageWidth(widget(id), R.id.settingsButtonImageView));

        // After granting permission, a plain update broadcast must redraw with events and the
        // normal settings icon.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR);
        ctx.sendBroadcast(WidgetUpdater.createIntent(ctx, "test"));
        awaitWidgetUpdates(ctx);
        assertEquals(28, imageWidth(widget(id), R.id.settingsButtonImageView));
        assertEquals(1, agendaRows(id).length);
    }
}
