/*
 * Tests widget settings export and import end to end. Before each test, two widgets are placed and
 * the first gets week numbers on and a translucent background. Each test exports from the first
 * widget through SettingsExportDialog, either as text or as a file shared by content URI. It then
 * imports into the second widget through ImportSettingsDialog, redraws that widget with the worker
 * and inspects the rendered views. Every helper idles the main looper after showing a dialog or
 * pressing a button, so dialog creation, the click handling and the chooser start have all run
 * before anything is read. Native graphics mode gives the background image real pixels, which
 * centerPixel reads.
 */
package com.sollenia.android.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollenia.android.calendar.ExportTestEnv;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.widget.WidgetUpdater;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Issue 9: settings export (text, appearance only, file via the attachments provider) and import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsExportImportTest extends TestStatics {
    /**
     * The widget ids placed in setUp. The first is the export source and the second the import
     * target.
     */
    private static final int A = 11, B = 12;

    @Before
    public void setUp() throws Exception {
        // Both widgets are placed before any settings screen or preference file is opened for
        // them, because prefs() resolves the file through WidgetSettingsCache.
        ExportTestEnv.addWidget(A);
        ExportTestEnv.addWidget(B);
        // Widget A: week numbers on, background at alpha 0x20.
        prefs(A).edit().putBoolean(str(R.string.PREF_SHOW_WEEK_NUMBERS), true)
                .putInt(str(R.string.PREF_WIDGET_BG_COLOR), 0x20000000).commit();
    }

    @Test
    public void exportAllAsTextAndImportIntoAnotherWidgetWhichDrawsWithThem() throws Exception {
        String text = exportText(A, false);
        // The text is passed as the assertion message, so a failure prints the whole export.
        assertTrue(text, text.startsWith("SETTINGS_") && text.endsWith("_END"));

        Activity host = importText(B, text);
        assertEquals(str(R.string.import_ok), ShadowToast.getTextOfLatestToast());
        // A successful import finishes the settings activity it ran in, while a failed one keeps
        // it open.
        assertTrue(host.isFinishing());

        View widget = redraw(B);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.weekNum0TextView).getVisibility());
        // The exported colour 0x20000000 has alpha 0x20 = 32, and the drawn background must keep
        // it exactly.
        assertEquals(0x20, Color.alpha(centerPixel(widget)));
    }

    @Test
    public void appearanceOnlyExportCarriesOnlyAppearance() throws Exception {
        importText(B, exportText(A, true));

        View widget = redraw(B);
        // Week numbers are not part of appearance, so the target keeps its default of GONE while
        // the background alpha still comes across.
        assertEquals(View.GONE, widget.findViewById(R.id.weekNum0TextView).getVisibility());
        assertEquals(0x20, Color.alpha(centerPixel(widget)));
    }

    @Test
    public void damagedTextReportsItsCodeAndChangesNothing() throws Exception {
        String text = exportText(A, false);
        // Cut off its end marker; then as a mail app's quoted-printable line break leaves it.
        assertImportError(text.substring(0, text.length() - 4), 2);
        // The break sits inside the text at offset 30, so the end marker is intact, and it is
        // reported with code 3, distinct from the missing-marker code 2.
        assertImportError(text.substring(0, 30) + "=\r\n" + text.substring(30), 3);
    }

    /**
     * Imports into the target widget and expects the error dialog with the given code in its
     * message. The host must stay open, and the target's week-number setting must still be false,
     * its default, proving that nothing was applied.
     */
    private static void assertImportError(String text, int code) {
        Activity host = importText(B, text);
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.import_error, code),
                ((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(host.isFinishing());
        assertFalse(prefs(B).getBoolean(str(R.string.PREF_SHOW_WEEK_NUMBERS), false));
    }

    @Test
    public void exportAsFileAndImportThatFileIntoAnotherWidget() throws Exception {
        Intent share = export(A, false, false);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file export shares a content URI whose last segment ends in ".settings.txt", not a
        // file path.
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getLastPathSegment().endsWith(".settings.txt"));

        // Import > From file, and the picker answers with the exported file's content address.
        Activity activity = ExportTestEnv.openSettings(B).get();
        AlertDialog dialog = show(activity, ImportSettingsDialog.newInstance(B));
        dialog.findViewById(R.id.fromFileButton).performClick();
        // Pressing "From file" must start a picker for a result, using ACTION_GET_CONTENT.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the exported URI as the picker's result, which the dialog then reads when OK is
        // pressed.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.import_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, redraw(B).findViewById(R.id.weekNum0TextView).getVisibility());

        // The provider serves its folder only: not a cache folder whose name merely starts the same.
        File sibling = new File(app().getCacheDir(), "attachments_old");
        sibling.mkdirs();
        new FileWriter(new File(sibling, "private.txt")).close();
        try {
            app().getContentResolver().query(
                    Uri.parse("content://" + uri.getAuthority() + "/../attachments_old/private.txt"), null, null, null, null);
            fail("served a file outside the attachments folder");
        } catch (SecurityException expected) {
        }
    }

    private static String exportText(int widgetId, boolean appearanceOnly) {
        return export(widgetId, appearanceOnly, true).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the export dialog in the widget's settings screen and returns the shared intent. */
    private static Intent export(int widgetId, boolean appearanceOnly, boolean asText) {
        Activity activity = ExportTestEnv.openSettings(widgetId).get();
        // Each export opens a fresh settings activity for the widget, so checks from one call do
        // not see another's dialog or chooser.
        AlertDialog dialog = show(activity, SettingsExportDialog.newInstance(widgetId));
        ((CheckBox) dialog.findViewById(R.id.appearanceOnlyCheckBox)).setChecked(appearanceOnly);
        ((RadioButton) dialog.findViewById(asText ? R.id.textRadioButton : R.id.fileRadioButton)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handling run and start the chooser before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, and the caller gets that inner intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Activity importText(int widgetId, String text) {
        Activity activity = ExportTestEnv.openSettings(widgetId).get();
        AlertDialog dialog = show(activity, ImportSettingsDialog.newInstance(widgetId));
        ((EditText) dialog.findViewById(R.id.dataEditText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is returned so that callers can check whether the import finished it.
        return activity;
    }

    private static AlertDialog show(Activity activity, DialogFragment fragment) {
        fragment.show(((SettingsActivity) activity).getSupportFragmentManager(), "dialog");
        // Commits the fragment transaction so the dialog exists. Without this, getDialog() returns
        // null and the cast yields null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    /** The update SettingsActivity sends when it is left, run on the widget worker. */
    private static View redraw(int widgetId) throws Exception {
        ExportTestEnv.runUpdate(WidgetUpdater.createIntent(app(), "settings", widgetId).putExtra("settingsUpdated", true));
        // The remote views the worker last pushed for the widget, as the shadow AppWidgetManager
        // records them.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    private static int centerPixel(View widget) {
        // Reads pixel (0, 0) of the bitmap behind the centre background image. With a uniform fill
        // it shows the background colour and its alpha.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.bgCenterImageView)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static SharedPreferences prefs(int widgetId) {
        // Mode 0 is MODE_PRIVATE. The file name comes from the widget's cache entry, so this reads
        // the same file the settings screen writes.
        return app().getSharedPreferences(
                WidgetSettingsCache.getOrLoad(app(), widgetId).getPrefsName(), 0);
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
