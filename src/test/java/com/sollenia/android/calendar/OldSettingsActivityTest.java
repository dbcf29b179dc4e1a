/*
 * Robolectric tests of the old per-widget settings screen. They check which preference rows it
 * shows for a widget's layout and licence, where edits are stored, and which dialogs, jobs and
 * services its rows start. open builds the activity from the intent startSettings sent, and pref
 * looks up a row by its key resource. tap clicks a row through the list adapter the way a user
 * would. licenseUpdated sends the licence broadcast and drains the main looper. Widgets come from
 * OldWidgetServiceTest.placeWidget, and licence states come from saveLicence, called before or
 * after opening.
 */
package com.sollenia.android.calendar;

import static com.sollenia.android.calendar.license.LicenceTestSupport.saveLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.ui.dialogs.FeedbackDialogFactory;
import com.sollenia.android.calendar.ui.settings.ImportSettingsDialog;
import com.sollenia.android.calendar.ui.settings.SettingsExportDialog;
import com.sollenia.android.calendar.utils.LicenseNoticeDialog;
import com.sollenia.android.calendar.utils.colorpicker.ColorPickerPalette;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The old settings screen (root SettingsActivity), started by the explicit intent of its own
 * startSettings, as the old WidgetService does.
 */
@RunWith(RobolectricTestRunner.class)
public class OldSettingsActivityTest extends TestStatics {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    private void open(int widgetId) {
        SettingsActivity.startSettings(app, widgetId);
        // getNextStartedActivity returns the intent startSettings just sent, so the screen gets
        // the same extras a real start gives it.
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Each call to open replaces controller and activity, so later calls to pref and tap look
        // at the newest screen.
        activity = controller.get();
    }

    private Preference pref(int keyRes) {
        return activity.findPreference(app.getString(keyRes));
    }

    /** Taps a row of the main list, as the user does. */
    private void tap(Preference row) {
        tap(activity.getPreferenceScreen(), activity.getListView(), row);
    }

    private static void tap(PreferenceScreen screen, ListView list, Preference row) {
        // Pending main-looper work runs first, so the adapter holds the latest rows.
        shadowOf(Looper.getMainLooper()).idle();
        // The root adapter flattens categories into list positions, so index i is the position to
        // click.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == row) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // A hidden or removed row cannot be tapped, so the test fails here rather than clicking
        // the wrong row.
        throw new AssertionError("row not shown: " + row.getTitle());
    }

