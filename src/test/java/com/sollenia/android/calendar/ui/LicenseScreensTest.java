/*
 * Robolectric tests of the licence, sale and purchase-to-unlock screens, driven through real
 * activities and the settings screen. RemoteConfigServer shadows FirebaseRemoteConfig: it answers
 * from a static map that each test fills and tearDown clears. In these tests billing reports
 * itself unavailable and the promo request fails, so those paths end in error messages. The open
 * helper builds a screen and waits for its status text, because the state arrives from a loader.
 * waitUntil keeps idling the main looper while background work finishes.
 */
package com.sollenia.android.calendar.ui;

import static com.sollenia.android.calendar.license.LicenceTestSupport.runUpdate;
import static com.sollenia.android.calendar.license.LicenceTestSupport.saveLicence;
import static com.sollenia.android.calendar.license.LicenceTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.sollenia.android.calendar.ExportTestEnv;
import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.TestStatics;
import com.sollenia.android.calendar.UpdateService;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.ui.settings.SettingsActivity;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Issue 10: the licence, sale and purchase-to-unlock screens, buy, promo code and licence update. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.remoteconfig", shadows = LicenseScreensTest.RemoteConfigServer.class)
public class LicenseScreensTest extends TestStatics {

    /** The remote config server's answer: the listed keys have remote values, the rest stay static. */
    @Implements(FirebaseRemoteConfig.class)
    public static class RemoteConfigServer {
        /**
         * Static, because the shadow is created by Robolectric; tearDown empties it so that no
         * values leak into the next test.
         */
        static final Map<String, String> values = new HashMap<>();

