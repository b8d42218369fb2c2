/*
 * Sends app events and screen views to both Google Analytics and Firebase Analytics. The
 * constructor stores the application and creates both trackers at once. Each send method checks
 * the two trackers for null separately, so one missing tracker does not stop the other from
 * receiving the hit. Google Analytics gets category, action, label and value as event fields.
 * Firebase uses the category as the event name and puts the other values in a parameter bundle.
 */
package solredor.MobileVoip.services;

import android.os.Bundle;

import app.log.Logger;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import solredor.VoipGain.R;

import shared.MobileVoip.MobileApplication;

public class AnalyticsTracker {

    /**
     * Google Analytics tracker; null only if creation in initTrackers did not produce one.
     */
    private Tracker mTracker;
    /**
     * Firebase Analytics instance obtained from the application context.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private MobileApplication application;

    public AnalyticsTracker(MobileApplication application){
        Logger.info("ANALYTICSTRACKER","["+AnalyticsTracker.class.getName()+"] Constructing AnalyticTracker Support");
        this.application =  application;
        initTrackers();
    }

    /**
     * Synchronized and guarded by null checks, so calling it again reuses the trackers that
     * already exist instead of creating new ones.
     */
    private synchronized void initTrackers() {
        Logger.info("ANALYTICSTRACKER","["+getClass().getName()+"] Client is ALLOWED to start AnalyticsTracker");
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);

            // Dry run off means hits are actually transmitted rather than only processed locally.
            analytics.setDryRun(false);
            mTracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
            // Turns on automatic screen hits per activity and reporting of uncaught exceptions
            // through this tracker.
            mTracker.enableAutoActivityTracking(true);
            mTracker.enableExceptionReporting(true);
        }

        // isInitialized is only logged; sends go ahead as long as the tracker object exists.
        if (mTracker != null && mTracker.isInitialized()){
            Logger.info("ANALYTICSTRACKER","["+getClass().getName()+"] >>>>>>> mTracker Initialized");
        } else {
            Logger.warn("ANALYTICSTRACKER","["+getClass().getName()+"] >>>>>>> mTracker NOT Initialized");
        }

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        }

        if (mFirebaseAnalytics != null){
            Logger.info("ANALYTICSTRACKER","["+getClass().getName()+"] >>>>>>> mFirebaseAnalytics Initialized");
        } else {
            Logger.warn("ANALYTICSTRACKER","["+getClass().getName()+"] >>>>>>> mFirebaseAnalytics NOT Initialized");
        }
    }

    public void sendEvent(String category, String action) {
        //Google Analytic
        if (mTracker != null){
            // Only category and action are set here, so the hit has no label and no value.
            Logger.debug("ANALYTICSTRACKER","category: " + category + ", action: " + action);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setAction(action).setCategory(category);
            // Send the event
            mTracker.send(eventBuilder.build());

        }
        //Firebase
        if (mFirebaseAnalytics != null){
            application.getResources().getString(R.string.hello);
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            // The category becomes the Firebase event name, so categories must also meet Firebase
            // event-name rules.
            mFirebaseAnalytics.logEvent(category, bundle);
        }
    }
    public void sendEventWithLabel(String category, String action, String label) {
        //Google Analytic
        if (mTracker != null){
            Logger.debug("ANALYTICSTRACKER","category: " + category + ", action: " + action + ", label: " + label);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // Same as sendEvent with a label added to the Google Analytics hit and to the Firebase
            // bundle.
            eventBuilder.setAction(action).setCategory(category).setLabel(label);
            // Send the event
            mTracker.send(eventBuilder.build());
        }
        //Firebase
        if (mFirebaseAnalytics != null){
            application.getResources().getString(R.string.hello);
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            mFirebaseAnalytics.logEvent(category, bundle);
        }
    }
    public void sendEventWithValue(String category, String action, String label, long value) {
        //Google Analytic
        if (mTracker != null){
            Logger.debug("ANALYTICSTRACKER","category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // The value is stored as a long in both places, e.g. 30 becomes value 30 on the hit
            // and a long "value" parameter in Firebase.
            eventBuilder.setAction(action).setCategory(category).setLabel(label).setValue(value);
            // Send the event
            mTracker.send(eventBuilder.build());
        }
        //Firebase
        if (mFirebaseAnalytics != null){
            application.getResources().getString(R.string.hello);
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            bundle.putLong("value", value);
            mFirebaseAnalytics.logEvent(category, bundle);
        }
    }

    /**
     * Reports a screen view to both trackers.
     * @param name
     */
    public void sendScreenView(String name) {
        if (mTracker != null){
            Logger.debug("ANALYTICSTRACKER","screenName: " + name);
            // The screen name is set on the tracker itself, so later hits from this tracker also
            // carry it until another screen view changes it.
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        if (mFirebaseAnalytics != null){
            Bundle bundle = new Bundle();
            // Firebase records the screen as a view_item event with item category "screen" and the
            // screen name as the item name.
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }
}
