/*
 * Builds a debug screen from preferences created in code, each wired to a static action: emailing
 * a debug report with a log archive and key file attached, toggling a stored test-events flag,
 * starting a license update, throwing a test exception, fetching remote config, sharing the
 * Firebase instance ID token and consuming a purchase. The static actions take only a Context, so
 * they can run without the fragment instance. Results that arrive later from Firebase or billing
 * are reported through toasts or share choosers on that same context. createPreferences adds the
 * items in a fixed order that is also their display order.
 */
package com.sollenia.android.calendar.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.UpdateService;
import com.sollenia.android.calendar.helper.AttachmentStore;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.helper.ReportBuilder;
import com.sollenia.android.calendar.billing.BillingRequest;
import com.sollenia.android.calendar.billing.ProductQueryRunner;
import com.sollenia.android.calendar.ui.Toasts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.xpece.android.support.preference.CheckBoxPreference;
import net.xpece.android.support.preference.Preference;

public class DebugToolsFragment extends BaseSettingsFragment {

    @Override
    CharSequence getScreenTitle() {
        return "Debug tools";
    }

    /**
     * A click opens a confirmation dialog first. Only the positive button goes on to
     * consumeFirstPurchase, and Cancel just dismisses the dialog.
     */
    private static Preference createConsumePurchasePreference(final Context context) {
        Preference consumePurchasePreference = new Preference(context);
        consumePurchasePreference.setTitle("Consume purchase");
        consumePurchasePreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.setMessage("Consume first purchase?");
                dlg.setNegativeButton("Cancel", null);
                dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consumeFirstPurchase(context);
                    }
                });
                dlg.create().show();
                return true;
            }
        });
        return consumePurchasePreference;
    }

    /**
     * Runs a product query and reports the outcome as a toast: the payload on success, otherwise
     * the result code as at least four hex digits, so a code of 7 shows as "Consume error:
     * 0x0007".
     */
    public static void consumeFirstPurchase(final Context context) {
        new ProductQueryRunner(context).query(new BillingRequest.ResultCallback<String>() {
            @Override
            public void onResult(final BillingRequest.Result<String> result) {
                String message;
                if (result.isSuccess()) {
                    message = "Consumed: " + result.getPayload();
                } else {
                    message = String.format("Consume error: 0x%04X", result.getCode());
                }

                Toasts.showToast(context, message);
            }
        });
    }

    private static Preference createFirebaseTokenPreference(final Context context) {
        Preference p = new Preference(context);
        p.setTitle("Firebase instance ID token");
        p.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                shareFirebaseToken(context);
                return true;
            }
        });
        return p;
    }

    /**
     * Requests the instance ID asynchronously. When the request completes, the token is offered as
     * plain text through a share chooser whose subject and chooser title are both "Firebase
     * instance ID".
     */
    public static void shareFirebaseToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                String token = task.getResult().getToken();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Firebase instance ID");
                intent.putExtra(Intent.EXTRA_TEXT, token);

                context.startActivity(Intent.createChooser(intent, "Firebase instance ID"));
            }
        });
    }

    /**
     * The summary describes the current remote config info when the item is built. It is described
     * again only after a fetch succeeds, so a failed fetch leaves it unchanged.
     */
    private static Preference createRemoteConfigPreference(final Context context) {
        Preference p = new Preference(context);
        p.setTitle("Remote config");
        p.setSummary(RemoteConfig.describe(FirebaseRemoteConfig.getInstance().getInfo()));
        p.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final androidx.preference.Preference preference) {
                fetchRemoteConfig(context, new Runnable() {
                    @Override
                    public void run() {
                        // preference is the clicked item, captured as final so this callback can
                        // update its summary after the asynchronous fetch completes.
                        preference.setSummary(RemoteConfig.describe(FirebaseRemoteConfig.getInstance().getInfo()));
                    }
                });
                return true;
            }
        });
        return p;
    }

    /**
     * Fetches and activates the remote config; onActivated re-describes it in the caller's item.
     */
    public static void fetchRemoteConfig(final Context context, final Runnable onActivated) {
        RemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // On success the config is activated before onActivated runs, so a callback that
                // reads the config info sees it after activation; the toast comes last. On failure
                // only the exception text is toasted and onActivated never runs.
                if (task.isSuccessful()) {
                    RemoteConfig.activate(context);
                    onActivated.run();
                    Toasts.showToast(context, "Config updated!");
                } else {
                    Toasts.showToast(context, "Error: " + task.getException());
                }
            }
        });
    }

    private androidx.preference.Preference createTestEventsPreference(final Context context) {
        CheckBoxPreference pref = new CheckBoxPreference(context);
        // Without a click listener this checkbox just persists its state under the widget's
        // show-test-events key.
        pref.setKey(context.getString(R.string.PREF_SHOW_TEST_EVENTS));
        pref.setTitle("Show test events");
        return pref;
    }

    private static Preference createThrowExceptionPreference(final Context context) {
        Preference pref = new Preference(context);
        pref.setTitle("Throw exception");
        pref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                // The handler throws instead of returning, so the exception leaves the click
                // dispatch; no return value is needed.
                throw new RuntimeException("TEST EXCEPTION");
            }
        });
        return pref;
    }

    private static Preference createSendDebugInfoPreference(final Context context) {
        Preference pref = new Preference(context);
        pref.setTitle("Send debug info");
        pref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                sendDebugInfo(context);
                return true;
            }
        });
        return pref;
    }

    private static Preference createLicenseUpdatePreference(final Context context) {
        Preference pref = new Preference(context);
        pref.setTitle("Update license info");
        pref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                UpdateService.startUpdate(context, 9);
                return true;
            }
        });

        return pref;
    }

    /**
     * Creates a log archive and a key file, turns each into a Uri through one AttachmentStore, and
     * commits the store once after both are attached. The local files are deleted only after the
     * commit, so attach and commit still find them on disk. The list holds the log Uri first, then
     * the key Uri.
     */
    private static ArrayList<Uri> collectDebugFiles(Context context) {
        AttachmentStore attachmentStore = new AttachmentStore(context);
        ArrayList<Uri> files = new ArrayList<>();

        File logsFile = ReportBuilder.createLogArchive(context);
        files.add(attachmentStore.attach(logsFile));

        File keyFile = ReportBuilder.createKeyFile(context);
        files.add(attachmentStore.attach(keyFile));

        attachmentStore.commit();

        keyFile.delete();
        logsFile.delete();

        return files;
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE email to the configured support address. The body is the
     * report written by ErrorReporter, then a separator, a blank line and a placeholder for the
     * user's message, and the collected files go in EXTRA_STREAM. An IOException while writing the
     * report is rethrown unchecked, so no intent is started in that case, although the files were
     * already collected.
     */
    public static void sendDebugInfo(Context context) {
        ArrayList<Uri> files = collectDebugFiles(context);

        StringBuilder body = new StringBuilder();
        try {
            ErrorReporter.writeReport(context, body, null, null, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        body.append("--------------------\n").append("\n").append("Add your message here");

        String subject = context.getString(R.string.app_name) + ": Debug info";
        String emailTo = context.getString(R.string.config_support_email);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());

        if (files != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }

        context.startActivity(intent);
    }

    @Override
    protected void createPreferences(Bundle savedInstanceState) {
        // The screen is created in code instead of from XML and is set on the fragment first, then
        // filled. The add order below is the order shown to the user.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
        setPreferenceScreen(screen);

        screen.addPreference(createSendDebugInfoPreference(getContext()));
        screen.addPreference(createTestEventsPreference(getContext()));
        screen.addPreference(createLicenseUpdatePreference(getContext()));
        screen.addPreference(createThrowExceptionPreference(getContext()));
        screen.addPreference(createRemoteConfigPreference(getContext()));
        screen.addPreference(createFirebaseTokenPreference(getContext()));
        screen.addPreference(createConsumePurchasePreference(getContext()));
    }

    @Override
    String getScreenName() {
        return "/settings/debug_tools";
    }

}
