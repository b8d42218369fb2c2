// Stand-in for Google Analytics v3's Tracker (see GoogleAnalytics): keeps the hits it is given, sends none.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each sent hit is copied, stamped with the last screen name, and kept in hits.
 */
public class Tracker {
    private final String trackingId;
    private String screenName;
    final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) { this.trackingId = trackingId; }

    /**
     * This does nothing here, while the library's tracker logs activity screens automatically.
     */
    public void enableAutoActivityTracking(boolean enabled) { }

    public void enableExceptionReporting(boolean enabled) { }

    public boolean isInitialized() { return trackingId != null; }

    public void setScreenName(String name) { screenName = name; }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) copy.put("&cd", screenName);
        hits.add(copy);
    }
}
