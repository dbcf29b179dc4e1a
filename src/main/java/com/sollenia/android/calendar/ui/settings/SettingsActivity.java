/*
 * Hosts the settings screens for one widget, whose id arrives in an intent extra, and closes or
 * redirects itself when that widget no longer exists. On a fresh start it adds the root
 * SettingsFragment and shows either the calendar permission dialog or the sale screen. While
 * resumed, it listens for license updates over LocalBroadcastManager and forwards them, like
 * permission grants, to the current fragment through Refreshable. On pause, it broadcasts an
 * update for the widget.
 */
package com.sollenia.android.calendar.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenia.android.calendar.App;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.PermissionHelper;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.ui.SaleActivity;
import com.sollenia.android.calendar.ui.Toasts;
import com.sollenia.android.calendar.ui.promocode.PermissionDialog;
import com.sollenia.android.calendar.widget.WidgetUpdater;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

public class SettingsActivity extends AppCompatActivity implements PermissionDialog.ActionListener {
    private static final String WIDGET_ID_EXTRA = SettingsActivity.class.getName() + ".widgetId";
    private PermissionHelper permissionHelper;
    private BroadcastReceiver licenseReceiver;

    private int widgetId;

    public static void start(Context context, int widgetId) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(WIDGET_ID_EXTRA, widgetId);
        // NEW_TASK is required when the given context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void addActionBarShadow() {
        FrameLayout layout = new FrameLayout(this);
        View shadow = new View(this);
        shadow.setBackgroundResource(R.drawable.actionbar_shadow);
        layout.addView(shadow);
        ((ViewGroup) findViewById(android.R.id.content)).addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private SettingsActivity.Refreshable getSettingsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (SettingsActivity.Refreshable) (fragment instanceof SettingsActivity.Refreshable ? fragment : null);
    }

    /**
     * If exactly one widget exists, the activity restarts itself for that widget. With none or
     * several, it shows a toast and closes, also removing its task on Lollipop and later.
     */
    private void handleMissingWidget() {
        int[] allWidgetIds = WidgetIds.getAllWidgetIds(this);
        if (allWidgetIds.length == 1)  {
            finish();
            SettingsActivity.start(this, allWidgetIds[0]);
        } else {
            Toasts.showText(this, R.string.widget_not_exists);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    }

    private boolean widgetExists() {
        return WidgetSettingsCache.getOrLoad(this, widgetId) != null;
    }

    public void showPermissionDialog(boolean startup) {
        PermissionDialog.newInstance(getPermissionHelper().isDeniedForGood(), startup).show(this.getSupportFragmentManager(), null);
    }

    @Override
    public void onChoice(boolean grantPermission, boolean doNotAsk) {
        // Choosing not to be asked again is saved in the widget's settings, which onCreate checks
        // before showing the dialog on startup.
        if(doNotAsk) {
            WidgetSettings settings = WidgetSettingsCache.getOrLoad(this, widgetId);
            settings.hidePermissionWarning();
            settings.save();
        }

        if(grantPermission) {
            this.getPermissionHelper().request();
        }

    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, fragment, null);
        // Each replacement is pushed on the back stack, so Back returns to the previous screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public PermissionHelper getPermissionHelper() {
        if(this.permissionHelper == null) {
            this.permissionHelper = new PermissionHelper(this, 1, "settings_activity");
        }

        return this.permissionHelper;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A missing extra leaves widgetId at -1.
        widgetId = getIntent().getIntExtra(WIDGET_ID_EXTRA, -1);

        if (!widgetExists()) {
            handleMissingWidget();
            return;
        }

        // Added only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            SettingsFragment settingsFragment = new SettingsFragment();
            settingsFragment.setWidgetId(widgetId);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, settingsFragment, null);
            fragmentTransaction.commit();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addActionBarShadow();
        }

        // The permission dialog takes priority. The sale screen is considered only when permission
        // is held or its warning is hidden, and then only if SaleConfig allows it for the trial
        // state and the widget's sale index.
        if (savedInstanceState == null) {
            WidgetSettings settings = WidgetSettingsCache.getOrLoad(this, widgetId);

            //show permission dialog on startup
            boolean hasPermission = PermissionHelper.hasCalendarPermission(this);
            if (!hasPermission && !settings.isPermissionWarningHidden()) {
                showPermissionDialog(true);
            } else {
                int saleIndex = settings.getSaleIndex();
                if (com.sollenia.android.calendar.license.SaleConfig.shouldShow(TrialManager.getState(this), saleIndex)) {
                    //show sale screen
                    SaleActivity.start(this, widgetId, "screen_settings");
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The running instance never re-reads widgetId from a new intent, so it closes and starts
        // again with that intent.
        super.onNewIntent(intent);

        //closing current instance of activity
        finish();

        //and start new one
        startActivity(intent);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // The up arrow behaves like Back, popping a pushed fragment before closing the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the receiver is active only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(licenseReceiver);

        if (widgetExists()) {
            Intent updateIntent = WidgetUpdater.createIntent(this,
                    "settings",
                    new int[]{widgetId});
            // The update targets only this widget and carries settingsUpdated to mark it as coming
            // from settings.
            updateIntent.putExtra("settingsUpdated", true);

            sendBroadcast(updateIntent);
        }

        App.getApp(this).flushLog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment is refreshed only when the helper accepts the result and calendar
        // permission is now actually held.
        if(this.getPermissionHelper().onRequestPermissionsResult(requestCode, permissions, grantResults) && PermissionHelper.hasCalendarPermission(this)) {
            SettingsActivity.Refreshable target = this.getSettingsFragment();
            if(target != null) {
                target.onPermissionGranted();
            }
        }

    }

    protected void onResume() {
        super.onResume();

        // The receiver is created once and reused; it is registered again on every resume.
        if(licenseReceiver == null) {
            licenseReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Toasts.showText(SettingsActivity.this, R.string.license_info_updated);
                    
                    SettingsActivity.Refreshable f = getSettingsFragment();
                    if(f != null) {
                        f.onLicenseInfoUpdated();
                    }
                }
            };
        }

        IntentFilter licenseInfoUpdatedIntentFilter = new IntentFilter("UpdateService.ACTION_KEY_INFO_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(licenseReceiver, licenseInfoUpdatedIntentFilter);
    }

    protected void onStart() {
        super.onStart();

        // Checked again here because the widget may have been removed while the activity was
        // stopped.
        if (!widgetExists()) {
            handleMissingWidget();
            return;
        }

        AnalyticsTracker2.getInstance().setScreenName("/settings", false);
    }

    protected void onStop() {
        super.onStop();

        // Mirrors onStart, which sets the screen name only when the widget exists.
        if (widgetExists()) {
            AnalyticsTracker2.getInstance().clearScreenName("/settings");
        }
    }

    /**
     * Implemented by the fragment in the content container; getSettingsFragment returns null for
     * any other fragment, and callers then skip the call.
     */
    public interface Refreshable {
        void onLicenseInfoUpdated();

        void onPermissionGranted();
    }
}