        @Implementation
        protected FirebaseRemoteConfigValue getValue(String key) {
            final String value = values.get(key);
            return new FirebaseRemoteConfigValue() {
                // Keys in the map report source 2, all other keys report the static source; a
                // missing key reads as "" and as false, since parseBoolean(null) is false.
                @Override public int getSource() { return value == null ? FirebaseRemoteConfig.VALUE_SOURCE_STATIC : 2; }
                @Override public String asString() { return value == null ? "" : value; }
                @Override public boolean asBoolean() { return Boolean.parseBoolean(value); }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RemoteConfigServer.values.clear();
    }

    @Test
    public void licenceScreenShowsTrialDaysOrExpiryAndBillingUnavailable() throws Exception {
        // Started from the application context, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
        LicenseInfoActivity.start(app, "widget");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The captured start intent is reused to build the activity, so it gets the same extras.
        Activity screen = open(LicenseInfoActivity.class, intent);
        // "updating" shows until the loader delivers
        waitUntil(() -> status(screen).equals(str(R.string.license_screen_trial, "7 days left")));
        // With billing unavailable, the price field shows that message instead of a price.
        assertEquals(str(R.string.billing_unavailable), text(screen, R.id.priceTextView));

        // Install date moved eight days back; a newly opened screen then shows the expired trial.
        InstallInfo.requireInstance().edit().putLong("installDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).apply();
        Activity expired = open(LicenseInfoActivity.class, intent);
        waitUntil(() -> status(expired).equals(str(R.string.license_screen_expired)));
    }

    @Test
    public void buyReportsBillingUnavailable() throws Exception {
        LicenseInfoActivity screen = open(LicenseInfoActivity.class, null);
        // Buying without billing ends in a dialog fragment tagged "purchaseError", which is shown
        // asynchronously.
        screen.findViewById(R.id.buyButton).performClick();
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("purchaseError") != null);

        AlertDialog error = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("purchaseError")).getDialog();
        assertEquals(str(R.string.billing_unavailable), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void saleScreenOpensFromSettingsOncePerSale() throws Exception {
        // Remote sale with index 1; opening widget 31's settings then starts SaleActivity.
        RemoteConfigServer.values.put("sale", "{\"index\":1,\"sku\":\"inapp:premium_sale\"}");
        openSettings(31);
        Intent sale = shadowOf(app).getNextStartedActivity();
        assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());

        Activity screen = open(SaleActivity.class, sale);
        assertEquals(str(R.string.sale_message), text(screen, R.id.messageTextView));
        // Showing the sale stores its index in the widget's settings, and that is what stops the
        // next settings open from showing it again.
        assertEquals(1, WidgetSettingsCache.getOrLoad(app, 31).getSaleIndex());
        // The widget has now shown this sale: its settings open without it.
        openSettings(31);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void purchaseToUnlockOpensFromALockedOption() throws Exception {
        // With the dialog switched on remotely, clicking a locked option in the agenda settings
        // opens the unlock screen.
        RemoteConfigServer.values.put("showPurchaseToUnlockDialog", "true");
        SettingsActivity settings = openSettings(41);
        currentPreferences(settings).findPreference(str(R.string.PREF_SCR_AGENDA_SETTINGS)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat agenda = currentPreferences(settings);
        RecyclerView list = agenda.getListView();
        // The list must be measured and laid out before it creates the view holders that the click
        // needs.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Finds the row of the hide-today-date preference by its key.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(str(R.string.PREF_HIDE_TODAY_DATE));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();

        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseToUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        Activity screen = open(PurchaseToUnlockActivity.class, unlock);
        assertEquals(str(R.string.purchase_to_unlock_message), text(screen, R.id.messageTextView));
    }

    @Test
    public void emptyPromoCodeIsDeclinedLocally() throws Exception {
        AlertDialog dialog = openPromoDialog();
        // Confirming an empty field triggers the declined toast with argument 1; the dialog stays
        // open with its button enabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(str(R.string.promo_code_declined, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void promoCodeWithNoServerReportsTheError() throws Exception {
        AlertDialog dialog = openPromoDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("SPRING");
        // The button is disabled while the request runs and is enabled again after the error
        // toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        waitUntil(() -> str(R.string.promo_code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void updateLicenceRunsUpdateServiceAndShowsTheNewState() throws Exception {
        // Licensed by an earlier check, within its grace time.
        saveLicence(app, 6, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(14));
        // Code 6 with fourteen days of grace shows as licensed.
        Activity screen = open(LicenseInfoActivity.class, null);
        assertEquals(str(R.string.license_screen_licensed), status(screen));

        // The update button only queues the job and shows "updating"; the check itself runs at
        // runUpdate.
        screen.findViewById(R.id.updateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.license_screen_updating), status(screen));
        boolean queued = false;
        // Passes if any pending job targets UpdateService, whatever its id.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            queued |= job.getService().getClassName().equals(UpdateService.class.getName());
        }
        assertTrue(queued);

        // The job runs: no key app, no purchase, so the licence ends and the trial shows again.
        runUpdate(app, 5);
        // The screen picks up the new state on its own and confirms the update with a toast.
        waitUntil(() -> status(screen).equals(str(R.string.license_screen_trial, "7 days left")));
        assertEquals(str(R.string.license_screen_updated), ShadowToast.getTextOfLatestToast());
    }

    /** Opens a widget's settings screen, its permission prompt turned off. */
    private SettingsActivity openSettings(int widgetId) throws Exception {
        // The widget is created only on the first open, with the permission warning hidden and
        // saved, so later opens reuse it as it stands.
        if (WidgetSettingsCache.getOrLoad(app, widgetId) == null) {
            ExportTestEnv.addWidget(widgetId);
            WidgetSettingsCache.getOrLoad(app, widgetId).hidePermissionWarning();
            WidgetSettingsCache.getOrLoad(app, widgetId).save();
        }
        return ExportTestEnv.openSettings(widgetId).get();
    }

    private static PreferenceFragmentCompat currentPreferences(SettingsActivity settings) {
        // The fragment in android.R.id.content changes as the settings screens navigate, so it is
        // looked up afresh each time.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private AlertDialog openPromoDialog() throws Exception {
        Activity screen = open(LicenseInfoActivity.class, null);
        screen.findViewById(R.id.promoCodeButton).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens a licence screen and waits for the loader's first state. */
    private <T extends LicenseInfoActivity> T open(Class<T> screenClass, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before waiting for the
        // status.
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        waitUntil(() -> status(screen).length() > 0);
        return screen;
    }

    private String str(int id, Object... args) {
        // Formats the string resource with the given arguments.
        return app.getString(id, args);
    }

    private static String status(Activity screen) {
        return text(screen, R.id.statusTextView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
