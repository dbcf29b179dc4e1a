/*
 * Robolectric tests for SettingsActivity's root and subscreens, opened for a widget id through the
 * SettingsTestBase helpers open, pref, click and choose. Values picked in dialogs are checked as
 * stored pref strings and as what WidgetOptions or WidgetSettingsCache derives from them. Other
 * tests cover what happens after leaving the screen (the broadcast to WidgetActionReceiver and the
 * redrawn widget), the calendar permission dialog, the FAQ and store links, subscreens that depend
 * on the layout, and restarting or closing the screen for another or missing widget. Some tests
 * tear the activity down with pause, stop and destroy before calling open again.
 */
package com.sollenia.android.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.ui.FAQActivity;
import com.sollenia.android.calendar.ui.views.FAQItemView;
import com.sollenia.android.calendar.widget.WidgetActionReceiver;
import com.sollenia.android.calendar.widget.WidgetLayout;
import com.sollenia.android.calendar.widgetsettings.WidgetOptions;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class SettingsActivityTest extends SettingsTestBase {

    @Test
    public void opensForTheWidgetWithItsCurrentValues() {
        prefs().edit().putString(key(R.string.PREF_EXCLUDED_CALENDARS), "2")
                .putString(key(R.string.PREF_FIRST_DAY_OF_WEEK), "4")
                .putBoolean(key(R.string.PREF_SHOW_WEEK_NUMBERS), true).commit();

        SettingsActivity activity = open(ID);

        assertEquals("Widget settings", activity.getTitle().toString());
        MultiSelectListPreference calendars = pref(R.string.PREF_EXCLUDED_CALENDARS);
        // The list holds the shown calendars, the complement of the excluded ones: with "2"
        // excluded, only "1" is checked.
        assertEquals(Collections.singleton("1"), calendars.getValues());

        pref(R.string.PREF_SCR_MONTH_SETTINGS).performClick();
        assertTrue(screen() instanceof MonthSettingsFragment);
        assertEquals("Month", activity.getTitle().toString());
        assertEquals("4", ((ListPreference) pref(R.string.PREF_FIRST_DAY_OF_WEEK)).getValue());
        assertTrue(((CheckBoxPreference) pref(R.string.PREF_SHOW_WEEK_NUMBERS)).isChecked());
        // Nothing was stored for this option, so it defaults to checked.
        assertTrue(((CheckBoxPreference) pref(R.string.PREF_RETURN_TO_CUR_MONTH)).isChecked());
    }

    @Test
    public void excludedCalendarsAreSavedAsTheirJoinedIds() {
        open(ID);
        AlertDialog dialog = click(R.string.PREF_EXCLUDED_CALENDARS);
        assertEquals("Home", dialog.getListView().getAdapter().getItem(0).toString());

        // Both calendars start checked, so unchecking entries 0 and 1 excludes both ids, joined by
        // "|".
        choose(dialog, 0, 1);

        assertEquals("1|2", prefs().getString(key(R.string.PREF_EXCLUDED_CALENDARS), null));
        choose(click(R.string.PREF_EXCLUDED_CALENDARS), 1);
        assertEquals("1", prefs().getString(key(R.string.PREF_EXCLUDED_CALENDARS), null));
        choose(click(R.string.PREF_EXCLUDED_CALENDARS), 0);
        // With nothing excluded, the stored value is the empty string, not null.
        assertEquals("", prefs().getString(key(R.string.PREF_EXCLUDED_CALENDARS), null));

        // Nothing excluded: reopened, every calendar is checked.
        controller.pause().stop().destroy();
        open(ID);
        assertEquals(2, ((MultiSelectListPreference) pref(R.string.PREF_EXCLUDED_CALENDARS)).getValues().size());
    }

    @Test
    public void monthOptionsAreSaved() {
        open(ID);
        pref(R.string.PREF_SCR_MONTH_SETTINGS).performClick();

        // The list starts at the locale's first day (Sunday here), stored as "0"; Monday is next.
        choose(click(R.string.PREF_FIRST_DAY_OF_WEEK), 1);
        // Each click toggles a checkbox: week numbers go on, and return-to-current-month goes off
        // from its checked default.
        click(R.string.PREF_SHOW_WEEK_NUMBERS);
        click(R.string.PREF_RETURN_TO_CUR_MONTH);
        // Weekend days are Saturday (7) and Sunday (1): Sunday off, Friday on.
        choose(click(R.string.PREF_HIGHLIGHT_WEEKENDS), 0, 5);

        WidgetOptions options = new WidgetOptions(app, prefs());
        // Entry 1 is Monday, read back as 2, the value of Calendar.MONDAY.
        assertEquals(2, options.getFirstDayOfWeek());
        assertTrue(options.isShowWeekNumbers());
        assertFalse(options.isReturnToCurrentMonth());
        // Saturday and Friday remain, stored as their day numbers 7 and 6.
        assertEquals("6|7", prefs().getString(key(R.string.PREF_HIGHLIGHT_WEEKENDS), null));
        assertEquals(2, options.getHighlightWeekends().size());
    }

    @Test
    public void agendaOptionsAreSaved() {
        open(ID);
        pref(R.string.PREF_SCR_AGENDA_SETTINGS).performClick();

        AlertDialog lines = click(R.string.PREF_AGENDA_LINES_COUNT);
        SeekBar seekBar = lines.findViewById(R.id.seekBar);
        // The lines slider opens at 5, and the label shows the progress value unscaled.
        assertEquals(5, seekBar.getProgress());
        seekBar.setProgress(8);
        assertEquals("8", ((TextView) lines.findViewById(R.id.textView)).getText().toString());
        lines.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog close and save before the next row is opened.
        idle();
        choose(click(R.string.PREF_EXPIRED_EVENTS), 2);
        choose(click(R.string.PREF_NEXT_DAYS_EVENTS_PERIOD), 2);

        WidgetOptions options = new WidgetOptions(app, prefs());
        assertEquals(8, options.getAgendaLinesCount());
        assertEquals("8", pref(R.string.PREF_AGENDA_LINES_COUNT).getSummary().toString());
        assertEquals(2, options.getExpiredEvents());
        assertEquals("Hide", pref(R.string.PREF_EXPIRED_EVENTS).getSummary().toString());
        // Entry 2 of the period list reads back as 7, so entry index and stored value differ here.
        assertEquals(7, options.getNextDaysEventsPeriod());
    }

    @Test
    public void leavingTheScreenRedrawsTheWidgetWithTheNewValues() throws Exception {
        open(ID);
        pref(R.string.PREF_SCR_MONTH_SETTINGS).performClick();
        click(R.string.PREF_SHOW_WEEK_NUMBERS);
        // The click alone has not updated the cached options; they change only after leaving the
        // screen.
        assertFalse(WidgetSettingsCache.getOrLoad(app, ID).getOptions().isShowWeekNumbers());

        controller.pause();
        // Pausing broadcasts a settings update to WidgetActionReceiver with the widget's id.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(WidgetActionReceiver.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("settingsUpdated", false));
        assertEquals(ID, update.getIntArrayExtra("widgetIds")[0]);

        awaitWidgetUpdates(app);
        assertTrue(WidgetSettingsCache.getOrLoad(app, ID).getOptions().isShowWeekNumbers());
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
        // After the redraw the cache holds the new value, and the widget shows its week-number
        // column.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.weekNum0TextView).getVisibility());
    }

    @Test
    public void asksForTheCalendarPermissionAndRequestsIt() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        SettingsActivity activity = open(ID);

        // Opening without the permission shows the calendar-access dialog at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Calendar access", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button requests READ_CALENDAR.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        MultiSelectListPreference calendars = pref(R.string.PREF_EXCLUDED_CALENDARS);
        // Without the permission the calendar list has no entries.
        assertEquals(0, calendars.getEntries().length);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Robolectric does not deliver the result by itself, so the test calls the callback with
        // request code 1 after granting.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, calendars.getEntries().length);
    }

    @Test
    public void withoutPermissionTheCalendarsRowOpensThePermissionDialogAndDontShowAgainIsKept() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        open(ID);
        AlertDialog startup = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking "don't show again" and pressing the negative button stores the hidden flag in
        // the widget's cache entry.
        checkBox(startup).setChecked(true);
        startup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(WidgetSettingsCache.getOrLoad(app, ID).isPermissionWarningHidden());

        AlertDialog again = click(R.string.PREF_EXCLUDED_CALENDARS);
        assertNotNull(again);
        assertEquals("Calendar access", shadowOf(again).getTitle().toString());
        // Opened from the row, the dialog has no "don't show again" box.
        assertNull(checkBox(again));
        // Back doesn't close it: every close goes through a button, which reports the choice.
        again.onBackPressed();
        idle();
        assertTrue(again.isShowing());

        controller.pause().stop().destroy();
        // The dialog shadow is cleared so that any dialog found afterwards comes from the new
        // activity alone.
        ShadowDialog.reset();
        open(ID);
        // With the flag kept, the restarted screen shows no startup dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void faqOpens() {
        open(ID);
        pref(R.string.PREF_FAQ).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), intent.getComponent().getClassName());
        // The FAQ activity is built from the started intent, and it lists three items.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        android.view.ViewGroup items = faq.findViewById(R.id.faqItemsParent);
        assertEquals(3, items.getChildCount());
        FAQItemView first = (FAQItemView) items.getChildAt(0);
        assertEquals("Why are some events missing?",
                ((TextView) first.findViewById(R.id.questionTextView)).getText().toString());
    }

    @Test
    public void rateItOpensTheStorePage() {
        open(ID);
        pref(R.string.PREF_RATE_IT).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store page is addressed by the app's package id.
        assertEquals(Uri.parse("market://details?id=com.sollenia.android.calendar"), intent.getData());
    }

    @Test
    public void subscreensFollowTheWidgetLayout() {
        place(8, WidgetLayout.MONTH);
        open(8);
        // A month-only widget offers the month subscreen and hides the agenda one.
        assertTrue(pref(R.string.PREF_SCR_MONTH_SETTINGS).isVisible());
        assertFalse(pref(R.string.PREF_SCR_AGENDA_SETTINGS).isVisible());
        controller.pause().stop().destroy();

        // A month-and-agenda widget with its agenda part off offers the month options only.
        place(9, WidgetLayout.MONTH_AGENDA);
        WidgetSettingsCache.getOrLoad(app, 9).getPrefs().edit()
                .putBoolean(key(R.string.PREF_SHOW_AGENDA), false).commit();
        // The cache must reload its options after the commit, or the screen would still see the
        // agenda part as shown.
        WidgetSettingsCache.getOrLoad(app, 9).reloadOptions();
        open(9);
        assertFalse(pref(R.string.PREF_SCR_AGENDA_SETTINGS).isVisible());
        controller.pause().stop().destroy();

        place(10, WidgetLayout.AGENDA);
        open(10);
        assertFalse(pref(R.string.PREF_SCR_MONTH_SETTINGS).isVisible());
        pref(R.string.PREF_SCR_AGENDA_SETTINGS).performClick();
        // Agenda lines belong to the month-and-agenda layout only.
        assertNull(pref(R.string.PREF_AGENDA_LINES_COUNT));
        // The agenda screen keeps its other options.
        assertNotNull(pref(R.string.PREF_EXPIRED_EVENTS));
    }

    @Test
    public void aNewIntentForAnotherWidgetRestartsTheScreenForIt() {
        place(8, WidgetLayout.MONTH);
        open(ID);
        // A new intent for another widget finishes this activity and starts one for widget 8.
        controller.newIntent(startIntent(8));
        assertTrue(controller.get().isFinishing());
        assertEquals(8, startedWidgetId());
    }

    @Test
    public void aMissingWidgetReopensTheScreenForTheOnlyWidgetOrClosesIt() {
        Intent intent = startIntent(3);
        // Widget 3 was never placed; with only ID present, the screen finishes and restarts for
        // ID.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, intent).create().get().isFinishing());
        assertEquals(ID, startedWidgetId());

        place(8, WidgetLayout.MONTH);
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, intent).create().get().isFinishing());
        // With two widgets there is no single one to fall back to, so nothing starts and a toast
        // explains.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("This widget no longer exists", ShadowToast.getTextOfLatestToast());
    }
}
