/*
 * Robolectric test that RemoteConfig.fetch, with no server reachable in tests, logs an IOException
 * under the remote_config tag. It also checks that getString and getBoolean then return the
 * defaults the caller passes.
 */
package com.sollenia.android.calendar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.log.Log2;
import app.log.PatternFormatter;

import com.sollenia.android.calendar.TestStatics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest extends TestStatics {
    @Test
    public void failedFetchIsLoggedAndUnfetchedKeysGiveTheCallersDefault() throws Exception {
        RemoteConfig.fetch();
        // Runs the main looper so the fetch's failure is delivered and logged before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder log = new StringBuilder();
        // Dumps the appender's entries for the remote_config tag into the builder.
        Log2.getAppender().dump(log, new PatternFormatter("HH:mm"), "remote_config", 5, false);
        assertTrue(log.toString(), log.toString().contains("fetch error: java.io.IOException"));

        assertEquals("tag", RemoteConfig.getInstance().getString("configTag", "tag"));
        assertTrue(RemoteConfig.getInstance().getBoolean("showPurchaseToUnlockDialog", true));
    }
}
