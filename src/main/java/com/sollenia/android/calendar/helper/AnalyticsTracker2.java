/*
 * Wraps a Google Analytics tracker in a process-wide singleton that builds hits, decides for each
 * hit whether to send it, and attaches shared custom dimensions. Callers get a HitBuilder from
 * event, eventWithValue, timing, exception or screenNameHit. They may mark it with asBehavior,
 * asStatistics or a sample rate, then call send, which routes back to sendHit. sendHit sets the
 * build-tag dimension on the first hit and applies the sampling rules. It also starts a new
 * session after more than 30 minutes between hits, and on a session start it sets install
 * dimensions before handing the parameters to the tracker. init must run before getInstance, and
 * sending needs InstallInfo to be set up.
 */
package com.sollenia.android.calendar.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.log.Log2;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.license.TrialManager;

import java.util.Map;
import java.util.Random;

public class AnalyticsTracker2 {

    private static final Object lock = new Object();
    private static AnalyticsTracker2 instance;

    private Context context;
    private com.google.android.gms.analytics.Tracker tracker;
    private String screenName;
    /**
     * Set after the first hit so that the build tag is put on the tracker only once per instance.
     */
    private boolean buildTagSent;
    private Random random;
    /**
     * Consumed by the next hit that is actually sent, which then carries the session-start
     * parameter.
     */
    private boolean sessionStartPending;
    /**
     * Holds a System.nanoTime reading, so it is only meaningful as a difference against another
     * nanoTime reading.
     */
    private long lastHitTime;
    /**
     * Caches the device's sampling decision, computed lazily by isSampledIn.
     */
    private Boolean sampledIn;

    private AnalyticsTracker2(Context context) {
        this.context = context.getApplicationContext();
        random = new Random();

        String trackingId = this.context.getString(R.string.config_ga_trackingId);
        if(TextUtils.isEmpty(trackingId)) {
            throw new RuntimeException("trackingId is not specified");
        }
        com.google.android.gms.analytics.GoogleAnalytics analytics =
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(this.context);
        // Queued hits are dispatched every 30 seconds.
        analytics.setLocalDispatchPeriod(30);
        tracker = analytics.newTracker(trackingId);
    }

    /**
     * Converts the install timestamp into whole days, where integer division drops partial days.
     * Days 0 to 7 are returned as the bare number, and later days fall into widening ranges. For
     * example, 20 days is not below 15 but is below 31, so it gives "15-30". A stored install date
     * of 0 yields a huge day count and therefore "365+".
     */
    private String installAgeBucket(long installDate) {
        int installDays = (int)((System.currentTimeMillis() - installDate) / DateUtils.DAY_IN_MILLIS);
        if(installDays < 8) {
            return String.valueOf(installDays);
        } else if(installDays < 8 + 7) {
            return "8-14";
        } else if(installDays < 15 + 16) {
            return "15-30";
        } else if(installDays < 31 + 30) {
            return "31-60";
        } else if(installDays < 61 + 60) {
            return "61-120";
        } else if(installDays < 365) {
            return "121-364";
        } else {
            return "365+";
        }
    }

    protected static class CustomDimensions {
        /**
         * Builds the parameter name for a custom dimension, for example index 5 gives "&cd5".
         */
        public static String dimensionKey(int index) {
            return "&cd" + index;
        }
    }

    /**
     * Each call replaces any earlier instance, which discards its cached sampling flag and session
     * state.
     */
    public static void init(Context context) {
        synchronized (lock) {
            instance = new AnalyticsTracker2(context.getApplicationContext());
        }
    }

    public static AnalyticsTracker2 getInstance() {
        synchronized (lock) {
            if(instance == null) {
                throw new RuntimeException("GATracker is not initialized");
            }
            return instance;
        }
    }

    public HitBuilder event(String category, String action, String label) {
        return eventWithValue(category, action, label, null);
    }

    public HitBuilder timing(String category, String variable, String label, long value) {
        com.google.android.gms.analytics.HitBuilders.TimingBuilder timingBuilder =
                new com.google.android.gms.analytics.HitBuilders.TimingBuilder(category, variable, value);
        timingBuilder.setLabel(label);
        Map<String, String> params = timingBuilder.build();
        return new HitBuilder(this, params);
    }

    /**
     * A null or empty label is left off the event, and a null value leaves the event without a
     * value.
     */
    public HitBuilder eventWithValue(String category, String action, String label, Long value) {
        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder =
                new com.google.android.gms.analytics.HitBuilders.EventBuilder(category, action);
        if(!TextUtils.isEmpty(label)) {
            eventBuilder.setLabel(label);
        }
        if(value != null) {
            eventBuilder.setValue(value);
        }
        return new HitBuilder(this, eventBuilder.build());
    }

