/*
 * Robolectric tests for a widget's appearance screen, covering the colour dialogs with their
 * palette, custom wheel and hex field, and also opacity, text size and licence locking. A test
 * commits prefs, may store a licence with licensed(), opens the screen with appearance(), then
 * drives dialogs through the click and choose helpers of SettingsTestBase. Results are checked two
 * ways: as the raw ints that stored() reads through WidgetSettingsCache, and as the values a fresh
 * WidgetOptions derives from them. Helpers call settle() after each touch or button press so that
 * layout and posted work finish before the next step. Before each test, NoEvents is installed as
 * the calendar provider, so widget drawing finds no events.
 */
package com.sollenia.android.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;

import com.sollenia.android.calendar.EmptyContentProvider;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.license.LicenceTestSupport;
import com.sollenia.android.calendar.ui.views.ColorPickerPalette;
import com.sollenia.android.calendar.ui.views.ColorPickerPanel;
import com.sollenia.android.calendar.ui.views.ColorPickerWheel;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetOptions;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The appearance screen: colour dialog (palette, custom wheel and hex), opacity, text size, lock. */
public class AppearanceSettingsTest extends SettingsTestBase {

    /** The calendar provider for drawing: calendars and event instances, none of them. */
    public static class NoEvents extends EmptyContentProvider {
        /**
         * Every query gets an empty cursor with the requested columns, so calendar and instance
         * queries alike return zero rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
    }

    @Before
    public void noEvents() {
        Robolectric.setupContentProvider(NoEvents.class, CalendarContract.AUTHORITY);
    }

    private void licensed() {
        // Tests that check locking leave this out and may call it later to unlock the screen.
        LicenceTestSupport.saveLicence(app, 4, 0);
    }

    private void appearance() {
        appearance(ID);
    }

    private void appearance(int widgetId) {
        // Opens the settings for the widget, taps the appearance entry and settles so the
        // subscreen is shown.
        open(widgetId);
        pref(R.string.PREF_SCR_APPEARANCE).performClick();
        settle();
    }

    /** Runs the main looper a little ahead, so dialogs are laid out. */
    private static void settle() {
        // idleFor moves the looper clock forward 100 ms and runs tasks due within that time, not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private WidgetOptions options() {
        // Built anew on each call, so it reads whatever prefs() holds at that moment.
        return new WidgetOptions(app, prefs());
    }

    private int stored(int keyRes) {
        return stored(ID, keyRes);
    }

    private int stored(int widgetId, int keyRes) {
        // Reads through the cache for the given widget; a missing key reads as 0, which the tests
        // keep apart from the stored 1 that marks Automatic.
        return WidgetSettingsCache.getOrLoad(app, widgetId).getPrefs().getInt(key(keyRes), 0);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and the meta state is 0, so this forms a single
        // instant event at x, y.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        settle();
    }

