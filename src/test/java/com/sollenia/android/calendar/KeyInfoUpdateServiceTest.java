/*
 * Robolectric tests of KeyInfoUpdateService. The service checks the licence, saves a TrialState
 * and sends ACTION_KEY_INFO_UPDATED over LocalBroadcastManager. setUp counts those broadcasts and
 * seeds a grace time three days ahead, so a test can tell whether the service kept or cleared it.
 * runUpdate starts one service instance with each intent in turn and waits for the first
 * broadcast. The tests then check the saved licence code, status, grace and next-check times, the
 * history, the widget redraw request, and whether the service stopped itself.
 */
package com.sollenia.android.calendar;

import static com.sollenia.android.calendar.license.LicenceTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.widget.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class KeyInfoUpdateServiceTest extends OldHandlersTestBase {
    /**
     * Counts update broadcasts; waitUntil polls it while the service works.
     */
    private final AtomicInteger broadcasts = new AtomicInteger();
    /**
     * Set three days past construction, so a kept grace time cannot be confused with the 0 written
     * when grace is cleared.
     */
    private final long graceUntil = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);

    @Before
    public void setUp() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(KeyInfoUpdateService.ACTION_KEY_INFO_UPDATED));
        // commit writes synchronously, so the service reads this grace time on its first check.
        app.getSharedPreferences("trial_state", Context.MODE_PRIVATE).edit().putLong("graceUntil", graceUntil).commit();
    }

    /** Starts the service with each intent in turn (called directly, so a null intent, a sticky restart, gets through). */
    private KeyInfoUpdateService runUpdate(Intent... intents) throws Exception {
        // Only create() is run. onStartCommand is called directly below, so that a null intent
        // gets through.
        KeyInfoUpdateService service = Robolectric.buildService(KeyInfoUpdateService.class).create().get();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count from 1, one per intent.
            service.onStartCommand(intents[i], 0, i + 1);
        }
        // Returns on the first broadcast; any later one may still be on its way.
        waitUntil(() -> broadcasts.get() > 0);
        return service;
    }

    @Test
    public void startSavesTrialStateAndBroadcastsUpdate() throws Exception {
        long start = System.currentTimeMillis();
        // The LOG_EVENT value 7 should come back as the event of the newest history record.
        KeyInfoUpdateService service = runUpdate(new Intent(app, KeyInfoUpdateService.class).putExtra(KeyInfoUpdateService.LOG_EVENT, 7));

        // No key app and no Play purchase: status 0 (trial), grace cleared, next check in 7 days.
        TrialState state = TrialManager.getState(app);
        assertEquals(0, state.getLicenseCode());
        assertEquals("trial", state.getStatusName());
        assertEquals(0, state.getGraceUntil());
        // Allows 60000 ms of slack around start plus 7 days for the time the test itself takes.
        assertEquals(start + TimeUnit.DAYS.toMillis(7), state.getNextCheckUntil(), 60000);
        List<TrialState.HistoryRecord> history = state.getHistory();
        assertEquals(7, history.get(history.size() - 1).event);

        // The service asks WidgetService for an update flagged as a settings change, so the
        // widgets redraw with the new licence.
        Intent widgets = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), widgets.getComponent().getClassName());
        assertEquals(WidgetService.ACTION_UPDATE, widgets.getStringExtra(WidgetService.EXTRA_ACTION));
        assertTrue(widgets.getBooleanExtra(WidgetService.EXTRA_SETTINGS_UPDATED, false));
        assertEquals(1, broadcasts.get());
        // After its one update, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void silentKeyAppOnStickyRestartRetriesInAnHour() throws Exception {
        PackageInfo key = new PackageInfo();
        // Installing a package under this name makes a key app present on the device.
        key.packageName = "com.sollenia.android.calendar.key";
        shadowOf(app.getPackageManager()).installPackage(key);
        long start = System.currentTimeMillis();
        // The second start comes while the first update is pending, and is ignored.
        runUpdate(null, new Intent(app, KeyInfoUpdateService.class).putExtra(KeyInfoUpdateService.LOG_EVENT, 7));
        // Waits 300 ms more, so that a broadcast from the second start would show up if it had
        // run.
        long settle = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(1, broadcasts.get());

        // The installed key app gives no answer (error 3): status 2, grace kept, retry in an hour.
        TrialState state = TrialManager.getState(app);
        assertEquals(2, state.getLicenseCode());
        assertEquals("update_key", state.getStatusName());
        // The grace time seeded in setUp is still there, unchanged.
        assertEquals(graceUntil, state.getGraceUntil());
        assertEquals(start + TimeUnit.HOURS.toMillis(1), state.getNextCheckUntil(), 60000);
        List<TrialState.HistoryRecord> history = state.getHistory();
        // History holds only event 8, from the null-intent start. The ignored second start's event
        // 7 was never recorded.
        assertEquals(1, history.size());
        assertEquals(8, history.get(0).event);
    }
}
