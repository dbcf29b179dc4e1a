package com.sollenia.android.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;

import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.ErrorReporter;
import com.sollenia.android.calendar.helper.InstallInfo;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared set-up of the oldhandlers tests: the App from the manifest, static state reset after each test. */
public abstract class OldHandlersTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() throws Exception {
        field(ErrorReporter.class, "instance").set(null, null);
        field(InstallInfo.class, "instance").set(null, null);
        ((SparseArray<?>) field(WidgetSettingsCache.class, "widgetsById").get(null)).clear();
        ((Map<?, ?>) field(WidgetSettingsCache.class, "widgetsByPrefs").get(null)).clear();
        // JobIntentService keeps its enqueuer, and so the first test's JobScheduler, per class.
        ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
    }

    protected static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The analytics hits sent so far (the GA stand-in keeps them on the device). */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, String>> hits() throws Exception {
        Object tracker = field(AnalyticsTracker2.class, "tracker").get(AnalyticsTracker2.getInstance());
        synchronized (tracker) {
            return new ArrayList<>((List<Map<String, String>>) field(tracker.getClass(), "hits").get(tracker));
        }
    }

    protected static int countEvents(String category, String action) throws Exception {
        int n = 0;
        for (Map<String, String> hit : hits()) {
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) n++;
        }
        return n;
    }

    /** Runs the main looper until the condition holds (work may finish on a background thread). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
