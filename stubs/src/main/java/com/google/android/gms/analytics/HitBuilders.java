// Stand-in for Google Analytics v3's HitBuilders (see GoogleAnalytics): a hit is a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder keeps its fields under Measurement Protocol keys; build copies them and adds the
 * hit type.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder setCategory(String category) { fields.put("&ec", category); return this; }
        public EventBuilder setAction(String action) { fields.put("&ea", action); return this; }
        public EventBuilder setLabel(String label) { fields.put("&el", label); return this; }
        public EventBuilder setValue(long value) { fields.put("&ev", Long.toString(value)); return this; }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(fields);
            hit.put("&t", "event");
            return hit;
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