    /**
     * Produces a description of the form "data: Name at Class.method", using the innermost cause
     * and stripping the app package from the class name. For example, data "sync" with a root
     * IOException raised in com.example.Foo.run under package com.example gives "sync: IOException
     * at .Foo.run". A null throwable gives "sync: null".
     */
    public HitBuilder exception(Throwable t, String data, boolean fatal) {
        StringBuilder exceptionDescription = new StringBuilder();
        if(!TextUtils.isEmpty(data)) {
            exceptionDescription.append(data);
            exceptionDescription.append(": ");
        }
        if(t != null) {

            while(t.getCause() != null) {
                t = t.getCause();
            }

            String description = null;
            // Exceptions implementing Describable supply their own text instead of the class name.
            if(t instanceof Describable) {
                description = ((Describable) t).getDescription();
            } else {
                description = t.getClass().getSimpleName();
            }

            exceptionDescription.append(description);

            StackTraceElement[] stackTrace = t.getStackTrace();
            if(stackTrace != null && stackTrace.length > 0) {
                // Frame zero is where the root exception's stack trace was captured.
                StackTraceElement lastCall = stackTrace[0];
                exceptionDescription.append(" at ");
                exceptionDescription.append(
                        lastCall.getClassName().replace(context.getPackageName(), ""));
                exceptionDescription.append(".");
                exceptionDescription.append(lastCall.getMethodName());
            }
        } else {
            exceptionDescription.append("null");
        }

        return buildExceptionHit(exceptionDescription.toString(), fatal);
    }

    public void startNewSession() {
        sessionStartPending = true;
    }

    private HitBuilder buildExceptionHit(String description, boolean fatal) {
        Map<String, String> params;
        params = new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(fatal)
                .build();
        return new HitBuilder(this, params);
    }

    public void screenView(String screenName) {
        setScreenName(screenName, true);
    }

    /**
     * The stored name is what clearScreenName compares against; the tracker itself is only updated
     * through screenNameHit.
     */
    public void setScreenName(String screenName, boolean sendHit) {
        this.screenName = screenName;
        if(sendHit) {
            screenNameHit(screenName).send();
        }
    }

    /**
     * Sends a screen hit with no screen only when the given name is the one last set, so a screen
     * that is leaving does not clear a newer one. The stored name is not reset.
     */
    public void clearScreenName(String screenName) {
        if(this.screenName != null && this.screenName.equals(screenName)) {
            screenNameHit(null).send();
        }
    }