    private void licenseUpdated() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("UpdateService.ACTION_KEY_INFO_UPDATED"));
        // The idle lets the screen's receiver handle the broadcast before the assertions read the
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAndSavesTheWidgetsOptionsAndLicenceRowsAndAsksTheServiceToRedraw() {
        OldWidgetServiceTest.placeWidget(app, 21, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        open(21);
        // Each widget's settings live in their own preferences file, named after the widget id.
        assertEquals("widget_21", activity.getPreferenceManager().getSharedPreferencesName());
        assertNotNull(pref(R.string.PREF_SCR_MONTH_SETTINGS));
        assertNotNull(pref(R.string.PREF_SCR_AGENDA_SETTINGS));
        // With no licence saved, the licence row shows the trial with 7 days left.
        assertEquals(app.getString(R.string.trial_period, 7), pref(R.string.PREF_LICENSE_INFO).getTitle());
        assertNotNull(pref(R.string.PREF_REDEEM_PROMO_CODE));
        assertNotNull(pref(R.string.PREF_UPDATE_LICENSE_INFO));

        ((CheckBoxPreference) pref(R.string.PREF_SHOW_WEEK_NUMBERS)).setChecked(true);
        assertTrue(WidgetSettings.getPrefs(app, 21).getBoolean(app.getString(R.string.PREF_SHOW_WEEK_NUMBERS), false));

        // Pausing the screen asks WidgetService to redraw with settingsUpdated. Handling that
        // request must load week numbers into the cache and leave the widget without an error
        // view.
        controller.pause();
        Intent redraw = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), redraw.getComponent().getClassName());
        assertTrue(redraw.getBooleanExtra("settingsUpdated", false));
        OldWidgetServiceTest.handle(redraw);
        assertTrue(WidgetSettingsCache.getOrLoad(app, 21).getOptions().isShowWeekNumbers());
        assertFalse(OldWidgetServiceTest.showsError(app, 21));
    }

    @Test
    public void licenceRowFollowsEachLicenceCodeAndLicensedUnlocksAppearance() {
        OldWidgetServiceTest.placeWidget(app, 22, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        open(22);
        PreferenceCategory basic = (PreferenceCategory) pref(R.string.PREF_CAT_APPEARANCE_BASIC);
        // While unlicensed, text size, primary text colour and hide-today-date are disabled. The
        // background colour row stays enabled, and an extra row keyed widgetBackgroundColorFake
        // sits in the basic category.
        assertFalse(pref(R.string.PREF_TEXT_SIZE).isEnabled());
        assertTrue(pref(R.string.PREF_WIDGET_BG_COLOR).isEnabled());
        assertNotNull(basic.findPreference("widgetBackgroundColorFake"));
        assertFalse(pref(R.string.PREF_TEXT_COLOR_PRIMARY).isEnabled());
        assertFalse(pref(R.string.PREF_HIDE_TODAY_DATE).isEnabled());

        int[] summaries = {R.string.license_error_summary_update_app, R.string.license_error_summary_update_key,
                R.string.not_licensed_summary};
        // Codes 1 and 2 show the license_error title, and code 3 shows not_licensed. The summaries
        // follow the array by code minus 1: update app, update key, not licensed.
        for (int code = 1; code <= 3; code++) {
            saveLicence(app, code, 0);
            licenseUpdated();
            assertEquals(app.getString(code == 3 ? R.string.not_licensed : R.string.license_error), pref(R.string.PREF_LICENSE_INFO).getTitle());
            assertEquals(app.getString(summaries[code - 1]), pref(R.string.PREF_LICENSE_INFO).getSummary());
        }
        // The broadcast sent by licenseUpdated also shows a toast saying the licence info was
        // updated.
        assertEquals(app.getString(R.string.license_info_updated), ShadowToast.getTextOfLatestToast());
        // The key service's own broadcast refreshes the row too.
        saveLicence(app, 2, 0);
        // Same refresh, this time from the constant the key service itself broadcasts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(KeyInfoUpdateService.ACTION_KEY_INFO_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.license_error_summary_update_key), pref(R.string.PREF_LICENSE_INFO).getSummary());

        // Code 6 is licensed. The promo and update rows and the extra background row are removed,
        // the locked rows are enabled, and the background row is retitled.
        saveLicence(app, 6, 0);
        licenseUpdated();
        assertEquals(app.getString(R.string.licensed), pref(R.string.PREF_LICENSE_INFO).getTitle());
        assertNull(pref(R.string.PREF_REDEEM_PROMO_CODE));
        assertNull(pref(R.string.PREF_UPDATE_LICENSE_INFO));
        assertNull(basic.findPreference("widgetBackgroundColorFake"));
        assertTrue(pref(R.string.PREF_TEXT_SIZE).isEnabled());
        assertTrue(pref(R.string.PREF_HIDE_TODAY_DATE).isEnabled());
        assertEquals(app.getString(R.string.widget_background), pref(R.string.PREF_WIDGET_BG_COLOR).getTitle());
    }

    @Test
    public void licenceErrorRowAsksForAnUpdateAndWaitsForIt() {
        OldWidgetServiceTest.placeWidget(app, 23, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        // 0x1005 is none of the codes checked above, so the row shows the generic error summary
        // with the code as its argument.
        saveLicence(app, 0x1005, 0);
        open(23);
        Preference info = pref(R.string.PREF_LICENSE_INFO);
        assertEquals(app.getString(R.string.license_error_summary_other, 0x1005), info.getSummary());

        // The click handler is called directly, without a list tap.
        info.getOnPreferenceClickListener().onPreferenceClick(info);
        // The licence section waits, disabled, for the update service's broadcast.
        assertFalse(pref(R.string.PREF_UPDATE_LICENSE_INFO).isEnabled());
        // Job 1 pending means the click scheduled a licence update.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1));
        licenseUpdated();
        // The row is enabled again only once the update broadcast arrives.
        assertTrue(pref(R.string.PREF_UPDATE_LICENSE_INFO).isEnabled());
    }

    @Test
    public void advancedSwitchOffResetsColoursToTheWidgetsDefaults() {
        OldWidgetServiceTest.placeWidget(app, 24, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        saveLicence(app, 6, 0);
        String secondary = app.getString(R.string.PREF_TEXT_COLOR_SECONDARY);
        // A manual secondary colour is stored before opening, so the reset can be seen.
        WidgetSettings.getPrefs(app, 24).edit().putInt(secondary, 0xFF00FF00).commit();
        open(24);

        Preference advanced = pref(R.string.PREF_ENABLE_ADV_OPTIONS);
        // A true result lets the switch turn off, and turning it off writes the widget's default
        // colours.
        assertTrue(advanced.getOnPreferenceChangeListener().onPreferenceChange(advanced, false));
        // 1 is the registry default of the secondary colour: automatic.
        assertEquals(1, WidgetSettings.getPrefs(app, 24).getInt(secondary, 0));
    }

    @Test
    public void colourDialogShowsTheAutoColourAndSavesAManualOne() {
        OldWidgetServiceTest.placeWidget(app, 36, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        saveLicence(app, 6, 0);
        // The licence and advanced options are set before opening, because tap fails unless the
        // secondary colour row is listed in the appearance screen.
        WidgetSettings.getPrefs(app, 36).edit().putBoolean(app.getString(R.string.PREF_ENABLE_ADV_OPTIONS), true).commit();
        open(36);
        PreferenceScreen appearance = (PreferenceScreen) pref(R.string.PREF_SCR_APPEARANCE);
        tap(appearance);
        // The second tap goes through the subscreen's own dialog list, not the main list.
        tap(appearance, (ListView) appearance.getDialog().findViewById(android.R.id.list), pref(R.string.PREF_TEXT_COLOR_SECONDARY));

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerPalette palette = dialog.findViewById(R.id.colorPickerPalette);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        // Automatic: half the opacity of the white primary text colour.
        assertTrue(((RadioButton) dialog.findViewById(R.id.autoRadioButton)).isChecked());
        assertEquals(0xFFFFFFFF, palette.getColor());
        assertEquals(5, seekBar.getProgress());

        ((RadioButton) dialog.findViewById(R.id.manualRadioButton)).setChecked(true);
        palette.setSelectedColor(0xFF336699);
        // The palette colour keeps its RGB and only the alpha changes: progress 4 gives 0x66,
        // which is 102, 40% of 255, so the saved value is 0x66336699.
        seekBar.setProgress(4);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the save started by the positive button finish before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x66336699, WidgetSettings.getPrefs(app, 36).getInt(app.getString(R.string.PREF_TEXT_COLOR_SECONDARY), 0));
    }

    @Test
    public void layoutDecidesWhichScreensAreLeft() throws Exception {
        OldWidgetServiceTest.placeWidget(app, 25, WidgetProviderMonth.class, WidgetLayout.MONTH);
        OldWidgetServiceTest.placeWidget(app, 26, WidgetProviderAgenda.class, WidgetLayout.AGENDA);
        OldWidgetServiceTest.placeWidget(app, 27, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        // Widget 27 has its agenda turned off. The settings cache is then cleared so open reads
        // the new value.
        WidgetSettings.getPrefs(app, 27).edit().putBoolean(app.getString(R.string.PREF_SHOW_AGENDA), false).commit();
        OldWidgetServiceTest.clearSettingsCache();

        // A month widget keeps only the month screen. An agenda widget keeps only the agenda
        // screen and drops the weekend colour row. A month+agenda widget with the agenda off
        // behaves like a month widget.
        open(25);
        assertNotNull(pref(R.string.PREF_SCR_MONTH_SETTINGS));
        assertNull(pref(R.string.PREF_SCR_AGENDA_SETTINGS));
        open(26);
        assertNull(pref(R.string.PREF_SCR_MONTH_SETTINGS));
        assertNotNull(pref(R.string.PREF_SCR_AGENDA_SETTINGS));
        assertNull(pref(R.string.PREF_WEEKEND_TEXT_COLOR));
        open(27);
        assertNotNull(pref(R.string.PREF_SCR_MONTH_SETTINGS));
        assertNull(pref(R.string.PREF_SCR_AGENDA_SETTINGS));
    }

    @Test
    public void missingWidgetReopensForTheOnlyWidgetOrSaysItIsGone() {
        // No widget 31 is bound and no other widget exists, so the screen finishes with the
        // widget_not_exists toast.
        open(31);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.widget_not_exists), ShadowToast.getTextOfLatestToast());

        OldWidgetServiceTest.placeWidget(app, 32, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        // With exactly one widget, 32, placed, asking for 31 restarts the screen for widget 32
        // under the extra key that startSettings uses.
        open(31);
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(32, restarted.getIntExtra("com.sollenia.android.calendar.SettingsActivity.EXTRA_WIDGET_ID", 0));
    }

    @Test
    public void lockedAppOpensWithTheLicenceNotice() {
        OldWidgetServiceTest.placeWidget(app, 33, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        // An install date 30 days back ends the 7-day trial, so the screen opens with the expired
        // title and LicenseNoticeDialog.
        InstallInfo.requireInstance().edit()
                .putLong("installDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)).apply();
        open(33);
        assertEquals(app.getString(R.string.trial_period_expired), pref(R.string.PREF_LICENSE_INFO).getTitle());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LicenseNoticeDialog);
    }

    @Test
    public void subscreenTapOpensItAndTwentyBuildInfoTapsAddDebugTools() {
        OldWidgetServiceTest.placeWidget(app, 35, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        open(35);
        PreferenceScreen appearance = (PreferenceScreen) pref(R.string.PREF_SCR_APPEARANCE);
        tap(appearance);
        // A subscreen row opens its own dialog; it is dismissed so it does not affect the taps
        // below.
        assertTrue(appearance.getDialog().isShowing());
        appearance.getDialog().dismiss();

        PreferenceCategory other = (PreferenceCategory) pref(R.string.PREF_CAT_OTHER);
        int rows = other.getPreferenceCount();
        // The row's own view is built so that clicks reach the build-info row's handler directly.
        View buildInfo = pref(R.string.PREF_BUILD_INFO).getView(null, activity.getListView());
        // Nineteen clicks leave the category unchanged. The twentieth appends the debug tools
        // screen at the end, with a toast.
        for (int i = 0; i < 19; i++) {
            buildInfo.performClick();
        }
        assertEquals(rows, other.getPreferenceCount());
        buildInfo.performClick();
        assertEquals(rows + 1, other.getPreferenceCount());
        assertEquals("Debug tools unlocked", ShadowToast.getTextOfLatestToast());
        PreferenceScreen debugTools = (PreferenceScreen) other.getPreference(rows);
        // The debug screen has 7 rows. Its second row is a checkbox that is saved in the widget's
        // preferences as show test events.
        assertEquals(7, debugTools.getPreferenceCount());
        ((CheckBoxPreference) debugTools.getPreference(1)).setChecked(true);
        assertTrue(WidgetSettings.getPrefs(app, 35).getBoolean(app.getString(R.string.PREF_SHOW_TEST_EVENTS), false));
        tap(debugTools);
        assertTrue(debugTools.getDialog().isShowing());
    }

    @Test
    public void feedbackExportAndImportRowsOpenTheMainDialogs() {
        OldWidgetServiceTest.placeWidget(app, 34, WidgetProvider.class, WidgetLayout.MONTH_AGENDA);
        open(34);
        int[] rows = {R.string.PREF_SEND_FEEDBACK, R.string.PREF_EXPORT_SETTINGS, R.string.PREF_IMPORT_SETTINGS};
        Class<?>[] dialogs = {FeedbackDialogFactory.class, SettingsExportDialog.class, ImportSettingsDialog.class};
        // rows and dialogs are paired by index, so both arrays must stay in the same order.
        for (int i = 0; i < rows.length; i++) {
            Preference row = pref(rows[i]);
            row.getOnPreferenceClickListener().onPreferenceClick(row);
            assertTrue(dialogs[i].isInstance(ShadowDialog.getLatestDialog()));
            if (i == 2) {
                // import from file: the picker's result comes back to this activity
                ShadowDialog.getLatestDialog().findViewById(R.id.fromFileButton).performClick();
                // The file button starts ACTION_GET_CONTENT for a result, so the chosen file comes
                // back to this activity.
                assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            }
            // The dialog is dismissed so that the next row's check sees its own dialog as the
            // latest.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
