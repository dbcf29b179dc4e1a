/*
 * Handles package broadcasts that name com.sollenia.android.calendar.key by scheduling a
 * license-state update with event code 4, except for a removal flagged as replacing, which is the
 * first half of an upgrade. The log is flushed on every call.
 */
package com.sollenia.android.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Log2;
import lib.common.core.util.DebugText;
import com.sollenia.android.calendar.license.TrialManager;

public class PackageAddedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Log2.log("pkg_receiver", DebugText.intentToString(intent));

        String pkgName = intent.getData().getSchemeSpecificPart();
        if ("com.sollenia.android.calendar.key".equals(pkgName) &&
            !(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
            TrialManager.scheduleUpdate(context, 4);
        }

        App.getApp(context).flushLog();
    }
}
