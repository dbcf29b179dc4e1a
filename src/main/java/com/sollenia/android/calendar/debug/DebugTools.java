/*
 * Builds the "Debug tools" preference screen item by item: each item gets a title and, for
 * actions, a click listener that uses the captured context, mostly by calling static helpers of
 * DebugToolsFragment. Items appear in the order they are added. The method only creates and
 * returns the screen; attaching it is up to the caller.
 */
package com.sollenia.android.calendar.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.UpdateService;
import com.sollenia.android.calendar.helper.RemoteConfig;
import com.sollenia.android.calendar.ui.settings.DebugToolsFragment;

/**
 * The debug tools subscreen of the old settings screen: the same actions as the main
 * DebugToolsFragment, as android.preference items.
 */
public class DebugTools {

    /**
     * The context is kept by every click listener and used for the update service, the helpers and
     * the confirmation dialog, so it must stay valid while the screen is shown.
     */
    public static PreferenceScreen createPreference(PreferenceManager preferenceManager, final Context context) {
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(context);
        screen.setTitle("Debug tools");

        Preference sendDebugInfo = new Preference(context);
        sendDebugInfo.setTitle("Send debug info");
        sendDebugInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DebugToolsFragment.sendDebugInfo(context);
                // Returning true reports the click as handled.
                return true;
            }
        });
        screen.addPreference(sendDebugInfo);

        CheckBoxPreference testEvents = new CheckBoxPreference(context);
        // With a key and no listener, the preference framework itself persists the checkbox's
        // checked state under this string-resource key.
        testEvents.setKey(context.getString(R.string.PREF_SHOW_TEST_EVENTS));
        testEvents.setTitle("Show test events");
        screen.addPreference(testEvents);

        Preference licenseUpdate = new Preference(context);
        licenseUpdate.setTitle("Update license info");
        licenseUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UpdateService.startUpdate(context, 9);
                return true;
            }
        });
        screen.addPreference(licenseUpdate);

        Preference throwException = new Preference(context);
        throwException.setTitle("Throw exception");
        throwException.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The exception leaves the click handler uncaught, so it ends the app the way any
                // unhandled exception on the main thread would.
                throw new RuntimeException("TEST EXCEPTION");
            }
        });
        screen.addPreference(throwException);

        Preference remoteConfig = new Preference(context);
        remoteConfig.setTitle("Remote config");
        // The summary shows the remote config info as it is when the screen is built; it changes
        // only through the refresh below.
        remoteConfig.setSummary(RemoteConfig.describe(FirebaseRemoteConfig.getInstance().getInfo()));
        remoteConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                DebugToolsFragment.fetchRemoteConfig(context, new Runnable() {
                    @Override
                    public void run() {
                        // Re-reads the info when fetchRemoteConfig runs this callback, so the
                        // item's summary shows the newer state; the final parameter is what lets
                        // this inner class reach the preference.
                        preference.setSummary(RemoteConfig.describe(FirebaseRemoteConfig.getInstance().getInfo()));
                    }
                });
                return true;
            }
        });
        screen.addPreference(remoteConfig);

        Preference firebaseToken = new Preference(context);
        firebaseToken.setTitle("Firebase instance ID token");
        firebaseToken.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DebugToolsFragment.shareFirebaseToken(context);
                return true;
            }
        });
        screen.addPreference(firebaseToken);

        Preference consumePurchase = new Preference(context);
        consumePurchase.setTitle("Consume purchase");
        consumePurchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.setMessage("Consume first purchase?");
                // A null listener makes Cancel just close the dialog.
                dlg.setNegativeButton("Cancel", null);
                dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on Yes; the click itself only opens the dialog.
                        DebugToolsFragment.consumeFirstPurchase(context);
                    }
                });
                dlg.create().show();
                return true;
            }
        });
        screen.addPreference(consumePurchase);

        return screen;
    }
}
