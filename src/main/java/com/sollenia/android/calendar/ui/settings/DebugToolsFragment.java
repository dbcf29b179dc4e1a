package com.sollenia.android.calendar.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceScreen;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AttachmentStore;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.helper.ReportBuilder;
import com.sollenia.android.calendar.license.LicenseUpdater;
import com.sollenia.android.calendar.billing.BillingRequest;
import com.sollenia.android.calendar.billing.ProductQueryRunner;
import com.sollenia.android.calendar.ui.Toasts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.xpece.android.support.preference.CheckBoxPreference;
import net.xpece.android.support.preference.Preference;

/**
 * Preference screen of developer actions. It is reached only through the entry that
 * SettingsFragment adds once build info is unlocked.
 */
public class DebugToolsFragment extends BaseSettingsFragment {

    @Override
    CharSequence getScreenTitle() {
        return "Debug tools";
    }

    private static Preference createConsumePurchasePreference(final Context context) {
        Preference consumePurchasePreference = new Preference(context);
        consumePurchasePreference.b("Consume purchase");
        consumePurchasePreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.a("Consume first purchase?");
                dlg.a("Cancel", null);
                dlg.b("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms the dialog, so a stray tap on the
                        // preference never consumes anything.
                        new ProductQueryRunner(context).a(new BillingRequest.ResultCallback<String>() {
                            @Override
                            public void onResult(final BillingRequest.Result<String> result) {
                                String message;
                                if (result.isSuccessful()) {
                                    message = "Consumed: " + result.getData();
                                } else {
                                    // Failures are shown as a four-digit hex code. For example,
                                    // error code 7 is shown as "Consume error: 0x0007".
                                    message = String.format("Consume error: 0x%04X", result.getErrorCode());
                                }

                                // The toast is shown in both branches, so every result gives the
                                // user visible feedback.
                                Toasts.show(context, message);
                            }
                        });
                    }
                });
                dlg.a().show();
                return true;
            }
        });
        return consumePurchasePreference;
    }

    private static Preference createFirebaseTokenPreference(final Context context) {
        Preference p = new Preference(context);
        p.b("Firebase instance ID token");
        p.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                FirebaseInstanceId.k().b().a(new b.b.a.a.h.c_2<InstanceIdResult>() {
                    @Override
                    public void a(b.b.a.a.h.h<InstanceIdResult> task) {
                        // The token is fetched asynchronously, and the share chooser opens only
                        // once the task completes.
                        String token = task.b().a();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Firebase instance ID");
                        intent.putExtra(Intent.EXTRA_TEXT, token);

                        // A chooser is used so the user picks the target app each time instead of
                        // a remembered default.
                        context.startActivity(Intent.createChooser(intent, "Firebase instance ID"));
                    }
                });
                return true;
            }
        });
        return p;
    }

    private static Preference createRemoteConfigPreference(final Context context) {
        Preference p = new Preference(context);
        p.b("Remote config");
        // The summary shows the config held when the screen was built. It is refreshed only after
        // a successful fetch.
        p.a(RemoteConfig.describe(FirebaseRemoteConfig.e().c()));
        p.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final androidx.preference.Preference preference) {
                RemoteConfig.fetch().a(new b.b.a.a.h.c_2<Void>() {
                    @Override
                    public void a(b.b.a.a.h.h<Void> task) {
                        // Activation happens before the summary is re-described, so the summary
                        // reflects the newly activated values.
                        if (task.e()) {
                            RemoteConfig.activate(context);
                            preference.a(RemoteConfig.describe(FirebaseRemoteConfig.e().c()));
                            Toasts.show(context, "Config updated!");
                        } else {
                            // On failure the active config and the summary are left unchanged.
                            Toasts.show(context, "Error: " + task.a());
                        }
                    }
                });
                return true;
            }
        });
        return p;
    }

    private Preference createTestEventsPreference(final Context context) {
        CheckBoxPreference pref = new CheckBoxPreference(context);
        // Without a click listener this checkbox just persists its state under the key
        // "showTestEvents".
        pref.d("showTestEvents");
        pref.b("Show test events");
        return pref;
    }

    private static Preference createThrowExceptionPreference(final Context context) {
        Preference pref = new Preference(context);
        pref.b("Throw exception");
        pref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                // Deliberately crashes so that error reporting can be exercised. It never returns
                // normally.
                throw new RuntimeException("TEST EXCEPTION");
            }
        });
        return pref;
    }

    private static Preference createSendDebugInfoPreference(final Context context) {
        Preference pref = new Preference(context);
        pref.b("Send debug info");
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
        pref.b("Update license info");
        pref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                LicenseUpdater.update(context, 9);
                return true;
            }
        });

        return pref;
    }

    /**
     * Bundles the log and info files as attachments and returns their URIs in that order.
     */
    private static ArrayList<Uri> collectDebugFiles(Context context) {
        AttachmentStore attachmentStore = new AttachmentStore(context);
        ArrayList<Uri> files = new ArrayList<>();

        File logsFile = ReportBuilder.createLogFile(context);
        files.add(attachmentStore.attach(logsFile));

        File key = ReportBuilder.createInfoFile(context);
        files.add(attachmentStore.attach(key));

        // Commits only after both files are attached, so the store records the pair together.
        attachmentStore.commit();

        // The temporary source files are deleted after commit. The returned URIs point at the
        // store's copies, not these files.
        key.delete();
        logsFile.delete();

        return files;
    }

    private static void sendDebugInfo(Context context) {
        ArrayList<Uri> files = collectDebugFiles(context);

        StringBuilder body = new StringBuilder();
        try {
            // The report text goes first in the body, followed by a separator and a prompt for the
            // user's own message.
            ErrorReporter.appendReport(context, body, null, null, false);
        } catch (IOException e) {
            // A report failure aborts the send entirely rather than sending an email without the
            // report.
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

        // collectDebugFiles never returns null, so the attachments are always added.
        if (files != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }

        context.startActivity(intent);
    }

    @Override
    protected void createPreferences(Bundle savedInstanceState) {
        // The screen is built in code, not from XML. Preferences appear in the order they are
        // added below.
        PreferenceScreen screen = r0().a(o());
        setPreferenceScreen(screen);

        screen.c(createSendDebugInfoPreference(o()));
        screen.c(createTestEventsPreference(o()));
        screen.c(createLicenseUpdatePreference(o()));
        screen.c(createThrowExceptionPreference(o()));
        screen.c(createRemoteConfigPreference(o()));
        screen.c(createFirebaseTokenPreference(o()));
        screen.c(createConsumePurchasePreference(o()));
    }

    @Override
    String getScreenName() {
        return "/settings/debug_tools";
    }

}
