/*
 * Robolectric tests of how InstallInfo loads its stored data: a legacy JSON file is moved into the
 * install_info preferences, and a misspelt install-date key is migrated. A third test checks that
 * a PrefsManager keeps an edit that its change listener makes during the first load. Before each
 * test the preferences are cleared and the static InstallInfo instance is nulled, so load builds a
 * new one.
 */
package com.sollenia.android.calendar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import com.sollenia.android.calendar.TestStatics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import app.prefs.PrefsEditor;
import app.prefs.PrefsManager;
import app.prefs.PrefsSnapshot;

@RunWith(RobolectricTestRunner.class)
public class InstallInfoTest extends TestStatics {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startOver() throws Exception {
        InstallInfo.requireInstance().getDeviceId();
        app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit().clear().commit();
        // Nulls the static instance by reflection, so the next getOrCreate cannot reuse the one
        // loaded above.
        TestStatics.set(InstallInfo.class, null, "instance", null);
    }

    /**
     * initWithoutCallback loads the stored values at once, so the getters can be read right after.
     */
    private static InstallInfo load(Context context) {
        InstallInfo info = InstallInfo.getOrCreate(context);
        info.initWithoutCallback();
        return info;
    }

    @Test
    public void legacyInstallFileIsMovedIntoPreferences() throws Exception {
        // The legacy file has the same name as the preference store and sits in the app's private
        // files.
        try (FileOutputStream out = app.openFileOutput("install_info", Context.MODE_PRIVATE)) {
            out.write("{\"installDate\":1000,\"deviceId\":\"legacy-id\",\"firstWidgetDate\":2000}".getBytes("UTF-8"));
        }
        InstallInfo info = load(app);

        assertEquals(1000L, info.getInstallDate());
        assertEquals("legacy-id", info.getDeviceId());
        // recordFirstWidget is expected to return false, because the first-widget date came across
        // from the file.
        assertFalse(info.recordFirstWidget());
        // After the move the legacy file is gone.
        assertFalse(app.getFileStreamPath("install_info").exists());
    }

    @Test
    public void anEditThatAChangeListenerAppliesDuringTheFirstLoadIsKept() {
        // migrate writes "loaded" during the first load; the listener answers the change with an
        // edit of its own.
        PrefsManager store = new PrefsManager(app, "listener_store") {
            @Override protected PrefsEditor migrate(PrefsSnapshot params) {
                return edit().putLong("loaded", 1L);
            }
            @Override protected void onParamsChanged(PrefsSnapshot before, PrefsSnapshot after) {
                // The contains check limits the listener to a single write, whatever change
                // callbacks follow.
                if (!after.contains("seen")) {
                    edit().putLong("seen", 2L).apply();
                }
            }
            @Override protected String getLogTag() {
                return "listener_store";
            }
        };
        store.initWithoutCallback();
        // The listener's value survives the first load instead of being overwritten by it.
        assertEquals(2L, store.getSnapshot().getLong("seen", 0L));
    }

    @Test
    public void misspeltInstallDateIsMigratedAndTheDeviceGetsAnId() throws Exception {
        // Writes the old, misspelt key directly, as earlier stored data would hold it.
        app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit().putLong("intallDate", 1000L).commit();
        InstallInfo info = load(app);

        assertEquals(1000L, info.getInstallDate());
        // Migration copies the value to installDate and removes the misspelt key.
        assertFalse(app.getSharedPreferences("install_info", Context.MODE_PRIVATE).contains("intallDate"));
        assertNotNull(info.getDeviceId());
    }
}
