/*
 * Checks settings rows whose state depends on the trial and the licence, the first-day-of-week
 * list, and the dialogs that other rows open. Install time and the saved licence are set with
 * LicenceTestSupport before the screen opens, or changed while it is open and followed by the
 * key-info local broadcast so the screen refreshes. Sub-screens are entered by clicking their rows
 * and left with onBackPressed, after which rows are looked up again on the current screen.
 */
package com.sollenia.android.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.license.LicenceTestSupport;
import com.sollenia.android.calendar.ui.LicenseInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsPreferencesTest extends SettingsTestBase {

    private Preference licence() {
        return pref(R.string.PREF_LICENSE_INFO);
    }

    /**
     * Opens the agenda sub-screen, so that pref() then searches its rows.
     */
    private void agenda() {
        pref(R.string.PREF_SCR_AGENDA_SETTINGS).performClick();
    }

    @Test
    public void theLicenceRowAndTheLockedOptionFollowTheTrialAndTheLicence() {
        open(ID);
        // A fresh install shows the full seven days of the trial.
        assertEquals("Trial: 7 days left", licence().getTitle().toString());
        // Layout 0 means no warning widget is attached to the row.
        assertEquals(0, licence().getWidgetLayoutResource());
        agenda();
        Preference hideToday = pref(R.string.PREF_HIDE_TODAY_DATE);
        assertFalse(hideToday.isEnabled());
        assertEquals("Locked: needs a licence", hideToday.getSummary().toString());

        // A licence check that ends licensed tells the open screen, which unlocks the option.
        LicenceTestSupport.saveLicence(app, 4, 0);
        // The key-info action is what the open screen listens for. Without it, the option stays
        // locked until the screen is reopened.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("UpdateService.ACTION_KEY_INFO_UPDATED"));
        idle();
        assertEquals("Licence info updated", ShadowToast.getTextOfLatestToast());
        assertTrue(hideToday.isEnabled());
        assertEquals(app.getString(R.string.hide_today_date_summary), hideToday.getSummary().toString());

        // Back returns to the top screen, where the licence row now shows the full version.
        controller.get().onBackPressed();
        assertEquals("Full version", licence().getTitle().toString());
        licence().performClick();
        assertEquals(LicenseInfoActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLicenceRowWarnsWhenTheTrialEndsSoonOrHasEnded() {
        // Five days and one minute into a seven-day trial leaves just under two days, which is
        // shown as 2, so a partial day counts as a whole one.
        LicenceTestSupport.installedAgo(5 * LicenceTestSupport.DAY + 60000);
        open(ID);
        assertEquals("Trial: 2 days left", licence().getTitle().toString());
        assertEquals(R.layout.license_warning, licence().getWidgetLayoutResource());
        // The first activity is destroyed before the second opens, so screen() reads only the new
        // one.
        controller.pause().stop().destroy();

        // Eight days is past the seven-day trial.
        LicenceTestSupport.installedAgo(8 * LicenceTestSupport.DAY);
        open(ID);
        assertEquals("The trial has expired", licence().getTitle().toString());
        assertEquals(R.layout.license_warning, licence().getWidgetLayoutResource());
    }

    @Test
    public void aStoredFirstDayThatIsNowTheLocaleDefaultReadsAsDefault() {
        // Sunday (1) is the locale's first day here, listed as the default "0".
        prefs().edit().putString(key(R.string.PREF_FIRST_DAY_OF_WEEK), "1").commit();
        open(ID);
        pref(R.string.PREF_SCR_MONTH_SETTINGS).performClick();
        ListPreference firstDay = pref(R.string.PREF_FIRST_DAY_OF_WEEK);
        // The stored "1" is read back as "0", the default entry, because it equals the locale's
        // first day.
        assertEquals("0", firstDay.getValue());
        assertEquals("Sunday (default)", firstDay.getSummary().toString());
    }

    @Test
    public void theOtherRowsOpenTheirDialogsAndADialogShownBlocksTheLibraryDialogs() {
        open(ID);
        assertEquals("Send feedback", title(click(R.string.PREF_SEND_FEEDBACK)));
        ShadowDialog.getLatestDialog().dismiss();
        pref(R.string.PREF_SCR_MORE_SETTINGS).performClick();
        assertEquals("Export settings", title(click(R.string.PREF_EXPORT_SETTINGS)));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Import settings", title(click(R.string.PREF_IMPORT_SETTINGS)));
        ShadowDialog.getLatestDialog().dismiss();
        controller.get().onBackPressed();

        // The seek-bar dialog carries the library's dialog tag, so a list dialog does not open over it.
        agenda();
        // Opens the seek-bar dialog for the agenda line count and keeps a reference to it.
        AlertDialog lines = click(R.string.PREF_AGENDA_LINES_COUNT);
        pref(R.string.PREF_EXPIRED_EVENTS).performClick();
        idle();
        // Identity comparison shows that no newer dialog was shown over the seek-bar dialog.
        assertTrue(ShadowDialog.getLatestDialog() == lines);
    }

    /**
     * Takes the title from the dialog's shadow. String.valueOf turns a missing title into "null".
     */
    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
