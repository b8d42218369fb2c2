// Stand-in for Google Analytics v3 (play-services-analytics), which Maven Central serves in no form that
// runs beside the Firebase-era play-services: only the members AnalyticsTracker calls. Nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }

    public Tracker newTracker(String trackingId) { return new Tracker(trackingId); }
}
