/*
 * Robolectric tests for the feedback dialog that a widget's settings screen opens. Each test calls
 * openFeedback, fills in or leaves the message and the debug-info box, presses the positive button
 * and idles the main looper, then inspects the intent the activity started. HostLogcat stands in
 * for ReportBuilder.writeLogcat, because @Config instruments the helper package and lists it as a
 * shadow. The activity field is set only inside openFeedback, so every test must call it before
 * reading that field.
 */
package com.sollenia.android.calendar.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.sollenia.android.calendar.ExportTestEnv;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.helper.ReportBuilder;
import com.sollenia.android.calendar.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Issue 9: feedback from the settings screen, by e-mail with the log archive attached. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollenia.android.calendar.helper", shadows = FeedbackDialogTest.HostLogcat.class)
public class FeedbackDialogTest extends TestStatics {

    /** The host has no logcat binary; its section of the log archive gets a fixed line instead. */
    @Implements(ReportBuilder.class)
    public static class HostLogcat {
        /**
         * Robolectric runs this instead of ReportBuilder.writeLogcat, so the log archive's logcat
         * section holds just this one line on the host.
         */
        @Implementation
        protected static void writeLogcat(Appendable writer) throws java.io.IOException {
            writer.append("(no logcat on this host)\n");
        }
    }

    /**
     * Set by openFeedback and read afterwards for strings, the content resolver and the shadow's
     * started-activity queue.
     */
    private SettingsActivity activity;

    @Test
    public void feedbackWithDebugInfoMailsSupportWithTheLogArchive() throws Exception {
        AlertDialog dialog = openFeedback();
        ((EditText) dialog.findViewById(R.id.messageEditText)).setText("The widget is great");
        ((CheckBox) dialog.findViewById(R.id.debugInfoCheckBox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper; without it the started intent may not
        // be queued yet when it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not return the same intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is everything after the colon, so equality
        // also rules out a query such as a subject after the address.
        assertEquals(activity.getString(R.string.config_support_email), mail.getData().getSchemeSpecificPart());
        // Only the start is checked, so the body may carry more text after the user's message.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The widget is great"));
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.sollenia.android.calendar.attachments", archive.getAuthority());
        // The archive is gzip text and is still readable after the dialog deleted its own copy.
        InputStream in = new GZIPInputStream(activity.getContentResolver().openInputStream(archive));
        // readNBytes reads at most 4000 decompressed bytes, so the package line must appear near
        // the start of the archive.
        String head = new String(in.readNBytes(4000), "UTF-8");
        assertTrue(head, head.contains("Package: com.sollenia.android.calendar"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void debugInfoIsSentBeforeAnyPreferencesFileIsWritten() throws Exception {
        AlertDialog dialog = openFeedback();
        // Every file in shared_prefs is deleted and then the directory itself; File.delete fails
        // on a non-empty directory, so the assertion also proves that no file was left.
        File prefsDir = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
        for (File f : prefsDir.listFiles()) {
            f.delete();
        }
        assertTrue(prefsDir.delete());
        ((CheckBox) dialog.findViewById(R.id.debugInfoCheckBox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No message is typed in this test, yet a mail with an attachment is still expected once
        // the debug box is checked.
        assertNotNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        AlertDialog dialog = openFeedback();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal shows up as the field's error text, equal to the feedback_empty_message
        // string.
        assertEquals(activity.getString(R.string.feedback_empty_message),
                ((EditText) dialog.findViewById(R.id.messageEditText)).getError().toString());
        assertTrue(dialog.isShowing());
        // A refused message starts nothing, so the queue stays empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens a widget's settings screen and taps its feedback entry. */
    private AlertDialog openFeedback() throws Exception {
        // Widget 21 is registered first and its settings are then opened; both calls must use the
        // same id.
        ExportTestEnv.addWidget(21);
        activity = ExportTestEnv.openSettings(21).get();
        // The root settings fragment is the one placed in android.R.id.content.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        settings.findPreference(activity.getString(R.string.PREF_SEND_FEEDBACK)).performClick();
        // Lets the click add and show the dialog fragment before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of the dialog's fragment type wins; its AlertDialog is returned.
            if (f instanceof FeedbackDialogFactory.Fragment) {
                return (AlertDialog) ((FeedbackDialogFactory.Fragment) f).getDialog();
            }
        }
        // Reached only when no fragment of that type was added.
        throw new AssertionError("no feedback dialog");
    }
}
