package com.sollenia.android.calendar;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.sollenia.android.calendar.helper.AnalyticsTracker2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shared set-up of the oldhandlers tests: the App from the manifest, static state reset after each test. */
public abstract class OldHandlersTestBase extends TestStatics {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** The analytics hits sent so far (the GA stand-in keeps them on the device). */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, String>> hits() throws Exception {
        // Reads the private "tracker" field, and then its "hits" list, by reflection.
        Object tracker = TestStatics.get(AnalyticsTracker2.class, AnalyticsTracker2.getInstance(), "tracker");
        synchronized (tracker) {
            // Copies the list while holding the tracker's monitor, so callers get a snapshot that
            // later hits do not change.
            return new ArrayList<>((List<Map<String, String>>) TestStatics.get(tracker.getClass(), tracker, "hits"));
        }
    }

    protected static int countEvents(String category, String action) throws Exception {
        int n = 0;
        for (Map<String, String> hit : hits()) {
            // "&ec" and "&ea" are the event category and event action keys of each hit map.
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) n++;
        }
        return n;
    }
}