    public HitBuilder screenNameHit(String screenName) {
        // Sets the screen on the shared tracker, so the change applies to every later hit, not
        // just this one.
        tracker.setScreenName(screenName);
        return new HitBuilder(this, new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    private boolean isSampledIn() {
        if(sampledIn == null) {
            // The hash is non-negative, so the score is in 0..99 and a score below 10 puts the
            // device in the sampled group. This needs InstallInfo to be set up.
            int score = stableHash(InstallInfo.requireInstance().getDeviceId()) % 100;
            sampledIn = score < 10;
        }
        return sampledIn;
    }

    /**
     * Uses the same 31-multiplier formula as String.hashCode, then clears the sign bit. For
     * example "ab" gives 97*31+98 = 3105, and 3105 % 100 = 5, which is sampled in.
     */
    private static int stableHash(String deviceId) {
        int hash = 0;
        for(int i = 0; i < deviceId.length(); ++i) {
            hash = hash * 31 + deviceId.charAt(i);
        }
        return hash & 0x7fffffff;
    }

    private void sendHit(HitBuilder builder) {
        if(!buildTagSent) {
            sendBuildTag();
            buildTagSent = true;
        }

        boolean sampledOut = true;
        boolean sampledIn = isSampledIn();

        // Behavior hits go out only from sampled-in devices. Sampled hits go out at random with
        // probability rate/100; for example, with rate 25 a draw in [0,100) is sent when below 25.
        // Any other hit always goes out. Sampled and statistics hits report dimension 6 as "0",
        // while regular hits report the device's own flag.
        if(builder.isBehavior()) {
            sampledOut = !sampledIn;
        } else if(builder.isSampled()) {
            float sampleRate = builder.getSampleRate();
            sampledOut = random.nextFloat() * 100 >= sampleRate;
            sampledIn = false;
        } else {
            if(builder.isStatistics()) {
                sampledIn = false;
            }
            sampledOut = false;
        }

        if("screenview".equals(builder.getParams().get("&t"))) {
            String appScreen = tracker.get("&cd");
            if(appScreen != null) {
                Log2.log("tracker", appScreen);
            }
        }

        // The gap is counted in whole seconds and must exceed 1800. The timestamp is updated even
        // for hits that end up not sent.
        long nanosBetweenHits = System.nanoTime() - lastHitTime;
        long inactivitySeconds = 30 * 60;
        boolean isAfterInactivity = nanosBetweenHits / 1000000000L > inactivitySeconds;
        if(isAfterInactivity) {
            startNewSession();
        }

        lastHitTime = System.nanoTime();

        if(!sampledOut) {
            if(sessionStartPending) {
                // The install dimensions are set on the tracker rather than on this hit, so they
                // carry on to later hits too.
                builder.getParams().put("&sc", "start");
                sendInstallParams();
                sessionStartPending = false;
            }

            builder.setDimension(6, sampledIn ? "1" : "0");
            // The label lives in dimension 5, and a null or empty label is replaced with "(none)".
            if(TextUtils.isEmpty(builder.getLabel())) {
                builder.setLabel("(none)");
            }
            tracker.send(builder.getParams());
        }
    }

    private void sendBuildTag() {
        String buildTag = context.getString(R.string.config_build_tag);

        tracker.set(
                CustomDimensions.dimensionKey(1),
                buildTag);
    }

    /**
     * Requires InstallInfo. Dimensions 2, 4, 3, 7 and 9 are set on the tracker, so they persist
     * until set again at the next session start.
     */
    private void sendInstallParams() {
        InstallInfo info = InstallInfo.requireInstance();

        tracker.set(
                CustomDimensions.dimensionKey(2),
                info.getLauncherApp());
        tracker.set(
                CustomDimensions.dimensionKey(4),
                info.getCalendarApp());
        tracker.set(
                CustomDimensions.dimensionKey(3),
                TrialManager.getState(context).getLicenseStatus());
        tracker.set(
                CustomDimensions.dimensionKey(7),
                installAgeBucket(info.getInstallDate()));


        tracker.set(
                CustomDimensions.dimensionKey(9),
                info.getInstallState());
    }

    /**
     * Pairs a hit's parameter map with a hit type and a sample rate, where a rate of 100 means the
     * hit is not sampled.
     */
    public static class HitBuilder {

        private static float maxSampleRate = 100f;

        private enum HitType {
            REGULAR,
            STATISTICS,
            BEHAVIOR
        }

        private AnalyticsTracker2 tracker;
        private Map<String, String> params;
        private HitType hitType;
        private float sampleRate;

        private HitBuilder(AnalyticsTracker2 tracker, Map<String, String> params) {
            this.tracker = tracker;
            this.params = params;
            this.hitType = HitType.REGULAR;
            setSampleRate(maxSampleRate);
        }

        /**
         * Called from both setSampleRate and asBehavior, so combining the two throws whichever
         * order they are called in.
         */
        private void validate() {
            if(isSampled() && isBehavior()) {
                throw new IllegalStateException("Behavior hit can not be sampled");
            }
        }

        public HitBuilder setDimension(int dimension, String value) {
            params.put(CustomDimensions.dimensionKey(dimension), value);
            return this;
        }

        /**
         * The range is inclusive, and setting exactly 100 makes the hit unsampled again, because
         * isSampled compares against 100.
         */
        public HitBuilder setSampleRate(float rate) {
            if(rate < 0 || rate > 100) {
                throw new IllegalArgumentException(
                        "Sample rate should be between 0 and 100. Current value: " + rate);
            }
            this.sampleRate = rate;
            validate();
            return this;
        }

        public HitBuilder setLabel(String label) {
            setDimension(5, label);
            return this;
        }

        /**
         * Returns the live map, which sendHit modifies in place before sending.
         */
        public Map<String, String> getParams() {
            return params;
        }

        public float getSampleRate() {
            return sampleRate;
        }

        public String getLabel() {
            return params.get(CustomDimensions.dimensionKey(5));
        }

        public boolean isBehavior() {
            return this.hitType == HitType.BEHAVIOR;
        }

        public boolean isSampled() {
            return sampleRate != maxSampleRate;
        }

        public boolean isStatistics() {
            return this.hitType == HitType.STATISTICS;
        }

        public HitBuilder asBehavior() {
            hitType = HitType.BEHAVIOR;
            validate();
            return this;
        }

        public HitBuilder asStatistics() {
            this.hitType = HitType.STATISTICS;
            validate();
            return this;
        }

        public void send() {
            this.tracker.sendHit(this);
        }
    }

    public interface Describable {
        String getDescription();
    }
}
