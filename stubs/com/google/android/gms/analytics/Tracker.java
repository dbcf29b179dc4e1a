// Stand-in for Google Analytics v4's Tracker (play-services-analytics, not served here): keeps
// its fields and the hits sent through it on the device; nothing goes over the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * The tracker's fields go with every hit; the hit's own parameters win.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        // Kept in a list; the library queues and sends hits.
        hits.add(hit);
    }
}