    /** Taps a palette cell as a finger does: cells are square, the grid centred, one gap after row 0. */
    private static void tapCell(ColorPickerPalette palette, int row, int column) {
        // With density 1, spacing is 1, the gap is 7, and a 214 by 300 palette gives cell (214 - 7
        // - 7) / 8 = 25 and left (300 - 200 - 7) / 2 = 46; row 4, column 0 then maps to x 46 + 12
        // = 58 and y 26 * 4 + 7 + 12 = 123.
        float d = palette.getResources().getDisplayMetrics().density;
        int spacing = Math.round(d), gap = Math.round(7 * d);
        int cell = (palette.getHeight() - 7 * spacing - gap) / 8;
        int left = (palette.getWidth() - 8 * cell - 7 * spacing) / 2;
        int y = (cell + spacing) * row + (row > 0 ? gap : 0) + cell / 2;
        // Only ACTION_UP is dispatched, so the palette is expected to pick a cell on the up event
        // alone.
        touch(palette, MotionEvent.ACTION_UP, left + (cell + spacing) * column + cell / 2, y);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Leaves the screen (which sends the widget its update) and waits for the redraw. */
    private View redrawnWidget(int widgetId) throws Exception {
        // Pausing sends the update broadcast; awaitWidgetUpdates waits for the redraw, and resume
        // puts the activity back so later steps can carry on.
        controller.pause();
        awaitWidgetUpdates(app);
        controller.resume();
        // The view is the one the AppWidgetManager shadow built for that widget id.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    @Test
    public void paletteAndCustomColoursAreDrawnByTheWidget() throws Exception {
        // A month widget: the host here can't apply an agenda list off the main thread.
        place(8, WidgetLayout.MONTH);
        licensed();
        appearance(8);
        // Turns advanced options on, which enables the colour rows used below.
        click(R.string.PREF_ENABLE_ADV_OPTIONS);

        AlertDialog primary = click(R.string.PREF_TEXT_COLOR_PRIMARY);
        // The primary text colour dialog hides the automatic/manual choice.
        assertEquals(View.GONE, primary.findViewById(R.id.radioGroup).getVisibility());
        tapCell(primary.findViewById(R.id.colorPickerPalette), 4, 0);
        ok(primary);
        assertEquals(0xFFFF4444, stored(8, R.string.PREF_TEXT_COLOR_PRIMARY));

        // The grid follows the secondary text colour until a colour is chosen: the custom cell.
        AlertDialog grid = click(R.string.PREF_GRID_COLOR);
        // Manual choice is selected before the palette is used; progress counts tenths of opacity
        // (5 shows 50% in the opacity test), so 10 keeps the colour fully opaque.
        grid.findViewById(R.id.manualRadioButton).performClick();
        ((SeekBar) grid.findViewById(R.id.seekBar)).setProgress(10);
        settle();
        // The last cell, at row 7, column 7, opens the custom colour dialog, which becomes the
        // latest dialog.
        tapCell(grid.findViewById(R.id.colorPickerPalette), 7, 7);
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerWheel wheel = custom.findViewById(R.id.wheel);
        TextView hex = custom.findViewById(R.id.hexTextEdit);
        // Halfway left of the centre: hue red, half saturated; the hex field follows the wheel.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.25f, wheel.getHeight() / 2f);
        assertEquals(255, Color.red(wheel.getColor()));
        // Green below 255 shows the touch gave a saturated colour rather than white.
        assertTrue(Color.green(wheel.getColor()) < 255);
        // The hex field shows six lower-case digits of the colour, with no alpha.
        assertEquals(String.format("%06x", wheel.getColor() & 0xFFFFFF), hex.getText().toString());
        hex.setText("12345");
        // A five-digit entry comes first; only the full six-digit value is checked, and the wheel
        // takes it with full alpha.
        hex.setText("123456");
        assertEquals(0xFF123456, wheel.getColor());
        ok(custom);
        // Both dialogs are confirmed, inner first, before the stored grid colour is checked.
        ok(grid);
        assertEquals(0xFF123456, stored(8, R.string.PREF_GRID_COLOR));

        View widget = redrawnWidget(8);
        // The widget draws the month title in the primary colour and a horizontal grid line in the
        // grid colour.
        assertEquals(0xFFFF4444, ((TextView) widget.findViewById(R.id.monthTextView)).getCurrentTextColor());
        assertEquals(0xFF123456, ((ColorDrawable) widget.findViewById(R.id.gridHoriz0View).getBackground()).getColor());
    }

    /**
     * Native graphics mode is needed so that drawing into the bitmap produces real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customWheelKeepsItsColourOnRestoreAndRedrawsAfterAResize() {
        licensed();
        appearance();
        click(R.string.PREF_ENABLE_ADV_OPTIONS);
        AlertDialog grid = click(R.string.PREF_GRID_COLOR);
        grid.findViewById(R.id.manualRadioButton).performClick();
        settle();
        tapCell(grid.findViewById(R.id.colorPickerPalette), 7, 7);
        ColorPickerWheel wheel = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.wheel);
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.25f, wheel.getHeight() / 2f);

        // The panel a recreated dialog builds gets the wheel's saved state.
        SparseArray<Parcelable> state = new SparseArray<>();
        // State is saved by view id; the new panel's wheel has the same id, so
        // restoreHierarchyState finds its entry.
        wheel.saveHierarchyState(state);
        ColorPickerWheel restored = new ColorPickerPanel(app).findViewById(R.id.wheel);
        restored.restoreHierarchyState(state);
        assertEquals(wheel.getColor(), restored.getColor());

        // Laid out again twice as large, the wheel keeps none of its first slider outline.
        int w = wheel.getWidth();
        // Measured and laid out at twice the first width, so the wheel must recompute its
        // geometry.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(2 * w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2 * w, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 2 * w, 2 * w);
        Bitmap bitmap = Bitmap.createBitmap(2 * w, 2 * w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A black background means any pixel the wheel leaves undrawn reads as black.
        canvas.drawColor(Color.BLACK);
        wheel.draw(canvas);
        // Where the first layout's slider was on the left, beyond the new outer ring.
        assertEquals(Color.BLACK, bitmap.getPixel(Math.round(w * 0.13f), w / 2));
    }

    @Test
    public void backgroundOpacityChangesOnlyTheAlpha() {
        licensed();
        // Alpha 0x66 is 102, or 40% of 255, so the slider opens at 4.
        prefs().edit().putInt(key(R.string.PREF_WIDGET_BG_COLOR), 0x66336699).commit();
        appearance();

        AlertDialog bg = click(R.string.PREF_WIDGET_BG_COLOR);
        SeekBar opacity = bg.findViewById(R.id.seekBar);
        assertEquals(4, opacity.getProgress());
        opacity.setProgress(5);
        assertEquals("Opacity 50%", ((TextView) bg.findViewById(R.id.textView)).getText().toString());
        ok(bg);

        // 50% becomes alpha 0x80 (127.5 rounded up) while 0x336699 stays, so only the alpha
        // changes.
        assertEquals(0x80336699, stored(R.string.PREF_WIDGET_BG_COLOR));
        assertEquals(0x80336699, options().getWidgetBgColor());
    }

    @Test
    public void textSizeIsPickedFromTheList() {
        licensed();
        appearance();

        AlertDialog sizes = click(R.string.PREF_TEXT_SIZE);
        // Eleven entries run from -5 at index 0 through Default at index 5, so index 7 is +2.
        assertEquals(11, sizes.getListView().getCount());
        assertEquals("Default", sizes.getListView().getAdapter().getItem(5).toString());
        assertEquals("-5", sizes.getListView().getAdapter().getItem(0).toString());
        choose(sizes, 7);

        assertEquals(2, stored(R.string.PREF_TEXT_SIZE));
        assertEquals("+2", pref(R.string.PREF_TEXT_SIZE).getSummary().toString());
        // The expected scale for +2 is 1.2544, which is 1.12 squared.
        assertEquals(1.2544f, options().getTextScale(), 1e-4f);
    }

    @Test
    public void switchingAdvancedOptionsOffResetsTheAdvancedColours() {
        licensed();
        prefs().edit().putBoolean(key(R.string.PREF_ENABLE_ADV_OPTIONS), true)
                .putInt(key(R.string.PREF_TEXT_COLOR_PRIMARY), 0xFF00FF00)
                .putInt(key(R.string.PREF_GRID_COLOR), 0xFF123456)
                .putInt(key(R.string.PREF_WEEKDAY_BG_COLOR), 0x33445566).commit();
        appearance();
        // Enabled here because advanced options were stored as on.
        assertTrue(pref(R.string.PREF_GRID_COLOR).isEnabled());

        // Switching advanced options off resets the advanced colours.
        click(R.string.PREF_ENABLE_ADV_OPTIONS);

        assertEquals(0xFFFFFFFF, stored(R.string.PREF_TEXT_COLOR_PRIMARY));
        // 1 is the Automatic value, as the border test shows.
        assertEquals(1, stored(R.string.PREF_GRID_COLOR));
        assertEquals(0, stored(R.string.PREF_WEEKDAY_BG_COLOR));
        assertFalse(pref(R.string.PREF_GRID_COLOR).isEnabled());
        // Automatic grid with white primary: secondary is white at half alpha, 0x80FFFFFF.
        assertEquals(0x80FFFFFF, options().getGridColor());
    }

    @Test
    public void withoutALicenceOnlyOpacityIsOpenAndTheWidgetReadsDefaults() {
        prefs().edit().putBoolean(key(R.string.PREF_ENABLE_ADV_OPTIONS), true)
                .putInt(key(R.string.PREF_TEXT_COLOR_PRIMARY), 0xFF00FF00)
                .putInt(key(R.string.PREF_TEXT_SIZE), 3)
                .putInt(key(R.string.PREF_WIDGET_BG_COLOR), 0xCC336699).commit();
        appearance();

        String locked = app.getString(R.string.locked_pref_summary);
        // Each of these three rows is disabled and shows the locked summary.
        for (int keyRes : new int[]{R.string.PREF_TEXT_SIZE, R.string.PREF_ENABLE_ADV_OPTIONS, R.string.PREF_TEXT_COLOR_PRIMARY}) {
            assertFalse(pref(keyRes).isEnabled());
            assertEquals(locked, pref(keyRes).getSummary().toString());
        }
        // The row keyed widgetBackgroundColorFake carries the colour title and the locked summary,
        // while the real background row stays enabled as opacity only.
        Preference fake = screen().findPreference("widgetBackgroundColorFake");
        assertEquals("Background colour", fake.getTitle().toString());
        assertEquals(locked, fake.getSummary().toString());
        Preference bg = pref(R.string.PREF_WIDGET_BG_COLOR);
        assertTrue(bg.isEnabled());
        assertEquals("Background opacity", bg.getTitle().toString());

        WidgetOptions options = options();
        // Without a licence, WidgetOptions ignores the stored size and primary colour and returns
        // defaults.
        assertEquals(0, options.getTextSize());
        assertEquals(0xFFFFFFFF, options.getPrimaryTextColor());
        // The stored alpha 0xCC is kept, but the colour itself reads as black.
        assertEquals(0xCC000000, options.getWidgetBgColor());

        // A licence arriving while the screen is open unlocks it.
        licensed();
        // The key-info broadcast makes the open screen re-check the licence; idle delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("UpdateService.ACTION_KEY_INFO_UPDATED"));
        idle();
        assertNull(screen().findPreference("widgetBackgroundColorFake"));
        assertTrue(pref(R.string.PREF_TEXT_SIZE).isEnabled());
        // Once unlocked, the stored size 3 shows again.
        assertEquals("+3", pref(R.string.PREF_TEXT_SIZE).getSummary().toString());
        assertEquals("Background colour", pref(R.string.PREF_WIDGET_BG_COLOR).getTitle().toString());
        assertEquals(app.getString(R.string.enable_advanced_options_summary), pref(R.string.PREF_ENABLE_ADV_OPTIONS).getSummary().toString());
        assertNull(pref(R.string.PREF_TEXT_COLOR_PRIMARY).getSummary());
        // The stored green primary colour is honoured again once the licence is present.
        assertEquals(0xFF00FF00, options().getPrimaryTextColor());
    }

    @Test
    public void withoutALicenceTheBackgroundDialogKeepsTheStoredColour() {
        prefs().edit().putInt(key(R.string.PREF_WIDGET_BG_COLOR), 0xCC336699).commit();
        appearance();

        AlertDialog bg = click(R.string.PREF_WIDGET_BG_COLOR);
        ColorPickerPalette palette = bg.findViewById(R.id.colorPickerPalette);
        // Unlicensed, the palette is disabled.
        assertFalse(palette.isEnabled());
        tapCell(palette, 7, 7);
        // Tapping the custom cell opens no new dialog.
        assertSame(bg, ShadowDialog.getLatestDialog());
        tapCell(palette, 4, 0);
        // A tap on a cell leaves the palette at the stored colour at full alpha.
        assertEquals(0xFF336699, palette.getColor());
        ((SeekBar) bg.findViewById(R.id.seekBar)).setProgress(5);
        ok(bg);

        assertEquals(0x80336699, stored(R.string.PREF_WIDGET_BG_COLOR));
        // The stored colour keeps 0x336699, but WidgetOptions reads black with the new 0x80 alpha.
        assertEquals(0x80000000, options().getWidgetBgColor());
    }

    @Test
    public void autoIsStoredAsOneAndReadAsTheDerivedColour() {
        licensed();
        prefs().edit().putBoolean(key(R.string.PREF_ENABLE_ADV_OPTIONS), true)
                .putInt(key(R.string.PREF_TEXT_COLOR_PRIMARY), 0xFF204060)
                .putInt(key(R.string.PREF_WIDGET_BORDER_COLOR), 0xFF123456).commit();
        appearance();

        AlertDialog border = click(R.string.PREF_WIDGET_BORDER_COLOR);
        assertEquals("Automatic", ((TextView) border.findViewById(R.id.autoRadioButton)).getText().toString());
        assertEquals(View.VISIBLE, border.findViewById(R.id.colorPickerPalette).getVisibility());
        border.findViewById(R.id.autoRadioButton).performClick();
        // Choosing Automatic hides the palette.
        assertEquals(View.GONE, border.findViewById(R.id.colorPickerPalette).getVisibility());
        // Cancel leaves the stored border colour as it was.
        border.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0xFF123456, stored(R.string.PREF_WIDGET_BORDER_COLOR));

        border = click(R.string.PREF_WIDGET_BORDER_COLOR);
        border.findViewById(R.id.autoRadioButton).performClick();
        ok(border);

        // Confirmed Automatic is stored as 1.
        assertEquals(1, stored(R.string.PREF_WIDGET_BORDER_COLOR));
        // Secondary is primary at half alpha, the border secondary at 0.4 of that.
        assertEquals(0x33204060, options().getWidgetBorderColor());
        // On reopening, the stored 1 shows as the Automatic button checked.
        assertTrue(((android.widget.RadioButton) click(R.string.PREF_WIDGET_BORDER_COLOR).findViewById(R.id.autoRadioButton)).isChecked());
    }
}
